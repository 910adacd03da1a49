/*
 * Stand-in for the Google Drive v3 file. The fields bear Drive's names; the Drive stand-in fills
 * in those that the service sets.
 */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds Drive file metadata in public fields; the real class keeps them private.
 */
public class File {
    public String id;
    public String name;
    public String mimeType;
    public List<String> parents;
    public Boolean trashed;
    public DateTime modifiedTime;
    public String headRevisionId;
    public String md5Checksum;

    public File() {
    }

    /**
     * The real class has no such constructor; the copy gets its own parents list.
     */
    public File(File file) {
        id = file.id;
        name = file.name;
        mimeType = file.mimeType;
        parents = file.parents == null ? null : new ArrayList<>(file.parents);
        trashed = file.trashed;
        modifiedTime = file.modifiedTime;
        headRevisionId = file.headRevisionId;
        md5Checksum = file.md5Checksum;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHeadRevisionId() {
        return headRevisionId;
    }

    public String getMd5Checksum() {
        return md5Checksum;
    }

    public DateTime getModifiedTime() {
        return modifiedTime;
    }

    public List<String> getParents() {
        return parents;
    }

    public Boolean getTrashed() {
        return trashed;
    }

    public File setName(String name) {
        this.name = name;
        return this;
    }

    public File setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public File setModifiedTime(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public File setParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public File setTrashed(Boolean trashed) {
        this.trashed = trashed;
        return this;
    }
}
