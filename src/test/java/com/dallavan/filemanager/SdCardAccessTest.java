package com.dallavan.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dallavan.filemanager.util.FileListUtils;
import com.dallavan.filemanager.util.Preferences;
import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dallavan.filemanager.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdCardAccessTest.WithSdCard.class)
public class SdCardAccessTest {

    private static final String TREE = "content://com.android.externalstorage.documents/tree/1234-5678%3A";

    /** A device with an SD card: the app's files folder on it follows the primary one. */
    @Implements(className = "android.app.ContextImpl")
    public static class WithSdCard extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), new File(sd(), "Android/data/app/files")};
        }
    }

    private static File sd() {
        return ShadowEnvironment.addExternalDir("sd");
    }

    private static final Intent GRANT = new Intent().setData(Uri.parse(TREE)).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    /** A Move waits while a new folder on the SD card asks for the tree; the grant creates it, and Paste moves into it. */
    @Test
    public void newFolderOnSdCardAsksForGrantThenReplays() throws Exception {
        moveToSdCard();
        shadowOf(a).receiveResult(newFolder(), Activity.RESULT_OK, GRANT);
        TestSupport.idle();
        assertEquals(TREE, Preferences.getInstance().getString("PREF_URI", null));
        File folder = new File(sd(), "Folder");
        assertTrue(folder.isDirectory());

        open("Folder");
        TestSupport.click(bar(0));
        assertMoved(new File(folder, "mv_sd.txt"));
    }

    /** A refused grant leaves the new folder alone; the grant that Paste asks for then replays the Move. */
    @Test
    public void refusedFolderGrantLeavesTheMoveToPaste() throws Exception {
        moveToSdCard();
        shadowOf(a).receiveResult(newFolder(), Activity.RESULT_CANCELED, null);
        assertNull(Preferences.getInstance().getString("PREF_URI", null));

        TestSupport.click(bar(0));
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(93, request.requestCode);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, GRANT);
        TestSupport.idle();
        assertFalse(new File(sd(), "Folder").exists());
        assertMoved(new File(sd(), "mv_sd.txt"));
    }

    /** Starts with mv_sd.txt on internal storage, taps Move on it, goes home and opens the SD card. */
    private static void moveToSdCard() throws Exception {
        // The SD card's folder outlives a test here: what an earlier test left goes first.
        for (String name : new String[]{"Folder/mv_sd.txt", "Folder", "mv_sd.txt"}) {
            new File(sd(), name).delete();
        }
        TestSupport.file(Environment.getExternalStorageDirectory(), "mv_sd.txt", "m");
        a = TestSupport.start();
        storage();
        row("mv_sd.txt").performLongClick();
        TestSupport.click(bar(1));
        tap(R.id.btn_home);
        View sdCard = ((ViewGroup) v(R.id.container_storage_devices)).getChildAt(1);
        assertEquals("SD card", text(sdCard, R.id.tv_storage));
        TestSupport.click(sdCard);
    }

    private static void assertMoved(File target) {
        assertTrue(target.isFile());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "mv_sd.txt").exists());
        assertEquals("Move 1 item(s) successfully", ShadowToast.getTextOfLatestToast());
    }

    /** 0 off the removable volume; on it 2 until a write grant of the tree saved as "PREF_URI" persists, then 1. */
    @Test
    public void accessModeFollowsVolumeAndGrant() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        File onSd = new File(sd(), "DCIM/new");
        assertEquals(0, FileListUtils.getAccessMode(app, Environment.getExternalStorageDirectory()));
        assertEquals(0, FileListUtils.getAccessMode(app, new File(sd().getPath() + "x")));
        assertEquals(2, FileListUtils.getAccessMode(app, onSd));
        resolver.takePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals(2, FileListUtils.getAccessMode(app, onSd));
        Preferences.getInstance().putString("PREF_URI", TREE);
        resolver.releasePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        resolver.takePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(2, FileListUtils.getAccessMode(app, onSd));
        resolver.takePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals(1, FileListUtils.getAccessMode(app, onSd));
    }

    /** The item at i of the bar of actions (the paste bar while a copy or move waits). */
    private static View bar(int i) {
        v(R.id.rv_fhandler).layout(0, 0, 1080, 1920);
        return ((RecyclerView) v(R.id.rv_fhandler)).getChildAt(i);
    }

    /** Taps New folder in the paste bar and OK; returns the document-tree request that follows. */
    private static Intent newFolder() {
        TestSupport.click(bar(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(93, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        return request.intent;
    }
}
