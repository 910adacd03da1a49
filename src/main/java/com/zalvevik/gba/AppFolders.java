package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. They share one volume, so the sync adapter moves files
 * between them by renaming.
 */
public class AppFolders {

    public static File getSyncFolder() {
        return getFolder("sync");
    }

    public static File getBackupFolder() {
        return getFolder("backup");
    }

    public static File getDownloadFolder() {
        return getFolder("download");
    }

    private static File getFolder(String name) {
        File folder = new File(new File(Environment.getExternalStorageDirectory(), "gba"), name);
        // The result of mkdirs is ignored, so the folder is returned even when it could not be
        // made.
        folder.mkdirs();
        return folder;
    }
}
