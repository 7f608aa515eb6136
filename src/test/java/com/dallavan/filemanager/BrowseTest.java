/*
 * Tests of browsing the external storage root in MainActivity: folder and file opening, the path
 * bar, PathHelper's back steps, sort orders and view modes, and whether those choices persist.
 * Each test creates its files under Environment.getExternalStorageDirectory, then starts the app
 * and taps the first storage device, so the list shows those files. The static helpers all work
 * through the static field a, which each test must set before it calls them.
 */
package com.dallavan.filemanager;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dallavan.filemanager.adapter.FileListAdapter;
import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.util.helpers.PathHelper;
import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Static so that the static helpers can reach it; until a test assigns it, it still holds the
     * previous test's activity.
     */
    static MainActivity a;
    private final File root = Environment.getExternalStorageDirectory();

    static View v(int id) {
        return a.findViewById(id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void tap(int id) {
        TestSupport.click(v(id));
    }

    static void storage() {
        TestSupport.click(((ViewGroup) v(R.id.container_storage_devices)).getChildAt(0));
    }

    /**
     * Reads names from the adapter, not the rows on screen, so items that were never laid out are
     * included too; for example "Docs a.txt".
     */
    static String names() {
        String s = "";
        for (FileItem item : ((FileListAdapter) list().getAdapter()).getItems()) s += " " + item.getName();
        return s.trim();
    }

    static RecyclerView list() {
        return (RecyclerView) v(R.id.rv_file_list);
    }

    /**
     * Only attached child views are searched. On a miss, the error carries the full adapter
     * listing to show what was there.
     */
    static View row(String name) {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (text(list().getChildAt(i), R.id.tv_name).equals(name)) return list().getChildAt(i);
        }
        throw new AssertionError(names());
    }

    static void open(String name) {
        TestSupport.click(row(name));
    }

    /**
     * Taps the overflow button, then clicks each entry of the latest popup whose text equals the
     * title, and idles so the new order or mode is applied.
     */
    private void menu(int title) {
        tap(R.id.btn_more);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(a.getString(title))) items.performItemClick(null, i, i);
        }
        TestSupport.idle();
    }

    @Test
    public void browsesFoldersOpensFileAndGoesBackHome() throws Exception {
        TestSupport.file(new File(root, "Docs/Sub"), "in.txt", "x");
        TestSupport.file(root, "a.txt", "a");
        a = TestSupport.start();
        storage();
        assertEquals(View.GONE, v(R.id.layout_main).getVisibility());
        // VISIBLE is 0 and the other visibilities are positive (4 and 8), so the sum is 0 only
        // when both buttons are visible.
        assertEquals(View.VISIBLE, v(R.id.btn_back).getVisibility() + v(R.id.btn_more).getVisibility());
        assertEquals("Docs a.txt", names());
        // A folder's description ends in its child count, here 1 item, and a file's ends in its
        // size, here 1 byte.
        assertTrue(text(row("Docs"), R.id.tv_describe).endsWith(" | 1 item"));
        assertTrue(text(row("a.txt"), R.id.tv_describe).endsWith(" | 1 B"));
        open("Docs");
        open("Sub");
        assertEquals("in.txt", names());
        ViewGroup bar = (ViewGroup) v(R.id.container_path);
        assertEquals("Docs", ((TextView) bar.getChildAt(2)).getText());
        // The path bar child at index 2 is the Docs segment; tapping it jumps back to Docs, whose
        // only entry is Sub.
        TestSupport.click(bar.getChildAt(2));
        assertEquals("Sub", names());
        tap(R.id.btn_back);
        assertEquals("Docs a.txt", names());
        open("a.txt");
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The file is opened through the app's file provider, as a content URI, with the MIME type
        // taken from the .txt extension.
        assertEquals("com.hd.app.filemanager.modevelop.fileprovider", intent.getData().getAuthority());
        a.onBackPressed();
        TestSupport.idle();
        assertEquals(View.VISIBLE, v(R.id.layout_main).getVisibility());
    }

    @Test
    public void pathHelperKeepsRootAndWalksBackToIt() {
        a = TestSupport.start();
        PathHelper p = new PathHelper(a);
        String r = root.getPath();
        // Passing true sets the root; two goBack calls then walk from /A/B/C up to /A, and a third
        // returns null because /A is the root.
        p.setPath(r + "/A", true);
        p.setPath(r + "/A/B/C", false);
        assertEquals(r + "/A/B", p.goBack(true));
        assertEquals(r + "/A", p.goBack(true));
        assertTrue(p.isAtRoot());
        assertNull(p.goBack(true));
        // /AB starts with the text "/A" but is not inside /A, so no back step is offered; prefixes
        // must match on whole path segments.
        p.setPath(r + "/AB", false);
        assertFalse(p.canGoBack());
        p.setPath(r + "/AB/C", true);
        assertTrue(p.isAtRoot());
        // Showing the bar in SHORTCUT mode leaves the current root unchanged.
        p.show(true, PathHelper.Mode.SHORTCUT);
        assertTrue(p.isAtRoot());
        p.setPath(r + "/X/Y", false);
        assertFalse(p.canGoBack());
    }

    @Test
    public void sortsByEachOrderAndKeepsIt() throws Exception {
        File s = new File(root, "S");
        new File(s, "z").mkdirs();
        // Files a, b and c have sizes of 3, 1 and 2 bytes and dates in the order c, a, b. Worked
        // through: date ascending gives c a b, size ascending gives b c a, size descending gives a
        // c b.
        TestSupport.file(s, "a", "aaa").setLastModified(2000000);
        TestSupport.file(s, "b", "b").setLastModified(3000000);
        TestSupport.file(s, "c", "cc").setLastModified(1000000);
        a = TestSupport.start();
        storage();
        open("S");
        int[] sorts = {R.string.sort_by_name_z_a, R.string.sort_by_date_asc, R.string.sort_by_date_des,
                R.string.sort_by_size_asc, R.string.sort_by_name_a_z, R.string.sort_by_size_des};
        // Folder z comes first in every order, even name Z-A, so folders always lead the files.
        String[] orders = {"z c b a", "z c a b", "z b a c", "z b c a", "z a b c", "z a c b"};
        for (int i = 0; i < 6; i++) {
            menu(sorts[i]);
            assertEquals(orders[i], names());
        }
        tap(R.id.btn_back);
        open("S");
        // Leaving and reopening S keeps the last chosen order, size descending.
        assertEquals("z a c b", names());
    }

    @Test
    public void switchesViewModesAndKeepsThem() throws Exception {
        TestSupport.file(root, "a.txt", "a");
        a = TestSupport.start();
        storage();
        int[] grids = {R.string.view_grid_small_icon, R.string.view_grid_medium_icon, R.string.view_grid_big_icon};
        for (int i = 0; i < 3; i++) {
            menu(grids[i]);
            // The small, medium and big grids use 6, 5 and 4 columns.
            assertEquals(6 - i, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        }
        ((FileListAdapter) list().getAdapter()).setViewMode(FileListAdapter.ViewMode.LIST_NORMAL).notifyDataSetChanged();
        // The adapter was switched to LIST_NORMAL directly, not through the menu. idle() lets the
        // rows rebind so the list row's size text can be checked.
        TestSupport.idle();
        assertTrue(text(row("a.txt"), R.id.tv_describe).endsWith(" | 1 B"));
        menu(R.string.view_list_small_icon);
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        menu(R.string.view_grid_big_icon);
        // A fresh start must come back in the big grid of 4 columns. a is reassigned so that
        // list() reads the new activity.
        a = TestSupport.start();
        assertEquals(4, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }
}
