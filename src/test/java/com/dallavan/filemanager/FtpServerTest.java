/*
 * Tests FTPServerActivity with a real FTPClient from Apache Commons Net over the loopback address.
 * The start helper gets a free port by binding a ServerSocket to port 0, stores it in the static
 * FTPServerActivity.port, closes the socket, and then taps the toggle to start the server on that
 * port. isOpen checks for a listening server by trying to connect, so stop and restart can be seen
 * from outside.
 */
package com.dallavan.filemanager;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallavan.filemanager.activities.FTPServerActivity;
import com.dallavan.filemanager.adapter.FileListAdapter;
import com.dallavan.filemanager.model.FileItem;
import com.hd.app.filemanager.modevelop.R;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {

    /** A PC lists, downloads and uploads over FTP; the upload shows in the storage folder list. */
    @Test
    public void pcTransfersFilesOverFtp() throws Exception {
        TestSupport.file(Environment.getExternalStorageDirectory(), "hello.txt", "hello");
        MainActivity main = TestSupport.start();
        // The big transfer button on home launches FTPServerActivity; the captured intent is used
        // to build that activity.
        TestSupport.click(main.findViewById(R.id.btn_pc_file_tranfer_big));
        Intent intent = shadowOf(main).getNextStartedActivity();
        FTPServerActivity ftp = start(Robolectric.buildActivity(FTPServerActivity.class, intent).setup());
        int port = FTPServerActivity.port;
        assertTrue(((TextView) ftp.findViewById(R.id.tv_ftp_address)).getText().toString().endsWith(":" + port));
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        assertTrue(client.login("anonymous", "pc@example.org"));
        // Passive mode makes the client open the data connections to the server, which needs
        // nothing listening on the client side.
        client.enterLocalPassiveMode();
        assertTrue(Arrays.asList(client.listNames()).contains("hello.txt"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("hello.txt", out));
        assertEquals("hello", out.toString("UTF-8"));
        // up.txt is uploaded into the directory the listing showed, so it must appear in the
        // storage root list afterwards.
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("up".getBytes("UTF-8"))));
        client.logout();
        client.disconnect();
        TestSupport.click(ftp.findViewById(R.id.btn_ftp_toggle));
        TestSupport.click(((ViewGroup) main.findViewById(R.id.container_storage_devices)).getChildAt(0));
        RecyclerView list = main.findViewById(R.id.rv_file_list);
        String names = "";
        // Each name is followed by "/", so contains("up.txt/") matches only a whole name; on
        // failure the message is the full listing.
        for (FileItem item : ((FileListAdapter) list.getAdapter()).getItems()) names += item.getName() + "/";
        assertTrue(names, names.contains("up.txt/"));
    }

    /** Stop, and leaving the screen, close the port. */
    @Test
    public void stopClosesPort() throws Exception {
        ActivityController<FTPServerActivity> controller = Robolectric.buildActivity(FTPServerActivity.class).setup();
        View toggle = start(controller).findViewById(R.id.btn_ftp_toggle);
        int port = FTPServerActivity.port;
        assertTrue(isOpen(port));
        TestSupport.click(toggle);
        assertFalse(isOpen(port));
        TestSupport.click(toggle);
        assertTrue(isOpen(port));
        // Leaving the screen through pause, stop and destroy must close the port as well.
        controller.pause().stop().destroy();
        assertFalse(isOpen(port));
    }

    private static FTPServerActivity start(ActivityController<FTPServerActivity> controller) throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed by try-with-resources before the server binds, so the port is
            // free when the toggle starts it.
            FTPServerActivity.port = socket.getLocalPort();
        }
        TestSupport.click(controller.get().findViewById(R.id.btn_ftp_toggle));
        return controller.get();
    }

    private static boolean isOpen(int port) {
        // A connection succeeds only while something listens on the port; the socket is closed
        // right after the check.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
