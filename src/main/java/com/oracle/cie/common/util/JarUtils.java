/*
 * Helpers that recognise archives by a case-sensitive file-name suffix, extract one jar entry to a
 * temporary file, and list a jar's file entries. Each reads through JarHelper; getJarEntries opens
 * and closes its own JarHelper, while the others use one the caller keeps open.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;

/**
 * Archive helpers.
 */
public class JarUtils
{
    /**
     * The match is case-sensitive, so "lib/A.JAR" is not treated as an archive.
     */
    private static final String[] ARCHIVE_EXTENSIONS = { ".jar", ".war", ".ear", ".zip", ".rar" };

    /**
     * @return true for an existing file named as an archive
     */
    public static boolean isArchive(File file) {
        return file.isFile() && isArchiveName(file.getName());
    }

    /**
     * @return true when the entry exists, is a file and is named as an archive
     */
    public static boolean isArchive(JarHelper jarHelper, String entry) {
        // A null name, a missing entry or a directory entry all give false.
        JarEntry jarEntry = entry == null ? null : jarHelper.getJarEntry(entry);
        return jarEntry != null && !jarEntry.isDirectory() && isArchiveName(entry);
    }

    /**
     * Extracts the entry into a new temporary file whose name ends with the entry's file name.
     */
    public static File extractIntoTempFile(JarHelper jarHelper, String entry) throws IOException {
        JarEntry jarEntry = jarHelper.getJarEntry(entry);
        if (jarEntry == null) {
            throw new FileNotFoundException(entry);
        }
        // Entry "lib/x/a.jar" gives a file such as "carbdiff123_a.jar" in the default temporary
        // folder, keeping the archive extension; a name without '/' is used whole.
        File tmpFile = File.createTempFile("carbdiff", "_" + entry.substring(entry.lastIndexOf('/') + 1));
        jarHelper.extract(jarEntry, tmpFile);
        return tmpFile;
    }

    /**
     * @return the names of the jar's file entries ending with the suffix, all of them when null
     */
    public static List<String> getJarEntries(File jar, String suffix) throws IOException {
        List<String> entries = new ArrayList<String>();
        JarHelper jarHelper = new JarHelper(jar);
        try {
            for (String entry : jarHelper.getEntries()) {
                // Directory entries are always skipped; a null suffix keeps every file entry.
                if (!jarHelper.getJarEntry(entry).isDirectory() && (suffix == null || entry.endsWith(suffix))) {
                    entries.add(entry);
                }
            }
        }
        finally {
            jarHelper.close();
        }
        return entries;
    }

    private static boolean isArchiveName(String name) {
        for (String extension : ARCHIVE_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
