// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.host.Settings;

/** Temporary files offered for download: kept under the system's temp folder (setting tempfile.dir), served by URL. */
public class TempFileCache {
    public static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "isc-tempfile");

    /**
     * timeoutSeconds is ignored here and the file stays on disk, unlike the platform's temporary
     * file cache, which drops the file once that time has passed.
     */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String id = UUID.randomUUID().toString().replace("-", "");
            Path file = dir().resolve(id).resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return Settings.get("url", "http://localhost:8080/ierp") + "/tempfile/download.do?id=" + id + "&name=" + name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path dir() {
        return Path.of(Settings.get("tempfile.dir", DIR.toString()));
    }

    /** The content of a file saved here, by the URL saveAsUrl gave. */
    public InputStream getInputStream(String url) {
        if (url.startsWith("file:")) {
            // an upload: the file on this machine the upload URL names (file:/abs/path, or file:rel/path from the working folder)
            try {
                return Files.newInputStream(url.startsWith("file:/") ? Path.of(java.net.URI.create(url)) : Path.of(url.substring(5)));
            } catch (IOException e) {
                throw new IllegalArgumentException("no temporary file " + url, e);
            }
        }
        String q = url.substring(url.indexOf('?') + 1);
        String id = null;
        String name = null;
        for (String p : q.split("&")) {
            if (p.startsWith("id=")) {
                id = p.substring(3);
            } else if (p.startsWith("name=")) {
                name = p.substring(5);
            }
        }
        try {
            return Files.newInputStream(dir().resolve(id).resolve(name));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("no temporary file " + url, e);
        }
    }
}
