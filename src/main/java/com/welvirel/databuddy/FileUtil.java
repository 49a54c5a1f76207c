package com.welvirel.databuddy;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

public class FileUtil {

    /**
     * The folder path of a tree URI from ACTION_OPEN_DOCUMENT_TREE, whose document id is "volume:relative/path".
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context context) {
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String volume = "primary".equals(parts[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + parts[0];
        return parts.length > 1 && !parts[1].isEmpty() ? volume + "/" + parts[1] : volume;
    }
}
