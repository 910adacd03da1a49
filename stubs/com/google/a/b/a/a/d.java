/*
 * Stand-in for the Google Drive v3 file list (FileList), ProGuard-renamed: one page of files.
 */
package com.google.a.b.a.a;

import java.util.List;

public class d {
    private final List<c> files;
    private final String nextPageToken;

    public d(List<c> files, String nextPageToken) {
        this.files = files;
        this.nextPageToken = nextPageToken;
    }

    public List<c> a() {
        return files;
    }

    public String e() {
        return nextPageToken;
    }
}
