package tw.com.velrenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File zip(String... namesAndTexts) throws IOException {
        File f = tmp.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                if (namesAndTexts[i + 1] != null) out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return f;
    }

    /** The archive is extracted under the destination and its root folder is returned. */
    @Test
    public void extractsUnderTheDestination() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        Unzipper u = new Unzipper(zip("map/", null, "map/tiles/", null, "map/tiles/a.txt", "tile").getPath(), dest.getPath());
        assertEquals("map/", u.unzip());
        assertEquals("tile", new String(Files.readAllBytes(new File(dest, "map/tiles/a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(4, u.getCurrentSize());
    }

    /** An archive that lists no entry for a file's folder still extracts the file. */
    @Test
    public void extractsFilesWhoseFolderHasNoEntry() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        new Unzipper(zip("map/", null, "map/tiles/a.txt", "tile").getPath(), dest.getPath()).unzip();
        assertTrue(new File(dest, "map/tiles/a.txt").isFile());
    }

    /** An entry that climbs out of the destination is refused and nothing is written outside. */
    @Test
    public void refusesEntriesOutsideTheDestination() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        Unzipper u = new Unzipper(zip("map/", null, "map/../../evil.txt", "x").getPath(), dest.getPath());
        try {
            u.unzip();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    /** An archive that does not open with its root folder is refused, and no folder takes a file's name. */
    @Test
    public void refusesAnArchiveWhoseFirstEntryIsAFile() throws Exception {
        File dest = new File(tmp.getRoot(), "out");
        try {
            new Unzipper(zip("a.txt", "tile").getPath(), dest.getPath()).unzip();
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(dest, "a.txt").exists());
    }
}
