/*
 * Wraps one jar file, opened either for reading through JarFile or for writing a new jar through
 * JarOutputStream. Reading methods need the read mode and append needs the write mode, since each
 * mode leaves the other field null. close releases whichever is open and clears both fields, so
 * the helper cannot be used after it. Extraction writes entries to disk and records the files
 * written by the folder-wide extract.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

/**
 * An open jar: read (mode 0) with signature checks off, or written anew (mode 1).
 */
public class JarHelper
{
    private static Logger _log = Logger.getLogger(JarHelper.class.getName());

    private JarFile         _jar;

    private JarOutputStream _output;

    /**
     * Filled only by extract(File) and never cleared, so repeated calls add to the same list.
     */
    private List<File>      _extractedFiles = new ArrayList<File>();

    public JarHelper(String path) throws IOException {
        this(new File(path));
    }

    public JarHelper(File file) throws IOException {
        this(file, 0);
    }

    /**
     * @param file The jar.
     * @param mode 0 opens the jar for reading, 1 writes a new jar.
     */
    public JarHelper(File file, int mode) throws IOException {
        // Any mode other than 1 opens for reading.
        if (mode == 1) {
            // FileOutputStream truncates an existing file, so the jar is always written from
            // scratch.
            _output = new JarOutputStream(new FileOutputStream(file));
        }
        else {
            // Passing false turns off signature verification, so signed jars open and read without
            // certificate checks.
            _jar = new JarFile(file, false);
        }
    }

    /**
     * @return the open jar, null once closed
     */
    public JarFile getJar() {
        return _jar;
    }

    /**
     * @return the names of all entries
     */
    public List<String> getEntries() {
        List<String> entries = new ArrayList<String>();
        for (JarEntry entry : Collections.list(_jar.entries())) {
            entries.add(entry.getName());
        }
        return entries;
    }

    /**
     * @return the named entry, null when absent
     */
    public JarEntry getJarEntry(String name) {
        return _jar.getJarEntry(name);
    }

    public InputStream getInputStream(String name) throws IOException {
        JarEntry entry = getJarEntry(name);
        if (entry == null) {
            // A missing entry is reported as FileNotFoundException carrying both names, rather
            // than as a null stream.
            throw new FileNotFoundException(name + " not found in " + _jar.getName());
        }
        return _jar.getInputStream(entry);
    }

    /**
     * Writes the entry to the given file, creating its folders. A directory entry gives a folder.
     */
    public void extract(JarEntry entry, File to) throws IOException {
        if (entry.isDirectory()) {
            to.mkdirs();
            return;
        }
        to.getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream input = _jar.getInputStream(entry)) {
            // REPLACE_EXISTING is needed because JarUtils.extractIntoTempFile passes a file that
            // createTempFile has already created.
            Files.copy(input, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes every file entry under the given folder; getExtractedFiles lists them.
     */
    public void extract(File dir) throws IOException {
        for (JarEntry entry : Collections.list(_jar.entries())) {
            if (!entry.isDirectory()) {
                // The entry name is used as a path relative to dir, so "a/b.txt" lands in
                // dir/a/b.txt.
                File to = new File(dir, entry.getName());
                extract(entry, to);
                _extractedFiles.add(to);
            }
        }
    }

    public List<File> getExtractedFiles() {
        return _extractedFiles;
    }

    /**
     * Adds the file as the named entry of a jar opened for writing.
     */
    public void append(String name, File file) throws IOException {
        // JarOutputStream rejects a name already written to this jar with a ZipException.
        _output.putNextEntry(new JarEntry(name));
        Files.copy(file.toPath(), _output);
        _output.closeEntry();
    }

    public void close() {
        try {
            // Errors are logged, not thrown, and both fields are cleared regardless, so a second
            // close does nothing.
            if (_jar != null) {
                _jar.close();
            }
            if (_output != null) {
                _output.close();
            }
        }
        catch (IOException e) {
            _log.warning("Failed to close jar. " + e);
        }
        _jar    = null;
        _output = null;
    }
}
