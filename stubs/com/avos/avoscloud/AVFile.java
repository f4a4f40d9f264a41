// Stand-in for LeanCloud's AVFile: saving a local file stores a copy in the app's files directory
// (files/avfiles) and its URL is the copy's file:// URL, which Glide and the app can load. A file made
// with a URL (e.g. of a local test server) keeps that URL. Rows keep a copy of the file's id, name and URL.
package com.avos.avoscloud;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class AVFile {
    String name;
    String url;
    String objectId;
    /** The file to copy on save; null once saved or for a URL file. */
    String localPath;

    /** A file that already has a URL. */
    public AVFile(String name, String url, Map<String, Object> metaData) {
        this.name = name;
        this.url = url;
    }

    AVFile(AVFile other) {
        name = other.name;
        url = other.url;
        objectId = other.objectId;
        localPath = other.localPath;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absolutePath) throws FileNotFoundException {
        if (absolutePath == null || !new File(absolutePath).isFile()) {
            throw new FileNotFoundException(absolutePath);
        }
        AVFile f = new AVFile(name, null, null);
        f.localPath = absolutePath;
        return f;
    }

    /** Null until saved, for a local file. */
    public String getUrl() {
        return url;
    }

    public String getObjectId() {
        return objectId;
    }

    public void saveInBackground(SaveCallback callback) {
        AVException error = null;
        try {
            saveNow();
        } catch (AVException e) {
            error = e;
        }
        AVCallback.post(callback, null, error);
    }

    void saveNow() throws AVException {
        if (objectId != null) {
            return;
        }
        String id = Store.newId();
        if (url == null) {
            if (Store.context == null || localPath == null) {
                throw new AVException(AVException.OTHER_CAUSE, "Nothing to upload.");
            }
            File dir = new File(Store.context.getFilesDir(), "avfiles");
            File copy = new File(dir, id + "_" + new File(name == null ? localPath : name).getName());
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                try (InputStream in = new FileInputStream(localPath); OutputStream out = new FileOutputStream(copy)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                throw new AVException(AVException.OTHER_CAUSE, "Upload failed: " + e.getMessage());
            }
            url = Uri.fromFile(copy).toString();
            localPath = null;
        }
        objectId = id;
    }
}
