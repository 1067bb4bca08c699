/*
 * Tells whether two files hold identical bytes, using Files.mismatch, which returns -1 only when
 * contents and lengths match.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils
{
    /**
     * @return true when both files hold the same bytes
     */
    public static boolean areFilesEqual(File first, File second) throws IOException {
        return Files.mismatch(first.toPath(), second.toPath()) == -1L;
    }
}
