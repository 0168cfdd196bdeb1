/*
 * Collects the .json files of the folder from every class-path location that has it, sorts their
 * paths, and saves each file's map through ConnectionTypes.save, one file at a time.
 */
package kd.isc.iscb.platform.core.imp;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * Imports the preset resources shipped with the product under a class-path folder (each a JSON
 * file describing one connection type) into isc_connection_type, updating types of the same
 * number. The folder is the job's parameter; one import of a folder runs at a time.
 */
public class JarResourceImportJob extends Job {

    public JarResourceImportJob(String title, String folder) {
        // The owner id comes from the folder's hash, so every job for one folder shares an id; the
        // folder itself is kept as the job parameter.
        super(title, Math.abs(Hash.mur(folder)), folder);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execute() throws Exception {
        List<String> files = new ArrayList<>();
        // getResources returns the folder in each jar or directory that has it, not only the
        // first.
        Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(getParam());
        for (URL url : Collections.list(urls)) {
            list(url, files);
        }
        // Sorting by path fixes the import order; a file that fails to parse or save ends the job,
        // and the files before it stay saved.
        Collections.sort(files);
        setTotalWork(files.size());
        for (String file : files) {
            checkCancelled();
            // The path is read back through the class loader, which finds it wherever the folder
            // lives.
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file)) {
                ConnectionTypes.save((Map<String, Object>) Json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            worked(1);
        }
        setDescription(String.format(ResManager.loadKDString("共导入%s个预置连接类型。", "JarResourceImportJob_0",
                "isc-iscb-platform-core"), files.size()));
    }

    private void list(URL url, List<String> files) throws Exception {
        if ("jar".equals(url.getProtocol())) {
            // A folder inside a jar is listed through a zip file system opened for that jar and
            // closed afterward; only its direct .json children are taken.
            try (FileSystem fs = FileSystems.newFileSystem(url.toURI(), Collections.emptyMap());
                    Stream<Path> s = Files.list(fs.getPath(getParam()))) {
                s.filter(p -> p.toString().endsWith(".json")).forEach(p -> files.add(getParam() + "/" + p.getFileName()));
            }
        } else {
            try (Stream<Path> s = Files.list(Paths.get(url.toURI()))) {
                s.filter(p -> p.toString().endsWith(".json")).forEach(p -> files.add(getParam() + "/" + p.getFileName()));
            }
        }
    }
}
