/*
 * Stand-in for the Google Drive v3 change list: one page of changes; the last page carries the new
 * start page token.
 */
package com.google.api.services.drive.model;

import java.util.List;

public class ChangeList {
    private final List<Change> changes;
    private final String newStartPageToken;
    private final String nextPageToken;

    public ChangeList(List<Change> changes, String newStartPageToken, String nextPageToken) {
        this.changes = changes;
        this.newStartPageToken = newStartPageToken;
        this.nextPageToken = nextPageToken;
    }

    public List<Change> getChanges() {
        return changes;
    }

    public String getNewStartPageToken() {
        return newStartPageToken;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
