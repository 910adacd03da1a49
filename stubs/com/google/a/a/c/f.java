/*
 * Stand-in for the Google HTTP client's file content (FileContent), ProGuard-renamed: the file
 * whose bytes a Drive request sends.
 */
package com.google.a.a.c;

import java.io.File;

public class f {
    public final String type;
    public final File file;

    public f(String type, File file) {
        this.type = type;
        this.file = file;
    }
}
