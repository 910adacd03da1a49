/*
 * Stand-in for the Google Drive v3 change list (ChangeList), ProGuard-renamed: one page of
 * changes; the last page carries the new start page token.
 */
package com.google.a.b.a.a;

import java.util.List;

public class b {
    private final List<a> changes;
    private final String newStartPageToken;
    private final String nextPageToken;

    public b(List<a> changes, String newStartPageToken, String nextPageToken) {
        this.changes = changes;
        this.newStartPageToken = newStartPageToken;
        this.nextPageToken = nextPageToken;
    }

    public List<a> a() {
        return changes;
    }

    public String e() {
        return newStartPageToken;
    }

    public String f() {
        return nextPageToken;
    }
}
