package net.zalvodex.easysmb.upload;

import static org.junit.Assert.assertEquals;

import com.google.a.JsonArray;
import com.google.a.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmbZipWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAFileAndAFolderIntoAValidZip() throws Exception {
        File folder = tmp.getRoot();
        File a = new File(folder, "a.txt");
        Files.write(a.toPath(), "hello".getBytes());
        File docs = new File(folder, "docs");
        docs.mkdir();
        Files.write(new File(docs, "b.txt").toPath(), "world!".getBytes());

        JsonObject config = new JsonObject();
        config.a("zip_folder", folder.getAbsolutePath());
        config.a("zip_name", "out.zip");
        config.a("zip_path", new File(folder, "out.zip").getAbsolutePath());
        config.a("password", "");
        config.a("total_size", 11);
        JsonArray files = new JsonArray();
        for (File f : new File[] {a, docs}) {
            JsonObject entry = new JsonObject();
            entry.a("path", f.getAbsolutePath());
            files.a(entry);
        }
        config.a("files", files);
        final String[] completed = {null};
        new SmbZipWriter(config, RuntimeEnvironment.getApplication(), new SmbZipWriter.ZipProgressListener() {
            public void onStart() {}
            public void onProgress(JsonObject result) {}
            public void onComplete(String zipPath) {
                completed[0] = zipPath;
            }
        }).run();

        assertEquals(config.c("zip_path").c(), completed[0]);
        ZipFile zip = new ZipFile(completed[0]);
        assertEquals("hello", read(zip, "/a.txt"));
        assertEquals("world!", read(zip, "/docs/b.txt"));
        zip.close();
    }

    private static String read(ZipFile zip, String name) throws Exception {
        Scanner s = new Scanner(zip.getInputStream(zip.getEntry(name))).useDelimiter("\\A");
        return s.next();
    }
}
