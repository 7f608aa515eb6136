/*
 * Each test builds files with start(), long-presses a row to enter selection mode, then taps the
 * action bar rv_fhandler by index. In the selection bar, 0 copies, 1 moves, 2 deletes and 3 opens
 * the more menu; after a copy or move, index 0 of the paste bar pastes. Dialogs are answered
 * through the latest AlertDialog. Results are checked on disk with f and read, as well as in
 * toasts, counters and rows.
 */
package com.dallavan.filemanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dallavan.filemanager.tasks.FileTask;
import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.dallavan.filemanager.TestSupport.click;
import static com.dallavan.filemanager.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Select and operate on files in a folder of the internal storage, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    private MainActivity a;

    private File f(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Makes the files (a name ending in / is a folder), starts the app and opens the internal storage. */
    private void start(String... paths) throws Exception {
        for (String p : paths) {
            // A file's content is its own relative path. So read("B/A/x.txt") returning "A/x.txt"
            // proves which source was copied, and details can expect 5 bytes for "a.txt".
            if (p.endsWith("/")) f(p).mkdirs();
            else TestSupport.file(f(p).getParentFile(), f(p).getName(), p);
        }
        a = TestSupport.start();
        click(((ViewGroup) a.findViewById(R.id.container_storage_devices)).getChildAt(0));
    }

    private RecyclerView list(int id) {
        RecyclerView rv = a.findViewById(id);
        // Laying out at a phone size binds the children; without it getChildCount can be 0 and no
        // rows or bar entries are found.
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private View row(String name) {
        RecyclerView rv = list(R.id.rv_file_list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        // Returns null rather than failing, so tests can assert with assertNull that a row is
        // gone.
        return null;
    }

    private void press(String name) {
        row(name).performLongClick();
        idle();
    }

    private void act(int i) {
        click(list(R.id.rv_fhandler).getChildAt(i));
    }

    /** Taps the anchor and picks the popup menu item with the title. */
    private void menu(View anchor, int title) {
        click(anchor);
        ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < lv.getCount(); i++) {
            // Items are matched on the MenuItem title; if no title matches, fail() ends the test.
            if (a.getString(title).equals(((MenuItem) lv.getItemAtPosition(i)).getTitle().toString())) {
                lv.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        fail();
    }

    private void more(int title) {
        // The fourth entry of the selection bar is the anchor of the more popup.
        menu(list(R.id.rv_fhandler).getChildAt(3), title);
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private View field() {
        // The dialog's custom view holds an EditText for names or a CheckBox for delete, as its
        // first child.
        return ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void input(String text) {
        ((EditText) field()).setText(text);
        ok();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(f(path).toPath()), "UTF-8");
    }

    @Test
    public void selectionCountsAllNoneAndNeedsAnItem() throws Exception {
        start("a.txt", "b.txt", "C/");
        press("a.txt");
        assertEquals(View.VISIBLE, shown(R.id.my_selectbar));
        assertEquals(View.VISIBLE, row("a.txt").findViewById(R.id.iv_checking).getVisibility());
        // Three items in the folder, so selecting one reads "1/ 3".
        assertEquals("1/ 3", text(R.id.tv_multi_select));
        assertEquals(4, list(R.id.rv_fhandler).getChildCount());
        click(row("b.txt"));
        assertEquals("2/ 3", text(R.id.tv_multi_select));
        // btn_select toggles between all and none, and its label then offers select_none.
        click(a.findViewById(R.id.btn_select));
        assertEquals("3/ 3", text(R.id.tv_multi_select));
        assertEquals(a.getString(R.string.select_none), text(R.id.tv_label_select));
        click(a.findViewById(R.id.btn_select));
        assertEquals("0/ 3", text(R.id.tv_multi_select));
        // Copy with nothing selected is refused with the needselected toast.
        act(0);
        assertEquals(a.getString(R.string.needselected), toast());
        click(a.findViewById(R.id.btn_cancel_select));
        assertEquals(View.VISIBLE, shown(R.id.my_toolbar));
        assertEquals(View.GONE, shown(R.id.rv_fhandler));
    }

    @Test
    public void copyPastesFolderWithContents() throws Exception {
        start("A/x.txt", "B/");
        press("A");
        act(0);
        // After copy, the bar becomes a 3-entry paste bar and search is disabled while the paste
        // is pending.
        assertEquals(3, list(R.id.rv_fhandler).getChildCount());
        assertFalse(a.findViewById(R.id.btn_search).isEnabled());
        // Tapping a folder while a paste is pending opens it, so the paste goes into B.
        click(row("B"));
        act(0);
        assertEquals("A/x.txt", read("B/A/x.txt"));
        assertTrue(f("A/x.txt").exists());
        assertEquals("Copy 1 item(s) successfully", toast());
        // The pasted folder A now shows in B's list, and the bar has closed.
        assertNotNull(row("A"));
        assertEquals(View.GONE, shown(R.id.rv_fhandler));
    }

    /** A move goes on as a move through a folder made from the paste bar. */
    @Test
    public void moveTakesTheFile() throws Exception {
        start("a.txt");
        press("a.txt");
        act(1);
        // Index 1 of the paste bar asks for a new folder name; the folder B is then created and
        // entered before pasting.
        act(1);
        input("B");
        click(row("B"));
        act(0);
        assertEquals("a.txt", read("B/a.txt"));
        assertFalse(f("a.txt").exists());
        assertEquals("Move 1 item(s) successfully", toast());
    }

    /** An existing name is held back and offered for overwrite; the other item is pasted. */
    @Test
    public void conflictOffersOverwrite() throws Exception {
        start("a.txt", "c.txt", "B/a.txt");
        press("a.txt");
        click(row("c.txt"));
        act(0);
        click(row("B"));
        act(0);
        assertTrue(f("B/c.txt").exists());
        // a.txt is held back, so B/a.txt still has its old content while c.txt has already been
        // pasted.
        assertEquals("B/a.txt", read("B/a.txt"));
        assertTrue(message().endsWith("\na.txt"));
        // Confirming the dialog overwrites B/a.txt with the source content "a.txt".
        ok();
        assertEquals("a.txt", read("B/a.txt"));
    }

    @Test
    public void pasteIntoItselfGivesSubfolderError() throws Exception {
        start("A/x.txt");
        press("A");
        act(0);
        click(row("A"));
        act(0);
        // Pasting A into itself is refused with the subfolder message followed by "\n\t" and the
        // folder name, and nothing is created.
        assertEquals(a.getString(R.string.subfolder) + "\n\tA", message());
        assertFalse(f("A/A").exists());
    }

    @Test
    public void newFolderRefusesExistingName() throws Exception {
        start("B/");
        menu(a.findViewById(R.id.btn_more), R.string.new_folder);
        input("B");
        assertTrue(toast().endsWith(a.getString(R.string.please_use_a_different_name)));
        menu(a.findViewById(R.id.btn_more), R.string.new_folder);
        input("C");
        assertTrue(f("C").isDirectory());
        assertNotNull(row("C"));
    }

    @Test
    public void renamePreselectsNameUpToLastDot() throws Exception {
        // r.v1.txt has two dots; the preselection stops at the last one, covering "r.v1" (0 to 4),
        // so only the extension stays unselected.
        start("r.v1.txt", "b.txt");
        press("r.v1.txt");
        more(R.string.rename);
        EditText edit = (EditText) field();
        assertEquals(0, edit.getSelectionStart());
        assertEquals(4, edit.getSelectionEnd());
        input("b.txt");
        assertTrue(toast().endsWith(a.getString(R.string.please_use_a_different_name)));
        more(R.string.rename);
        input("c.txt");
        // c.txt still holds the content "r.v1.txt", so the same file was renamed, not re-created.
        assertEquals("r.v1.txt", read("c.txt"));
        assertNotNull(row("c.txt"));
        assertNull(row("r.v1.txt"));
    }

    @Test
    public void deleteForGood() throws Exception {
        start("a.txt", "b.txt");
        press("a.txt");
        act(2);
        assertTrue(message().contains("1. file \"a.txt\""));
        ((CheckBox) field()).setChecked(false);
        // The dialog's checkbox was unchecked first, so the file is deleted for good and the bin
        // count stays 0.
        ok();
        assertFalse(f("a.txt").exists());
        assertEquals(0, FileTask.recycleBinCount());
        assertEquals("Delete 1 item(s) successfully", toast());
        assertNull(row("a.txt"));
    }

    /** With every item of the folder selected, the folder goes to the recycle bin too. */
    @Test
    public void deleteToRecycleBin() throws Exception {
        start("D/a.txt", "D/b.txt");
        click(row("D"));
        press("a.txt");
        // Select all in D selects both files, so the delete also sends the now-empty folder D to
        // the bin, giving 3 bin entries.
        click(a.findViewById(R.id.btn_select));
        act(2);
        ok();
        assertFalse(f("D").exists());
        assertEquals(3, FileTask.recycleBinCount());
        assertTrue(new File(FileTask.rootPath(), "a.txt").exists());
    }

    @Test
    public void shareSendsFileThroughProvider() throws Exception {
        start("a.txt");
        press("a.txt");
        more(R.string.share);
        // Share starts a chooser; the ACTION_SEND intent is inside it, with a stream URI from the
        // app's file provider.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.hd.app.filemanager.modevelop.fileprovider", uri.getAuthority());
    }

    @Test
    public void detailsShowsPathAndSize() throws Exception {
        start("a.txt");
        press("a.txt");
        more(R.string.details);
        assertTrue(message().contains(f("a.txt").getAbsolutePath()));
        assertTrue(message().contains("5 B"));
    }
}
