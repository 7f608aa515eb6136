/*
 * Launches MainActivity as a user would, answers the storage request with both permissions
 * granted, and lays the window out at a fixed phone size. It then checks the storage rows and
 * shortcut grid on the home screen, prints their texts, and draws the window into a PNG. The
 * layout step must come before the child counts and the drawing, which both depend on measured
 * views.
 */
package com.dallavan.filemanager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README: launches the app as a user would, allows storage, and shows
 * the home screen (screenshot under target/ and its texts on the console).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void appStartsToHomeScreen() throws Exception {
        // setup() takes the activity through create, start and resume, which is where the app asks
        // for storage.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The user answers the permission request with "Allow".
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Grants go into the shadow application first, so permission checks made inside the
        // callback succeed.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out at 1080x1920 gives every view a size; without it the
        // RecyclerView would lay out no children and the drawing would be empty.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        ViewGroup storages = activity.findViewById(R.id.container_storage_devices);
        assertTrue(storages.getChildCount() >= 1);
        for (int i = 0; i < storages.getChildCount(); i++) {
            View row = storages.getChildAt(i);
            System.out.println("Storage: " + ((TextView) row.findViewById(R.id.tv_storage)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.tv_capacity_storage)).getText());
        }
        View internal = storages.getChildAt(0);
        assertEquals(activity.getString(R.string.internal_storage),
                ((TextView) internal.findViewById(R.id.tv_storage)).getText().toString());
        // The capacity text contains " / " between two amounts.
        assertTrue(((TextView) internal.findViewById(R.id.tv_capacity_storage)).getText().toString().contains(" / "));

        RecyclerView shortcuts = activity.findViewById(R.id.rv_shorcuts);
        assertEquals(8, shortcuts.getAdapter().getItemCount());
        for (int i = 0; i < shortcuts.getChildCount(); i++) {
            System.out.println("Shortcut: " + ((TextView) shortcuts.getChildAt(i).findViewById(R.id.tv_shortcut)).getText());
        }
        // All 8 adapter items must be laid out as children, which the 1080x1920 height allows.
        assertEquals(8, shortcuts.getChildCount());

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels rather than recording calls.
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory of the test run.
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
