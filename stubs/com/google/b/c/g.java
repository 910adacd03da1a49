/*
 * Stand-in for Guava's Files, ProGuard-renamed: hands on to Guava's Files.copy.
 */
package com.google.b.c;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

public class g {
    public static void a(File from, File to) throws IOException {
        Files.copy(from, to);
    }
}
