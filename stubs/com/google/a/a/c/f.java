/*
 * Stand-in for the Google HTTP client's file content (FileContent), ProGuard-renamed: the file
 * whose bytes a Drive request sends.
 */
package com.google.a.a.c;

import java.io.File;

public class f {
    public final File file;

    /** The type is not kept: the Drive stand-in stores the bytes alone. */
    public f(String type, File file) {
        this.file = file;
    }
}
