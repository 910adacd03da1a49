/*
 * Stand-in for the Google Drive v3 change (Change), ProGuard-renamed: a file's id, its state now,
 * and whether it was removed for good.
 */
package com.google.a.b.a.a;

public class a {
    private final String fileId;
    private final c file;
    private final boolean removed;

    public a(String fileId, c file, boolean removed) {
        this.fileId = fileId;
        this.file = file;
        this.removed = removed;
    }

    public String e() {
        return fileId;
    }

    public c a() {
        return file;
    }

    public boolean f() {
        return removed;
    }
}
