/*
 * Drives the app's home shortcuts, search bar and SearchHelper under Robolectric, using the shared
 * activity `a` and the view helpers from BrowseTest. Each UI test writes files under external
 * storage before TestSupport.start(), so the first listing already sees them, then taps through
 * the UI and checks names() and the header text. The last test calls SearchHelper directly to pin
 * its matching rules apart from the screens.
 */
package com.dallavan.filemanager;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dallavan.filemanager.model.FileItem;
import com.dallavan.filemanager.tasks.SearchHelper;
import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import static com.dallavan.filemanager.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutSearchTest {

    /**
     * The app lists files from this root, so files created here before start() appear in its first
     * listing.
     */
    private final File root = Environment.getExternalStorageDirectory();

    private void tile(int i) {
        TestSupport.click(((RecyclerView) v(R.id.rv_shorcuts)).getChildAt(i));
    }

    private String header() {
        return ((TextView) v(R.id.tv_header_title)).getText() + " " + ((TextView) v(R.id.tv_header_count)).getText();
    }

    /**
     * Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh directly,
     * triggering the app's reload with no swipe gesture; idle() then waits for the reload tasks.
     */
    private void refresh() throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v(R.id.swipe_refresh))).onRefresh();
        TestSupport.idle();
    }

    @Test
    public void tabsListTheirKindWithCountAndBackGoesHome() throws Exception {
        TestSupport.file(new File(root, "Pics/deep"), "B.PNG", "x");
        TestSupport.file(new File(root, "Pics"), "a.jpg", "x");
        TestSupport.file(root, "notes.txt", "x");
        a = TestSupport.start();
        // Tile 7 starts an activity whose URI has the market scheme. Tile 0 then lists images from
        // the whole tree: a.jpg in Pics and B.PNG two levels down, so uppercase PNG also counts
        // and notes.txt does not.
        tile(7);
        assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
        tile(0);
        assertEquals("a.jpg B.PNG", names());
        assertEquals("Images (2)", header());
        // c.gif is written after the listing, so the count stays 2 until refresh() reloads it to
        // 3.
        TestSupport.file(root, "c.gif", "x");
        refresh();
        assertEquals("Images (3)", header());
        tap(R.id.btn_back);
        assertEquals(View.VISIBLE, v(R.id.layout_main).getVisibility());
        // The documents tab lists only notes.txt of the four files, so the tab filters by kind as
        // well.
        tap(R.id.btn_docs);
        assertEquals("notes.txt", names());
        assertEquals("Documents (1)", header());
    }

    @Test
    public void downloadsOpensAsFolderWithRefreshAndBack() throws Exception {
        File sub = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sub");
        TestSupport.file(sub, "in.txt", "x");
        a = TestSupport.start();
        // Tile 4 opens the public Downloads folder as a folder, so the header counts its one
        // direct entry, Sub, and in.txt inside it stays hidden.
        tile(4);
        assertEquals("Sub", names());
        assertEquals("Downloads (1)", header());
        open("Sub");
        TestSupport.file(sub, "new.txt", "x");
        refresh();
        assertEquals("in.txt new.txt", names());
        tap(R.id.btn_back);
        assertEquals("Sub", names());
        tap(R.id.btn_back);
        assertEquals(View.VISIBLE, v(R.id.layout_main).getVisibility());
    }

    @Test
    public void searchShowsResultsOpensFolderAndBacksOut() throws Exception {
        TestSupport.file(new File(root, "Docs/MyNotes"), "x.txt", "x");
        TestSupport.file(new File(root, "Docs"), "note.txt", "x");
        TestSupport.file(root, "other.txt", "x");
        a = TestSupport.start();
        storage();
        tap(R.id.btn_search);
        assertEquals(View.VISIBLE, v(R.id.my_searchbar).getVisibility());
        EditText input = (EditText) v(R.id.ed_input_search);
        // A key of only spaces leaves the storage listing as it was, "Docs other.txt".
        input.setText("  ");
        tap(R.id.btn_search_search);
        assertEquals("Docs other.txt", names());
        // The keyboard's search action runs the same search; "NOTE" matches MyNotes and note.txt
        // regardless of case, and two backs return first to the results, then to the folder.
        input.setText("NOTE");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.idle();
        assertEquals("MyNotes note.txt", names());
        assertEquals("Search results: NOTE (2)", header());
        open("MyNotes");
        assertEquals("x.txt", names());
        tap(R.id.btn_back);
        assertEquals("MyNotes note.txt", names());
        tap(R.id.btn_back);
        assertEquals("Docs other.txt", names());
    }

    /**
     * Runs SearchHelper on the thread pool and blocks on get(); idle() then delivers the callbacks
     * posted to the main looper. The count starts at -1, so a missing onPostSearch shows as -1.
     * Names are sorted in String order, uppercase first, e.g. "[Note.txt, deepNOTE.md, notes] 3".
     */
    private String find(String path, ArrayList<FileItem> scope, String key) throws Exception {
        final ArrayList<String> found = new ArrayList<>();
        final int[] count = {-1};
        new SearchHelper(path, scope, key, new SearchHelper.SearchListener() {
            @Override
            public void onUpdateSearch(FileItem item, String key) {
                found.add(item.getName());
            }

            @Override
            public void onPostSearch(ArrayList<FileItem> results) {
                count[0] = results.size();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        TestSupport.idle();
        Collections.sort(found);
        return found + " " + count[0];
    }

    @Test
    public void searchMatchesAnyCaseBelowFolderOrInTabAndBlankFindsNothing() throws Exception {
        TestSupport.file(new File(root, "a/b"), "deepNOTE.md", "x");
        TestSupport.file(root, "Note.txt", "x");
        TestSupport.file(root, "other", "x");
        new File(root, "notes").mkdirs();
        // A folder path with no scope searches every level below root and matches folders too
        // ("notes"), but not "other".
        assertEquals("[Note.txt, deepNOTE.md, notes] 3", find(root.getPath(), null, "nOtE"));
        ArrayList<FileItem> tab = new ArrayList<>();
        tab.add(new FileItem(new File(root, "a")));
        tab.add(new FileItem(new File(root, "other")));
        // With a null path the search covers the given items: deepNOTE.md below "a" matches, "a"
        // and "other" do not.
        assertEquals("[deepNOTE.md] 1", find(null, tab, "note"));
        // A blank key still reaches onPostSearch, with zero results.
        assertEquals("[] 0", find(root.getPath(), null, "  "));
    }
}
