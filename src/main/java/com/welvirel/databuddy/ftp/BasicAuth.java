/*
 * Gives an FTP server one file system, and only to a login with exactly the stored username and
 * password.
 */
package com.welvirel.databuddy.ftp;

import com.guichaguri.minimalftp.FTPConnection;
import com.guichaguri.minimalftp.api.IFileSystem;
import com.guichaguri.minimalftp.api.IUserAuthenticator;
import com.guichaguri.minimalftp.impl.NativeFileSystem;

import java.net.InetAddress;

/**
 * Hands out the file system only to the given username and password.
 */
public class BasicAuth implements IUserAuthenticator {
    private final NativeFileSystem fileSystem;
    private final String username;
    private final String password;

    public BasicAuth(NativeFileSystem fileSystem, String username, String password) {
        this.fileSystem = fileSystem;
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean needsUsername(FTPConnection con) {
        // Both are always asked for, so even an anonymous login reaches authenticate and must
        // match the stored pair.
        return true;
    }

    @Override
    public boolean needsPassword(FTPConnection con, String username, InetAddress host) {
        return true;
    }

    @Override
    public IFileSystem authenticate(FTPConnection con, InetAddress host, String username, String password) throws AuthException {
        // The match is exact and case-sensitive, compared against the stored values.
        if (this.username.equals(username) && this.password.equals(password))
            return fileSystem;
        // Any mismatch throws, and the client's login is refused, which SingletonFTP.login turns
        // into "Login refused".
        throw new AuthException();
    }
}
