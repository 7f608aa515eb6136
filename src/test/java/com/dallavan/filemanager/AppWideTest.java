/*
 * Robolectric tests of MainActivity's app-wide behaviour: refusing storage, picking a theme and a
 * language in the drawer, the other drawer entries, and the exit prompt on back. Most tests go
 * through nav, which taps the menu button and then one drawer entry, and read the outcome from
 * Robolectric shadows: the latest dialog, the latest toast or the next started activity. The
 * persistence checks call TestSupport.start a second time and expect the new activity to read back
 * what the first one saved. drawerOpen advances the drawer's animation before reading its state.
 */
package com.dallavan.filemanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dallavan.filemanager.activities.FTPServerActivity;
import com.dallavan.filemanager.util.ResourceUtils;
import com.dallavan.filemanager.util.UiUtils;
import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppWideTest {

    /** Storage denied: the app says it needs it, builds nothing and closes. */
    @Test
    public void deniedStorageClosesApp() {
        // setup() takes the activity through create, start and resume, so its permission request
        // has already been made when getLastRequestedPermission is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The answer reuses the activity's own request code and permissions so that its handler
        // treats it as the reply to that request; one denial is enough to refuse.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.permission_needed), ShadowToast.getTextOfLatestToast());
        // A null layout_main shows that the main layout was never inflated.
        assertNull(a.findViewById(R.id.layout_main));
        assertTrue(a.isFinishing());
    }

    /** A theme picked in the drawer colours the bars at once and is the theme at the next start. */
    @Test
    public void themeAppliedAndKeptAfterRestart() {
        MainActivity a = TestSupport.start();
        nav(a, R.id.btn_theme);
        ViewGroup grid = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The swatch is taken from row 1, column 1 of the dialog's grid, and its colour is read
        // before the click, so no colour value is hard-coded.
        View swatch = ((ViewGroup) grid.getChildAt(1)).getChildAt(1);
        int color = ((ColorDrawable) swatch.getBackground()).getColor();
        TestSupport.click(swatch);
        assertEquals(color, toolbarColor(a));
        // The status bar gets a darker shade of the chosen colour, worked out with the same
        // UiUtils.darkenColor.
        assertEquals(UiUtils.darkenColor(color), a.getWindow().getStatusBarColor());
        assertFalse(drawerOpen(a));
        // themeColor is a static that outlives the first activity, so it is cleared here.
        // Otherwise the checks after the restart would pass even if nothing had been saved.
        ResourceUtils.themeColor = 0;
        MainActivity b = TestSupport.start();
        assertEquals(color, ResourceUtils.themeColor);
        assertEquals(color, toolbarColor(b));
    }

    /** The language dialog shows names with the current one checked; the choice applies at the next start. */
    @Test
    public void languageAppliedAtNextStart() {
        ListView list = languages(TestSupport.start());
        assertEquals("English", list.getAdapter().getItem(0));
        // Position 2 is the third entry. After the restart it must give the "fr" locale and be the
        // checked item.
        list.performItemClick(null, 2, 2);
        MainActivity b = TestSupport.start();
        assertEquals("fr", b.getResources().getConfiguration().locale.getLanguage());
        assertEquals(2, languages(b).getCheckedItemPosition());
    }

    /** The menu button opens the drawer, back closes it first, and each entry does its job. */
    @Test
    public void drawerEntriesDoTheirJobs() {
        MainActivity a = TestSupport.start();
        TestSupport.click(a.findViewById(R.id.btn_nav));
        assertTrue(drawerOpen(a));
        a.onBackPressed();
        TestSupport.idle();
        // No dialog may be showing, because the back press must close the drawer rather than open
        // the exit prompt.
        assertFalse(drawerOpen(a));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        nav(a, R.id.btn_version);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(AppBuildConfig.VERSION_NAME));
        String store = "details?id=" + a.getPackageName();
        // The share entry starts a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = next(a, R.id.btn_share_apps).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));
        Intent mail = next(a, R.id.btn_feedback);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(a.getPackageName()));
        assertEquals("market://" + store, next(a, R.id.btn_rate_apps).getDataString());
        assertEquals(FTPServerActivity.class.getName(), next(a, R.id.btn_pc_file_tranfer).getComponent().getClassName());
        View home = a.findViewById(R.id.layout_main);
        // Of these three entries only home leaves layout_main visible, and each one closes the
        // drawer.
        for (int id : new int[]{R.id.btn_recycle_bin, R.id.btn_home, R.id.btn_images}) {
            nav(a, id);
            assertEquals(id == R.id.btn_home, home.getVisibility() == View.VISIBLE);
            assertFalse(drawerOpen(a));
        }
    }

    /** Back on the home screen asks to exit; yes closes the app. */
    @Test
    public void backOnHomeAsksToExit() {
        MainActivity a = TestSupport.start();
        a.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertFalse(a.isFinishing());
        // idle() runs the posted work, so finishing is checked only after the click has been
        // handled.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(a.isFinishing());
    }

    private static void nav(MainActivity a, int id) {
        TestSupport.click(a.findViewById(R.id.btn_nav));
        TestSupport.click(a.findViewById(id));
    }

    private static ListView languages(MainActivity a) {
        nav(a, R.id.btn_set_language);
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue of started activities, so
     * each call sees only the entry just tapped.
     */
    private static Intent next(MainActivity a, int id) {
        nav(a, id);
        return shadowOf(a).getNextStartedActivity();
    }

    /** Draws frames so that the drawer's slide runs, as the screen would. */
    private static boolean drawerOpen(MainActivity a) {
        // 20 frames of 50 ms make one second of simulated time. Each one draws the decor view into
        // a 1×1 bitmap, so the drawer moves its slide forward as it would on screen.
        for (int i = 0; i < 20; i++) {
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private static int toolbarColor(MainActivity a) {
        // The cast expects a plain colour background on the toolbar; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) a.findViewById(R.id.my_toolbar).getBackground()).getColor();
    }
}
