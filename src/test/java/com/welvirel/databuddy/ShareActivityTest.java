/*
 * Robolectric tests for ShareActivity, which serves a chosen folder over FTP. setUp writes
 * shared/hello.txt under external storage and builds the activity. start taps Start and answers
 * the folder picker and each permission prompt, and connect opens a plain commons-net client on
 * the port. A server is running while serverStatus is true, so closeServer taps the button once
 * more to stop it and free the port for the next test.
 */
package com.welvirel.databuddy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private ActivityController<ShareActivity> controller;
    private ShareActivity activity;

    @Before
    public void setUp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "shared");
        folder.mkdirs();
        Files.write(new File(folder, "hello.txt").toPath(), "hello".getBytes());
        controller = Robolectric.buildActivity(ShareActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closeServer() {
        // Tapping the button while serverStatus is true stops the server.
        if (activity.serverStatus)
            activity.startButton.performClick();
    }

    private void type(String username, String password) {
        activity.usernameInput.getEditText().setText(username);
        activity.passwordInput.getEditText().setText(password);
    }

    // taps Start, answers the folder picker, then each permission prompt in turn
    private void start(int pickerResult, boolean... grants) {
        activity.startButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // Start launches a chooser, so the folder-tree intent is read from the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // "primary:shared" maps through FileUtil to external storage plus "/shared", the folder
        // setUp fills.
        Intent picked = new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:shared"));
        shadow.receiveResult(chooser, pickerResult, picked);
        for (boolean grant : grants) {
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (grant)
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // The results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED. A granted
            // permission is also added to the application, so it stays granted in later calls
            // within the same test.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant ? 0 : -1});
        }
    }

    private static FTPClient connect() throws IOException {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", ShareActivity.PORT);
        // In passive mode the client opens the data connections to the server.
        client.enterLocalPassiveMode();
        return client;
    }

    private int buttonIcon() {
        // Index 0 of the compound drawables is the icon on the button's left.
        return shadowOf(activity.startButton.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /**
     * Taps Generate QR, takes the bitmap from the image view that is the first child of the
     * dialog's content, and decodes it with ZXing.
     */
    private String decodeQR() throws Exception {
        activity.generateQRButton.performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        Bitmap qr = ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
        int size = qr.getWidth();
        // The pixel buffer assumes a square bitmap. The QR encoder builds one from a single
        // dimension.
        int[] pixels = new int[size * size];
        qr.getPixels(pixels, 0, size, 0, 0, size, size);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)))).getText();
    }

    @Test
    public void opensWithDefaultsAndAuthCheckboxTogglesFields() {
        assertEquals("", activity.usernameInput.getEditText().getText().toString());
        assertTrue(activity.usernamePasswordCheckbox.isChecked());
        assertEquals("Start server", activity.startButton.getText().toString());
        assertTrue(activity.adView.isShown());
        activity.usernamePasswordCheckbox.performClick();
        assertFalse(activity.usernameInput.isEnabled() || activity.passwordInput.isEnabled());
        activity.usernamePasswordCheckbox.performClick();
        assertTrue(activity.usernameInput.isEnabled() && activity.passwordInput.isEnabled());
    }

    @Test
    public void startServesFolderWithLoginThenStopCloses() throws Exception {
        type("user", "pass");
        start(Activity.RESULT_OK, true, true);
        assertEquals("Stop server", activity.startButton.getText().toString());
        assertEquals(R.drawable.ic_baseline_stop_24, buttonIcon());
        assertEquals("IP: 0.0.0.0\nUsername: user\nPassword: pass", activity.informationField.getText().toString());
        // A wrong password on one connection is refused, and a fresh connection then logs in with
        // the right one.
        assertFalse(connect().login("user", "wrong"));
        FTPClient client = connect();
        assertTrue(client.login("user", "pass"));
        assertArrayEquals(new String[]{"hello.txt"}, client.listNames());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("hello.txt", bytes));
        assertEquals("hello", bytes.toString());
        // A newly built activity shows "pass", so the password outlives the activity instance.
        assertEquals("pass", Robolectric.buildActivity(ShareActivity.class).setup().get().passwordInput.getEditText().getText().toString());

        activity.startButton.performClick();
        assertEquals("Start server", activity.startButton.getText().toString());
        assertEquals(R.drawable.ic_baseline_play_arrow_24, buttonIcon());
        assertEquals("", activity.informationField.getText().toString());
        // Once stopped, nothing listens on the port, so connecting throws.
        assertThrows(IOException.class, ShareActivityTest::connect);
    }

    @Test
    public void withoutAuthServesAnonymouslyAndQrHoldsIpAlone() throws Exception {
        type("user", "pass");
        // With authentication the QR holds "ip;username;password", and without it only the ip.
        // These are the two forms ConnectActivity.connect parses.
        assertEquals("0.0.0.0;user;pass", decodeQR());
        activity.usernamePasswordCheckbox.performClick();
        assertEquals("0.0.0.0", decodeQR());
        start(Activity.RESULT_OK, true, true);
        assertEquals("IP: 0.0.0.0\nNo Authentication", activity.informationField.getText().toString());
        // With the checkbox off, an anonymous login with an empty password is accepted.
        assertTrue(connect().login("anonymous", ""));
        // Destroying the activity must also stop the server.
        controller.destroy();
        assertThrows(IOException.class, ShareActivityTest::connect);
    }

    @Test
    public void cancelledPickerOrDeniedPermissionStartsNoServer() {
        // Each step must leave serverStatus false: a cancelled picker, then denied read
        // permission, then read granted but write denied.
        start(Activity.RESULT_CANCELED);
        assertEquals("Please choose a valid directory", ShadowToast.getTextOfLatestToast());
        start(Activity.RESULT_OK, false);
        assertEquals("Cannot create server without read permission", ShadowToast.getTextOfLatestToast());
        start(Activity.RESULT_OK, true, false);
        assertEquals("Cannot create server without write permission", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.serverStatus);
    }

    @Test
    public void interstitialIsTriedEveryThreeMinutes() {
        // Counting the existing log lines first means only lines logged during the idle period are
        // checked.
        int tries = ShadowLog.getLogsForTag(ShareActivity.TAG).size();
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        // The interstitial in use never reports itself loaded, so each three-minute tick logs this
        // line once.
        assertEquals("The interstitial wasn't loaded yet.", ShadowLog.getLogsForTag(ShareActivity.TAG).get(tries).msg);
        assertEquals(tries + 1, ShadowLog.getLogsForTag(ShareActivity.TAG).size());
        controller.destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        // No new line after destroy means destroying the activity cancels the timer.
        assertEquals(tries + 1, ShadowLog.getLogsForTag(ShareActivity.TAG).size());
    }
}
