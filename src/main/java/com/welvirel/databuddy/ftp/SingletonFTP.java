/*
 * Holds one static FTPClient that login, getList and downloadFile share. Every method is
 * synchronized on the class, so calls from different threads never interleave commands on the one
 * connection. login must succeed before listing or downloading. Paths given to the other methods
 * are relative to the server root, and each one gets a leading "/".
 */
package com.welvirel.databuddy.ftp;

import com.welvirel.databuddy.model.BuddyFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one FTP client; paths are taken from the server's root ("" is the root).
 */
public class SingletonFTP {
    private static final FTPClient client = new FTPClient();

    public static synchronized void login(String host, int port, String username, String password) throws IOException {
        // Calling login again drops any earlier session before opening the new one.
        if (client.isConnected())
            client.disconnect();
        client.connect(host, port);
        // A refused login disconnects first, so a later isConnected check sees no half-open
        // session.
        if (!client.login(username, password)) {
            client.disconnect();
            throw new IOException("Login refused");
        }
        // Passive mode makes the client open the data connections. Binary type keeps file bytes
        // unchanged instead of translating line endings.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public static synchronized List<BuddyFile> getList(String path) throws IOException {
        List<BuddyFile> files = new ArrayList<>();
        // A relative path gets a leading "/": "" lists "/" and "a/b/" lists "/a/b/".
        for (FTPFile file : client.listFiles("/" + path))
            files.add(new BuddyFile(file));
        return files;
    }

    public static synchronized void downloadFile(String from, String to, String name) throws IOException {
        File target = new File(to, name);
        target.getParentFile().mkdirs();
        boolean done;
        // The stream is closed before done is checked, so a failed file can be deleted.
        try (OutputStream out = new FileOutputStream(target)) {
            done = client.retrieveFile("/" + from, out);
        }
        if (!done) {
            // On failure the incomplete target is deleted and the server's reply becomes the
            // exception message.
            target.delete();
            throw new IOException(client.getReplyString());
        }
    }
}
