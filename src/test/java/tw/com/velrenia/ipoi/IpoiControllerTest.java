/*
 * Checks the static calls of ipoiController against MelriDorPoiProvider, which every test reaches
 * through a Robolectric application context. Each test first adds rows with AddPOI, whose second
 * argument is stored as the row's ChangeStatus and whose third is the category id, and then reads
 * them back through QueryPoiData, the list calls, QueryPOICount or DeletePoiByPID. QueryPoiData
 * and QueryPOICount take a remote id first and a local id second, with null for the one not used.
 * The local id AddPOI returns is the key for the photo folders and for local lookups.
 */
package tw.com.velrenia.ipoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quaravel.syncpoi.MelriDorPoiProvider;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class IpoiControllerTest {
    private Context context;

    @Before
    public void setUp() {
        // The provider must be registered under its authority before any controller call, because
        // each of those calls goes through the content resolver to reach the table.
        Robolectric.setupContentProvider(MelriDorPoiProvider.class, MelriDorPoiProvider.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Leaves every other field at the defaults of a fresh ProfilePoiGpsDataData; a null pid gives
     * a POI with no remote id, and the coordinates stay as text, as the controller stores them.
     */
    private static ProfilePoiGpsDataData poi(Integer pid, String name, String x, String y) {
        ProfilePoiGpsDataData p = new ProfilePoiGpsDataData();
        p.id = pid;
        p.name = name;
        p.gpsDataData.x = x;
        p.gpsDataData.y = y;
        return p;
    }

    /**
     * Each name is followed by ';', so the result checks order as well as membership: home then
     * work gives "home;work;", and an empty list gives "".
     */
    private static String names(ArrayList<LocalProfilePoiGpsDataData> list) {
        StringBuilder sb = new StringBuilder();
        for (LocalProfilePoiGpsDataData l : list) sb.append(l.PoiName).append(';');
        return sb.toString();
    }

    /** A POI added through the provider is read back by its local id, with the defaults filled in. */
    @Test
    public void addedPoiIsReadBackByLocalId() {
        // An empty name and a missing remote id show which defaults AddPOI fills in; the returned
        // long is the local id used for the lookup below.
        long lid = ipoiController.AddPOI(poi(null, "", "121.565", "25.033"), 0, 7, context);

        // A null remote id makes the lookup go by local id, and the blob in PoiData is checked as
        // well as the flat columns, so both must carry the defaults.
        LocalProfilePoiGpsDataData back = ipoiController.QueryPoiData(null, String.valueOf(lid), context);
        assertEquals(String.valueOf(lid), back.LocalID);
        assertEquals("Unnamed", back.PoiName);
        assertEquals(Integer.valueOf(7), back.CategoryID);
        assertEquals("121.565", back.X);
        assertEquals("25.033", back.Y);
        assertEquals("Unnamed", back.PoiData.name);
        assertEquals("", back.PoiData.tel);
        assertEquals(Integer.valueOf(7), back.PoiData.category.id);
        assertEquals("25.033", back.PoiData.gpsDataData.y);
    }

    /** The lists split POIs from search records (category 12), hide deleted rows unless asked, and sort by remote id. */
    @Test
    public void listsSplitSearchRecordsHideDeletedRowsAndSort() {
        ipoiController.AddPOI(poi(10, "home", "1", "1"), 0, 1, context);
        ipoiController.AddPOI(poi(30, "work", "2", "2"), 0, 2, context);
        // ChangeStatus 2 marks this row as one the lists leave out unless their first argument is
        // true.
        ipoiController.AddPOI(poi(20, "gone", "3", "3"), 2, 1, context);
        // Category 12 puts this row among the search records, so it stays out of GetAllPoiList
        // despite having the highest remote id.
        ipoiController.AddPOI(poi(40, "searched", "4", "4"), 0, 12, context);

        // Remote ids 30 and 10 come out in that order, so the sort is descending; row 20 is
        // missing because it is deleted and row 40 because it is a search record.
        assertEquals("work;home;", names(ipoiController.GetAllPoiList(false, true, 147, context)));
        // With the first argument true, the deleted row 20 joins the list between 30 and 10.
        assertEquals("work;gone;home;", names(ipoiController.GetAllPoiList(true, true, 147, context)));
        assertEquals("searched;", names(ipoiController.GetSearchRecordPoiList(false, true, 0, context)));
        // Counting by remote id "30" matches one row only, the one added with pid 30.
        assertEquals(1, ipoiController.QueryPOICount("30", null, context));
    }

    /** A query by remote id finds the row with that remote id, not the row whose local id happens to match. */
    @Test
    public void queryByRemoteIdUsesTheRemoteId() {
        // The remote ids run opposite to the order of insertion, so a lookup that used the local
        // id instead of the remote one would return the other name.
        ipoiController.AddPOI(poi(2, "first", "1", "1"), 0, 1, context);
        ipoiController.AddPOI(poi(1, "second", "2", "2"), 0, 1, context);

        assertEquals("second", ipoiController.QueryPoiData("1", null, context).PoiName);
        assertEquals("first", ipoiController.QueryPoiData("2", null, context).PoiName);
    }

    /** An update without the blob patches the stored blob from the flat fields; ChangeStatus 1 keeps the row flagged 1. */
    @Test
    public void updateWithoutBlobPatchesTheStoredOne() {
        // Added with ChangeStatus 1, the status the update below must keep.
        long lid = ipoiController.AddPOI(poi(5, "old", "1", "1"), 1, 1, context);
        LocalProfilePoiGpsDataData edit = ipoiController.QueryPoiData(null, String.valueOf(lid), context);
        // With PoiData null, the update has to read the stored blob and copy the flat fields into
        // it, including the new remote id.
        edit.PoiData = null;
        edit.PoiID = "6";
        edit.PoiName = "new";
        edit.CategoryID = 3;
        edit.X = "9";

        // The status argument is 3, yet the row is expected to keep its ChangeStatus of 1.
        ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(edit, 3, context);

        // The lookup uses the new remote id 6, so this also shows that PoiID was written.
        LocalProfilePoiGpsDataData back = ipoiController.QueryPoiData("6", null, context);
        assertEquals("new", back.PoiName);
        assertEquals(Integer.valueOf(3), back.CategoryID);
        assertEquals("9", back.X);
        assertEquals(1, back.ChangeStatus);
        // The text "6" in PoiID becomes the Integer 6 in the patched blob.
        assertEquals(Integer.valueOf(6), back.PoiData.id);
        assertEquals("new", back.PoiData.name);
        assertEquals("9", back.PoiData.gpsDataData.x);
    }

    /** Deleting by remote id removes the row and its photo folders; an unknown remote id deletes nothing. */
    @Test
    public void deleteByRemoteIdRemovesRowAndPhotoFolders() throws Exception {
        File external = context.getExternalFilesDir(null);
        // Sets the StatFs figures that space queries on the external files dir report during the
        // delete.
        ShadowStatFs.registerStats(external, 100, 100, 100);
        File main = new File(context.getFilesDir(), "main");
        long lid = ipoiController.AddPOI(poi(77, "cafe", "1", "1"), 0, 1, context);
        // Photo folders are named by the local id, not the remote id 77, and one lives under each
        // of the two roots.
        File extPhotos = new File(external, "MelriDorPhoto/" + lid);
        File mainPhotos = new File(main, "MelriDorPhoto/" + lid);
        extPhotos.mkdirs();
        mainPhotos.mkdirs();
        // Files go inside so the delete has to remove folders that are not empty.
        new File(extPhotos, "a.jpg").createNewFile();
        new File(mainPhotos, "b.jpg").createNewFile();

        // Remote id 78 matches no row, so the call reports false and leaves the photos and the row
        // as they are.
        assertFalse(ipoiController.DeletePoiByPID("78", main.getPath(), context));
        assertTrue(mainPhotos.exists());
        assertNotNull(ipoiController.QueryPoiData("77", null, context));

        assertTrue(ipoiController.DeletePoiByPID("77", main.getPath(), context));
        assertFalse(extPhotos.exists());
        assertFalse(mainPhotos.exists());
        // The count by local id shows the row itself is gone, not just its photos.
        assertEquals(0, ipoiController.QueryPOICount(null, String.valueOf(lid), context));
    }

    /** The MelriDor and local category numberings map into each other both ways; unknown ids give 0. */
    @Test
    public void categoryMappingRoundTrips() {
        for (int id : new int[] {2, 4, 6, 7, 8, 9, 10, 11}) {
            // true converts a MelriDor id to the local numbering and false converts it back, so
            // each id listed must come back unchanged.
            int local = ipoiController.ConvertMelriDorCategory(id, true);
            assertEquals(id, ipoiController.ConvertMelriDorCategory(local, false));
        }
        // 3 is not in the MelriDor mapping, so it gives 0.
        assertEquals(0, ipoiController.ConvertMelriDorCategory(3, true));
    }
}
