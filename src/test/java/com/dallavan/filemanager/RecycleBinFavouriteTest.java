/*
 * Tests of the recycle bin and favourites through MainActivity. docs() makes Docs/a.txt with "a"
 * and Docs/b.txt with "b", and bin() goes home, opens a folder, selects names, taps action 2 and
 * confirms, which sends them to the bin. Bar indices depend on the screen: in the bin, 0 restores,
 * 1 deletes and 2 shows details; in the favourites tab, 0 removes. FileTask.recycleBinCount and
 * FavouriteStore.count check the stores directly.
 */
package com.dallavan.filemanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.tasks.FileTask;
import com.dallavan.filemanager.util.Preferences;
import com.dallavan.filemanager.util.store.FavouriteStore;
import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.dallavan.filemanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinFavouriteTest {

    private final File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
    private MainActivity a;

    /** Bin a file, restore it from the home's bin button into its re-made folder. */
    @Test
    public void binsAndRestores() throws Exception {
        File f = docs();
        bin("Docs", "a.txt");
        assertFalse(f.exists());
        assertEquals("Moved to Recycle bin successfully", ShadowToast.getTextOfLatestToast());
        // Removing b.txt and then Docs leaves no folder, so the restore has to re-create Docs; a
        // length of 1 is the original "a".
        new File(docs, "b.txt").delete();
        docs.delete();
        home();
        tap(R.id.btn_recycle_bin_big);
        assertEquals("(1)", text(R.id.tv_header_count));
        select("a.txt");
        action(0);
        assertEquals(1, f.length());
        assertEquals("(0)", text(R.id.tv_header_count));
        assertEquals("Restore successfully", ShadowToast.getTextOfLatestToast());
    }

    /** Delete in the bin removes the item for good, and says Delete after a cancelled copy. */
    @Test
    public void deletesFromBin() throws Exception {
        File f = docs();
        bin("Docs", "a.txt");
        // Copying b.txt and then cancelling with index 2 of the paste bar shows that the later
        // toast reports Delete, not the cancelled copy.
        select("b.txt");
        action(0);
        action(2);
        tap(R.id.btn_recycle_bin);
        select("a.txt");
        action(1);
        confirm();
        assertEquals("Delete 1 item(s) successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0, FileTask.recycleBinCount());
        assertFalse(f.exists());
    }

    /** Details of a bin item show its original path; select all hides details. */
    @Test
    public void binDetailsShowOriginalPath() throws Exception {
        File f = docs();
        bin("Docs", "a.txt", "b.txt");
        tap(R.id.btn_recycle_bin);
        select("a.txt");
        action(2);
        // The details of a bin item name the path it came from, not its path inside the bin.
        assertTrue(message().contains(f.getPath()));
        tap(R.id.btn_select);
        // After select all, the bar drops details and keeps 2 entries.
        assertEquals(2, bar().getAdapter().getItemCount());
    }

    /** Add to favourites; items already there are named in the "file duplicated" dialog. */
    @Test
    public void addsFavouritesNamingDuplicates() throws Exception {
        docs();
        a = start();
        open("Docs");
        select("a.txt");
        addFavourite();
        assertEquals("Add to favorites successfully", ShadowToast.getTextOfLatestToast());
        // a.txt is already a favourite, so only b.txt is added; the dialog names a.txt, and the
        // count becomes 2.
        select("a.txt", "b.txt");
        addFavourite();
        assertEquals("Already exists", shadowOf(dialog()).getTitle().toString());
        assertEquals("a.txt", message());
        assertEquals(2, FavouriteStore.count());
        assertEquals("(2)", text(R.id.tv_favourite_count));
    }

    /** A folder opened from the favourites tab opens; back at it returns to the tab. */
    @Test
    public void favouriteFolderOpensAndBackReturns() throws Exception {
        favouriteTab();
        click(row("Docs"));
        // row throws if a.txt is missing, so this line alone asserts that Docs was opened.
        row("a.txt");
        a.onBackPressed();
        idle();
        row("Docs");
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_header).getVisibility());
    }

    /** Delete in the favourites tab removes the item from the list only. */
    @Test
    public void removesFromFavourites() throws Exception {
        favouriteTab();
        select("Docs");
        action(0);
        assertEquals(0, FavouriteStore.count());
        // Removing a favourite leaves Docs on disk.
        assertTrue(docs.exists());
        assertEquals("(0)", text(R.id.tv_header_count));
        assertEquals("(0)", text(R.id.tv_favourite_count));
    }

    /** The drawer lists the favourites with their count; tapping one opens it. */
    @Test
    public void drawerFavouriteOpens() throws Exception {
        favourite();
        assertEquals("(1)", text(R.id.tv_favourite_count));
        click(((RecyclerView) a.findViewById(R.id.rv_favourites)).getChildAt(0));
        assertEquals(View.GONE, a.findViewById(R.id.layout_main).getVisibility());
        row("b.txt");
    }

    /** Same names stay apart in the bin; original paths outlive a new store. */
    @Test
    public void sameNamesKeptApartAcrossRestart() throws Exception {
        File f = docs();
        // Misc/a.txt holds "mm", so after the restore the lengths 1 and 2 show which file went
        // back where.
        File g = file(new File(docs.getParentFile(), "Misc"), "a.txt", "mm");
        file(g.getParentFile(), "c.txt", "c");
        bin("Docs", "a.txt");
        bin("Misc", "a.txt");
        assertEquals(2, FileTask.recycleBinCount());
        // Re-initialising Preferences means the original paths must come from saved storage, not
        // memory.
        Preferences.init(RuntimeEnvironment.getApplication());
        tap(R.id.btn_recycle_bin);
        // The second a.txt entered the bin as "a (1).txt", so the two stay apart.
        select("a.txt", "a (1).txt");
        action(0);
        assertEquals(1, f.length());
        assertEquals(2, g.length());
    }

    /** Items larger than the bin's free space stay, with the too large dialog. */
    @Test
    public void tooLargeForBin() throws Exception {
        // 9000 characters, much larger than the free space the bin root is given below.
        File f = file(docs, "a.txt", new String(new char[9000]));
        file(docs, "b.txt", "b");
        a = start();
        // The bin root is registered with 100 blocks and only 1 free or available, so the move is
        // refused.
        ShadowStatFs.registerStats(FileTask.rootPath(), 100, 1, 1);
        bin("Docs", "a.txt");
        assertTrue(f.exists());
        assertEquals(a.getString(R.string.folder_too_large), message());
    }

    /**
     * Returns Docs/a.txt, the file most tests bin and restore.
     */
    private File docs() throws Exception {
        file(docs, "b.txt", "b");
        return file(docs, "a.txt", "a");
    }

    private void favourite() throws Exception {
        docs();
        // Docs is stored as a favourite before start, so the new activity lists it from its first
        // screen.
        FavouriteStore.add(new ArrayList<>(Arrays.asList(new FileItem(docs))));
        a = start();
    }

    private void favouriteTab() throws Exception {
        favourite();
        // Index 6 of the shortcuts opens the favourites tab.
        click(((RecyclerView) a.findViewById(R.id.rv_shorcuts)).getChildAt(6));
    }

    private void bin(String folder, String... names) {
        // Starts the app lazily, so tests can call bin without starting the app first.
        if (a == null) a = start();
        home();
        open(folder);
        select(names);
        action(2);
        confirm();
    }

    private void home() {
        // Presses back at most 5 times, stopping once the home layout shows.
        for (int i = 0; i < 5 && a.findViewById(R.id.layout_main).getVisibility() != View.VISIBLE; i++) {
            a.onBackPressed();
            idle();
        }
    }

    private void open(String folder) {
        click(((ViewGroup) a.findViewById(R.id.container_storage_devices)).getChildAt(0));
        click(row(folder));
    }

    private void select(String... names) {
        row(names[0]).performLongClick();
        idle();
        // The first name is long-pressed to start selection, and the others are added by tap; at
        // least one name is needed.
        for (int i = 1; i < names.length; i++) click(row(names[i]));
    }

    private void addFavourite() {
        action(3);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getCount(); i++) {
            // The popup item is matched by its id, not its title.
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == R.id.action_add_favorite) {
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    private RecyclerView bar() {
        return a.findViewById(R.id.rv_fhandler);
    }

    private void action(int i) {
        click(bar().getChildAt(i));
        idle();
    }

    private View row(String name) {
        RecyclerView list = a.findViewById(R.id.rv_file_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.tv_name)).getText().toString().equals(name)) return v;
        }
        // Fails with the missing name, so row also serves as a check that the row exists.
        throw new AssertionError(name);
    }

    private void tap(int id) {
        click(a.findViewById(id));
    }

    private void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
