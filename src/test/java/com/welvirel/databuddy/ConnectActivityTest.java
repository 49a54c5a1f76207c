/*
 * Robolectric tests that drive ConnectActivity against a real FTP server running in the test
 * process. setUp writes a temporary tree holding root.txt and a/b/deep.txt, serves it through
 * BasicAuth on ShareActivity.PORT, and starts the activity. Login and listing finish on background
 * threads, so waitFor polls while idling the main looper, and rows are then found by their file
 * names. tearDown closes the server so the next test can listen on the same port.
 */
package com.welvirel.databuddy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.guichaguri.minimalftp.FTPServer;
import com.guichaguri.minimalftp.impl.NativeFileSystem;
import com.welvirel.databuddy.ftp.BasicAuth;
import com.welvirel.databuddy.model.BuddyFile;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private FTPServer server;
    private ConnectActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // "root bytes" is 10 bytes long, which is why the size text of root.txt is expected to be
        // "10".
        Files.write(root.newFile("root.txt").toPath(), "root bytes".getBytes());
        // newFolder("a", "b") creates the nested folders a/b, so the root lists just "a" and
        // "root.txt".
        Files.write(new File(root.newFolder("a", "b"), "deep.txt").toPath(), "deep".getBytes());
        server = new FTPServer(new BasicAuth(new NativeFileSystem(root.getRoot()), "user", "pass"));
        server.listen(ShareActivity.PORT);
        activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        list = activity.findViewById(R.id.file_list);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 10 ms and fails with "timed out" once 10 seconds pass without
        // it holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the work that background threads posted to the main thread, such as the
            // failure toast. Without it the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only attached child views are searched, and null comes back when no row shows that name.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name))
                return list.getChildAt(i);
        return null;
    }

    // waits until the path text and the rows on screen show these
    private void waitForListing(String path, String... names) throws InterruptedException {
        // The wait requires the exact row count as well as every name, so a stale or extra row
        // keeps it waiting.
        waitFor(() -> path.equals(ConnectActivity.pathText.getText().toString()) && list.getChildCount() == names.length
                && Arrays.stream(names).allMatch(name -> row(name) != null));
    }

    private void connect(String address) throws InterruptedException {
        activity.addressInput.setText(address);
        activity.findViewById(R.id.connect_button).performClick();
        // A successful connect must show the root, with the folder "a" and the file "root.txt".
        waitForListing("", "a", "root.txt");
    }

    @Test
    public void connectListsRootAndRefusedLoginShowsToast() throws Exception {
        // A wrong password must give a toast and leave the list empty. A correct login then fills
        // it.
        activity.addressInput.setText("127.0.0.1;user;wrong");
        activity.findViewById(R.id.connect_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection failed"));
        assertEquals(0, list.getChildCount());

        connect("127.0.0.1;user;pass");
        assertEquals("10", ((TextView) row("root.txt").findViewById(R.id.file_size)).getText().toString());
        ImageView fileIcon = row("root.txt").findViewById(R.id.icon);
        ImageView folderIcon = row("a").findViewById(R.id.icon);
        assertEquals(R.drawable.ic_baseline_insert_drive_file_24, shadowOf(fileIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_baseline_folder_24, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void opensNestedFoldersAndBackGoesToParent() throws Exception {
        connect("127.0.0.1;user;pass");
        row("a").performClick();
        waitForListing("a/", "b");
        row("b").performClick();
        waitForListing("a/b/", "deep.txt");
        activity.onBackPressed();
        waitForListing("a/", "b");
        activity.onBackPressed();
        waitForListing("", "a", "root.txt");
        // Back goes up one folder at a time, and only a press at the root finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsIntoDataBuddyFolderOnly() throws Exception {
        // Downloads are expected in a DataBuddy subfolder of the public Downloads directory, and
        // the toast names that folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        connect("127.0.0.1;user;pass");
        row("root.txt").performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Downloaded to " + downloads + "/DataBuddy/", ShadowToast.getTextOfLatestToast());
        assertArrayEquals("root bytes".getBytes(), Files.readAllBytes(new File(downloads, "DataBuddy/root.txt").toPath()));

        row("a").performClick();
        waitForListing("a/", "b");
        row("b").performClick();
        waitForListing("a/b/", "deep.txt");
        // An injected entry named "../deep.txt" sits next to the real one. After both are clicked,
        // DataBuddy/deep.txt must hold the real bytes and Downloads itself must have no deep.txt.
        FTPFile escaping = new FTPFile();
        escaping.setName("../deep.txt");
        // Index 0 is the real deep.txt entry from the a/b/ listing.
        activity.fileAdapter.setFiles(Arrays.asList(new BuddyFile(escaping), activity.fileAdapter.getFiles().get(0)));
        waitForListing("a/b/", "../deep.txt", "deep.txt");
        row("../deep.txt").performClick();
        row("deep.txt").performClick();
        // Three toasts means one from the first download plus one for each of the two clicks.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertArrayEquals("deep".getBytes(), Files.readAllBytes(new File(downloads, "DataBuddy/deep.txt").toPath()));
        assertFalse(new File(downloads, "deep.txt").exists());
    }
}
