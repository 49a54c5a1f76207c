/*
 * Runs an FTP server on port 2121 over a folder the user picks, and shows how to reach it. The
 * start button is a toggle. When the server is stopped, it opens the system folder picker, whose
 * result reaches onActivityResult and then createServer. createServer saves the credentials and
 * requests read, then write, storage permission one at a time; each grant re-enters createServer
 * through onRequestPermissionsResult until the server can be built and started. serverStatus and
 * the server field tell startServer whether to stop, and notifyServerStatus redraws the button and
 * info text from them. One rule, the checkbox checked and both fields non-empty, chooses
 * authentication for the server, the info text and the QR code.
 */
package com.welvirel.databuddy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.textfield.TextInputLayout;
import com.guichaguri.minimalftp.FTPServer;
import com.guichaguri.minimalftp.impl.NativeFileSystem;
import com.guichaguri.minimalftp.impl.NoOpAuthenticator;
import com.welvirel.databuddy.ftp.BasicAuth;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShareActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes keep the folder picker and the two permission requests apart; the permission
     * codes come back through onRequestPermissionsResult, which forwards them to onActivityResult.
     */
    private static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 9998;
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 9997;
    private static final int DIRECTORY_PICKER_REQUEST = 9999;
    /**
     * The port the FTP server listens on
     */
    static final int PORT = 2121;
    /**
     * Log tag for debugging purposes
     */
    public static final String TAG = "ShareActivity";
    TextInputLayout usernameInput;
    TextInputLayout passwordInput;
    Button startButton;
    EditText informationField;
    CheckBox usernamePasswordCheckbox;
    ImageButton generateQRButton;
    SharedPreferences sharedPreferences;
    /**
     * Refreshed from the inputs by generateQR and, when the checkbox is checked, by createServer;
     * otherwise they keep the values loaded from preferences in onCreate.
     */
    String username;
    String password;
    /**
     * Tree URI returned by the folder picker, kept so createServer can be re-entered after a
     * permission grant without picking again.
     */
    Uri fileUri;
    /**
     * True only after listen succeeded and until close succeeded; startServer uses it to choose
     * between picking a folder and stopping.
     */
    boolean serverStatus = false;
    private FTPServer server;
    private InterstitialAd mInterstitialAd;
    private CountDownTimer countDownTimer;
    AdView adView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);


        // find views
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        startButton = findViewById(R.id.start_button);
        adView = findViewById(R.id.adView);
        generateQRButton = findViewById(R.id.generate_qr_button);
        informationField = findViewById(R.id.informationField);
        usernamePasswordCheckbox = findViewById(R.id.usernamepassword_checkbox);
        // Set to true before the listener is attached, so restoring a saved false below changes
        // state and fires onCheckedChanged to disable the inputs; restoring true fires nothing and
        // the inputs stay enabled.
        usernamePasswordCheckbox.setChecked(true);
        // checkbox listener
        usernamePasswordCheckbox.setOnCheckedChangeListener(this);

        // shared preferences
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);

        usernamePasswordCheckbox.setChecked(sharedPreferences.getBoolean("auth", true));
        username = sharedPreferences.getString("username", "");
        password = sharedPreferences.getString("password", "");
        // set values
        usernameInput.getEditText().setText(username);
        passwordInput.getEditText().setText(password);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");


        // listeners
        startButton.setOnClickListener(view -> startServer());
        // Each tap builds a fresh bitmap from the current inputs and Wi-Fi address.
        generateQRButton.setOnClickListener(view -> showImageDialog(generateQR()));
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });


        // One request object loads both the banner and the interstitial.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        mInterstitialAd.loadAd(adRequest);

        // A duration of Long.MAX_VALUE with a 180000 ms (three minute) interval makes this a
        // repeating timer: each tick tries showAd, and onFinish restarts it. onDestroy cancels it.
        countDownTimer = new CountDownTimer(Long.MAX_VALUE,180000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showAd();
            }

            @Override
            public void onFinish() {
                start();
            }
        };
        countDownTimer.start();

    }

    /**
     * Shows the interstitial only once it has finished loading; otherwise the tick is just logged.
     */
    private void showAd() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d(TAG, "The interstitial wasn't loaded yet.");
        }
    }

    private Bitmap generateQR() {
        username = usernameInput.getEditText().getText().toString();
        password = passwordInput.getEditText().getText().toString();
        String ipAddress = getIPAddress();
        String qrMessage;
        if (usernamePasswordCheckbox.isChecked() && username.length() > 0 && password.length() > 0)
            qrMessage = ipAddress + ";" + username + ";" + password;
        else
            qrMessage = ipAddress;
        QRGEncoder qrgEncoder = new QRGEncoder(qrMessage, null, "TEXT_TYPE", 512);
        qrgEncoder.setColorBlack(getColor(R.color.black));
        qrgEncoder.setColorWhite(getColor(R.color.white));
        return qrgEncoder.getBitmap();
    }


    /**
     * Shows the bitmap full size in an untitled dialog with a transparent background; the dismiss
     * listener does nothing.
     */
    private void showImageDialog(Bitmap image) {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(image);
        dialog.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }


    /**
     * When the server is stopped, this only launches the folder picker and the server is built
     * later from onActivityResult. When it is running, this closes it and resets the UI; if close
     * throws, serverStatus stays true and the UI is left as it was.
     */
    private void startServer() {
        if (!serverStatus) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_a_folder)), DIRECTORY_PICKER_REQUEST);

        } else {
            try {
                server.close();
                serverStatus = false;
                notifyServerStatus();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the username and password fields rather than the inputs, so it shows the credentials
     * the server was built with.
     */
    private void notifyServerStatus() {
        if (serverStatus) {
            startButton.setText(getString(R.string.stop_server));
            startButton.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_baseline_stop_24), null, null, null);
            informationField.setText("IP: " + getIPAddress() + "\n");
            if (usernamePasswordCheckbox.isChecked() && username.length() > 0 && password.length() > 0) {
                informationField.append("Username: " + username + "\n");
                informationField.append("Password: " + password);
            } else {
                informationField.append("No Authentication");
            }


        } else {
            startButton.setText(getString(R.string.start_server));
            startButton.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_baseline_play_arrow_24), null, null, null);
            informationField.setText("");
        }
    }

    private String getIPAddress() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipAddress = wm.getConnectionInfo().getIpAddress();
        String ipString = null;
        try {
            ipString = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array()).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ipString;
    }


    /**
     * This and the write check return false below API 23 as well as when the permission is not
     * granted; createServer treats false as a reason to request it.
     */
    public boolean checkPermissionForReadExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public boolean checkPermissionForWriteExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Logs and rethrows any failure from the request; the answer arrives later in
     * onRequestPermissionsResult.
     */
    public void requestPermissionForReadExternalStorage() {
        try {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, READ_STORAGE_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void requestPermissionForWriteExternalStorage() {
        try {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reached from the picker result and again after each permission grant, so every pass redoes
     * the saving before it checks permissions. Read is checked before write; a missing one is
     * requested and this pass ends. The grant re-enters here with fileUri still set.
     */
    private void createServer() {
        if (usernamePasswordCheckbox.isChecked()) {
            try {
                username = usernameInput.getEditText().getText().toString();
                password = passwordInput.getEditText().getText().toString();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // Saves the credentials and checkbox before the permission checks, so they persist even
        // when this pass stops to ask for a permission; onCreate restores them.
        sharedPreferences.edit().putString("username", username)
                .putString("password", password)
                .putBoolean("auth", usernamePasswordCheckbox.isChecked())
                .apply();

        if (!checkPermissionForReadExternalStorage()) {
            requestPermissionForReadExternalStorage();
            return;
        }
        if (!checkPermissionForWriteExternalStorage()) {
            requestPermissionForWriteExternalStorage();
            return;
        }
        // The served root is a File built from the picked tree URI through FileUtil.
        File file = new File(FileUtil.getFullPathFromTreeUri(fileUri, getApplicationContext()));
        NativeFileSystem fileSystem = new NativeFileSystem(file);
        // Same rule as generateQR and notifyServerStatus; when it fails, the server uses
        // NoOpAuthenticator and the info text says No Authentication.
        if (usernamePasswordCheckbox.isChecked() && username.length() > 0 && password.length() > 0) {
            server = new FTPServer(new BasicAuth(fileSystem, username, password));
        } else {
            server = new FTPServer(new NoOpAuthenticator(fileSystem));
        }
        try {
            // If listen fails, the status stays false and the error is toasted; notifyServerStatus
            // runs either way, so the button matches the outcome.
            server.listen(PORT);
            serverStatus = true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        notifyServerStatus();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the picker result and, through onRequestPermissionsResult, the two permission
        // results, whose data is null and unused.
        if (requestCode == DIRECTORY_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                fileUri = data.getData();
                createServer();
            } else {
                Toast.makeText(this, getString(R.string.please_choose_a_valid_directory), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == READ_STORAGE_PERMISSION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                createServer();
            } else {
                Toast.makeText(this, getString(R.string.cannot_create_server_without_read), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == WRITE_STORAGE_PERMISSION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                createServer();
            } else {
                Toast.makeText(this, getString(R.string.cannot_create_server_without_write), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the ad timer and, if the server is running, closes it by reusing the stop branch
        // of startServer.
        countDownTimer.cancel();
        if (serverStatus)
            startServer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts, since each request asks for one permission; an empty array
        // is treated as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        onActivityResult(requestCode, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }


    /**
     * Disables both inputs when unchecked, so the credentials cannot be edited while
     * authentication is off.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (!isChecked) {
            usernameInput.setEnabled(false);
            passwordInput.setEnabled(false);
        } else {
            usernameInput.setEnabled(true);
            passwordInput.setEnabled(true);
        }
    }
}
