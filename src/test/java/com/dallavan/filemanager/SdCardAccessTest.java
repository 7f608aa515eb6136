package com.dallavan.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.File;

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

    /** New folder on the SD card asks for the tree; a refusal leaves it alone, a grant is kept and creates it. */
    @Test
    public void newFolderOnSdCardAsksForGrantThenReplays() {
        MainActivity activity = TestSupport.start();
        ViewGroup storages = activity.findViewById(R.id.container_storage_devices);
        TextView title = storages.getChildAt(1).findViewById(R.id.tv_storage);
        assertEquals("SD card", title.getText().toString());
        TestSupport.click(storages.getChildAt(1));
        File folder = new File(sd(), "Folder");

        shadowOf(activity).receiveResult(newFolder(activity), Activity.RESULT_CANCELED, null);
        assertFalse(folder.exists());
        assertNull(Preferences.getInstance().getString("PREF_URI", null));

        Intent answer = new Intent().setData(Uri.parse(TREE)).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(activity).receiveResult(newFolder(activity), Activity.RESULT_OK, answer);
        TestSupport.idle();
        assertEquals(TREE, Preferences.getInstance().getString("PREF_URI", null));
        assertTrue(folder.isDirectory());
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

    /** Taps more, New folder and OK; returns the document-tree request that follows. */
    private static Intent newFolder(MainActivity activity) {
        TestSupport.click(activity.findViewById(R.id.btn_more));
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(93, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        return request.intent;
    }
}
