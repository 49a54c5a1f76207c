/*
 * Logs in to an FTP server from a typed address and lets the user browse its files. The Connect
 * button hands the trimmed input to connect. connect logs in through SingletonFTP on a background
 * thread and gives the root listing to the FileAdapter, or shows a toast if that fails. Back moves
 * the adapter to the parent folder until its path is empty, then leaves the activity.
 */
package com.welvirel.databuddy;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvirel.databuddy.adapter.FileAdapter;
import com.welvirel.databuddy.ftp.SingletonFTP;

import java.io.IOException;

public class ConnectActivity extends AppCompatActivity {
    public static TextView pathText;
    EditText addressInput;
    FileAdapter fileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        pathText = findViewById(R.id.path_text);
        addressInput = findViewById(R.id.address_input);
        RecyclerView fileList = findViewById(R.id.file_list);
        fileList.setLayoutManager(new LinearLayoutManager(this));
        fileAdapter = new FileAdapter(this);
        fileList.setAdapter(fileAdapter);
        findViewById(R.id.connect_button).setOnClickListener(view -> connect(addressInput.getText().toString().trim()));
    }

    /**
     * Logs in with what the Share screen's QR code holds: "ip" or "ip;username;password"
     */
    private void connect(String address) {
        String[] parts = address.split(";", 3);
        boolean auth = parts.length == 3;
        // Login and listing run off the main thread because Android refuses network calls there.
        new Thread(() -> {
            try {
                SingletonFTP.login(parts[0], ShareActivity.PORT, auth ? parts[1] : "anonymous", auth ? parts[2] : "");
                fileAdapter.setFiles(SingletonFTP.getList(""));
            } catch (IOException e) {
                // The message is the string resource followed by the exception text, for example
                // "Login refused" from SingletonFTP.
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.connection_failed) + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        if (fileAdapter.getCurrentPath().isEmpty())
            super.onBackPressed();
        else
            fileAdapter.goToParent();
    }
}
