/*
 * Stand-in for the Google Drive v3 file list: one page of files.
 */
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> files;
    private final String nextPageToken;

    public FileList(List<File> files, String nextPageToken) {
        this.files = files;
        this.nextPageToken = nextPageToken;
    }

    public List<File> getFiles() {
        return files;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
