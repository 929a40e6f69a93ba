package tw.com.velrenia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GetFolderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The GPX upload asks for its folder (no file): the folder under the app's external files dir. */
    @Test
    public void gpxUploadFindsItsTrackFolder() {
        // Paths are resolved under getExternalFilesDir(null). The folder is created because only
        // an existing folder is returned.
        File folder = new File(context.getExternalFilesDir(null), "ActivityTracker");
        folder.mkdirs();
        assertEquals(folder.getAbsolutePath(), GetFolder.getFullPath("ActivityTracker", null, context));
    }

    /** The menu asks for its profile icon: the folder holding the file, once the file is there. */
    @Test
    public void menuFindsTheFolderOfItsProfileIcon() throws Exception {
        File icons = new File(context.getExternalFilesDir(null), "icon");
        icons.mkdirs();
        File icon = new File(icons, "userProfileIcon.png");
        // The folder exists but the file does not yet, and that alone gives null.
        assertNull(GetFolder.getFullPath("icon", "userProfileIcon.png", context));
        icon.createNewFile();
        assertEquals(icons.getAbsolutePath(), GetFolder.getFullPath("icon", "userProfileIcon.png", context));
    }

    /** The downloads ask for a writable folder with room: the external files dir when it has more than asked. */
    @Test
    public void freeSpaceGivesTheExternalFilesDirWithRoom() {
        File dir = context.getExternalFilesDir(null);
        // The stats registered for this dir are what the free-space check reads. 12582912 bytes is
        // 12 MiB.
        ShadowStatFs.registerStats(dir, 10000, 5000, 5000);
        assertEquals(dir.getAbsolutePath(), GetFreeSpace.getPath_with_EnoughSpace(12582912L, context));
    }
}
