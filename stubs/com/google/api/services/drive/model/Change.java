/*
 * Stand-in for the Google Drive v3 change: a file's id, its state now, and whether it was removed
 * for good.
 */
package com.google.api.services.drive.model;

public class Change {
    private final String fileId;
    private final File file;
    private final boolean removed;

    public Change(String fileId, File file, boolean removed) {
        this.fileId = fileId;
        this.file = file;
        this.removed = removed;
    }

    public String getFileId() {
        return fileId;
    }

    public File getFile() {
        return file;
    }

    /**
     * Never null here, unlike Drive's Boolean getter.
     */
    public boolean getRemoved() {
        return removed;
    }
}
