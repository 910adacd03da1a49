/*
 * Stand-in for the Google Drive v3 file (File), ProGuard-renamed. The fields bear Drive's names;
 * the Drive stand-in fills in those that the service sets.
 */
package com.google.a.b.a.a;

import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class c {
    public String id;
    public String name;
    public String mimeType;
    public List<String> parents;
    public Boolean trashed;
    public DateTime modifiedTime;
    public String headRevisionId;
    public String md5Checksum;

    public c() {
    }

    public c(c file) {
        id = file.id;
        name = file.name;
        mimeType = file.mimeType;
        parents = file.parents == null ? null : new ArrayList<>(file.parents);
        trashed = file.trashed;
        modifiedTime = file.modifiedTime;
        headRevisionId = file.headRevisionId;
        md5Checksum = file.md5Checksum;
    }

    public String e() {
        return id;
    }

    public String h() {
        return name;
    }

    public String a() {
        return headRevisionId;
    }

    public String f() {
        return md5Checksum;
    }

    public DateTime g() {
        return modifiedTime;
    }

    public List<String> i() {
        return parents;
    }

    public Boolean j() {
        return trashed;
    }

    public c b(String name) {
        this.name = name;
        return this;
    }

    public c a(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public c a(DateTime modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public c a(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public c a(Boolean trashed) {
        this.trashed = trashed;
        return this;
    }
}
