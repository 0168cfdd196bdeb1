// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.host.Settings;

/** Temporary files offered for download: kept under the system's temp folder, served by URL. */
public class TempFileCache {
    public static final Path DIR = Path.of(System.getProperty("java.io.tmpdir"), "isc-tempfile");

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String id = UUID.randomUUID().toString().replace("-", "");
            Path file = DIR.resolve(id).resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return Settings.get("url", "http://localhost:8080/ierp") + "/tempfile/download.do?id=" + id + "&name=" + name;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
