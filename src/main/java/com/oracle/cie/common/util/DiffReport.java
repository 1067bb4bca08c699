/*
 * Appends difference records to one text file, opening and closing it on each call. A record holds
 * the entry name, optionally the archive holding it, and the diff text, each followed by the
 * platform line separator. The report also carries the showBinaryDiff setting that callers pass on
 * to FileDiff.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * A text file to which the differences found by a comparison are appended.
 */
public class DiffReport
{
    private File    _reportFile;

    private boolean _showBinaryDiff;

    /**
     * @param reportFile The file the differences are appended to.
     * @param showBinaryDiff Whether binary files are shown as a diff of their hex dumps.
     */
    public DiffReport(File reportFile, boolean showBinaryDiff) {
        _reportFile     = reportFile;
        _showBinaryDiff = showBinaryDiff;
    }

    /**
     * Appends the entry's name, the archive holding it when not null, and the diff text.
     */
    public synchronized void addDiff(String entry, String diff, String archive) throws IOException {
        // For entry "a/b.xml" in archive "lib/x.jar", the first line is "Entry: a/b.xml in
        // lib/x.jar"; with a null archive it is just "Entry: a/b.xml".
        String text = "Entry: " + entry + (archive != null ? " in " + archive : "") +
                System.lineSeparator() + diff + System.lineSeparator();
        // CREATE with APPEND makes the first call create the file and later calls add to its end.
        // Being synchronized, two calls on the same report do not mix their text.
        Files.write(_reportFile.toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    public boolean getShowBinaryDiff() {
        return _showBinaryDiff;
    }
}
