/*
 * Copies a file with java.nio, creating the destination's missing parent folders first and
 * replacing any existing file at the destination.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copy helpers.
 */
public class FileCopy
{
    /**
     * Copies a file, creating the destination's folder and replacing an existing destination.
     */
    public static void copy(File from, File to) throws IOException {
        // The absolute form gives a relative name such as "out.jar" a parent (the working folder),
        // so getParentFile is non-null there.
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
