/*
 * Copies the name, size and folder flag of an FTP listing entry into final fields, and keeps the
 * entry as well.
 */
package com.welvirel.databuddy.model;

import org.apache.commons.net.ftp.FTPFile;

public class BuddyFile {
    public final FTPFile file;
    public final String name;
    public final long size;
    public final boolean isDirectory;

    public BuddyFile(FTPFile file) {
        this.file = file;
        name = file.getName();
        size = file.getSize();
        isDirectory = file.isDirectory();
    }
}
