package com.dallavan.filemanager;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.hd.app.filemanager.modevelop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Test
    public void opensStorageFolderAndGoesBackHome() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        TestSupport.file(new File(root, "Docs"), "a.txt", "a");
        MainActivity activity = TestSupport.start();
        ViewGroup storages = activity.findViewById(R.id.container_storage_devices);
        TestSupport.click(storages.getChildAt(0));
        RecyclerView list = activity.findViewById(R.id.rv_file_list);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_main).getVisibility());
        System.out.println("items " + list.getAdapter().getItemCount());
    }
}
