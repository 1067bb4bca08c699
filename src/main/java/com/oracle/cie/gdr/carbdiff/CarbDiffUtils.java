/*
 * Static helpers for carb entries: a lookup that goes through JarHelper, and a byte-for-byte
 * comparison of two streams.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.JarHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.jar.JarEntry;

/**
 * Carb entry helpers.
 */
public class CarbDiffUtils
{
    /**
     * @return the named entry of the carb, null when absent
     */
    public static JarEntry getJarEntry(JarHelper jarHelper, String name) {
        // Passes straight to the JarHelper, which must still be open.
        return jarHelper.getJarEntry(name);
    }

    /**
     * Reads both streams to the end and closes them.
     *
     * @return true when their bytes differ
     */
    public static boolean hasDifferentBytes(InputStream first, InputStream second) throws IOException {
        // Try-with-resources on the two parameters closes both, second then first, even when a
        // read throws.
        try (first; second) {
            // Both streams are read fully into memory, so large entries cost their whole size
            // twice; a length difference alone makes the arrays unequal.
            return !Arrays.equals(first.readAllBytes(), second.readAllBytes());
        }
    }
}
