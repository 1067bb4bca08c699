/*
 * Writes a filtered copy of a file before comparison. canFilter picks an entry by its extension,
 * and filterPattern removes the regex matches of every matching FileType into a temporary file.
 * The filter can be swapped through its setter, and canFilter should be checked before
 * filterPattern, since only canFilter tolerates a missing filter or type list.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.dao.pad.FileType;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Removes the patterns of a <code>TextFileDiffFilter</code> from texts, by file extension.
 */
public class DefaultContentFilterer
{
    private TextFileDiffFilter _textFileDiffFilter;

    public DefaultContentFilterer(TextFileDiffFilter textFileDiffFilter) {
        _textFileDiffFilter = textFileDiffFilter;
    }

    /**
     * @return true when a file type of the filter has the entry's extension
     */
    public boolean canFilter(String entry) {
        // A null filter or a null type list means nothing can be filtered, so false.
        if (_textFileDiffFilter != null && _textFileDiffFilter.getFileTypes() != null) {
            for (FileType fileType : _textFileDiffFilter.getFileTypes()) {
                // The dot is added here, so extension "txt" matches "a.txt" but not "atxt".
                if (entry.endsWith("." + fileType.getExtension())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives a new temporary file holding the text of the file with every match of the regexes
     * of the entry's extension removed.
     */
    public File filterPattern(File file, String entry) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so bytes outside the regex matches
        // survive unchanged whatever encoding the file really uses.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // No null check here, unlike canFilter: a null filter or type list throws
        // NullPointerException.
        for (FileType fileType : _textFileDiffFilter.getFileTypes()) {
            if (entry.endsWith("." + fileType.getExtension())) {
                // Every matching type applies in list order, so with two "txt" types the second
                // regex runs on text the first has already cut.
                text = Pattern.compile(fileType.getRegex()).matcher(text).replaceAll("");
            }
        }
        // The original file name is kept in the suffix, e.g. "filtered123_a.txt". The file is
        // removed only at JVM exit, so each call leaves one more until then.
        File filtered = File.createTempFile("filtered", "_" + file.getName());
        filtered.deleteOnExit();
        Files.write(filtered.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return filtered;
    }

    public TextFileDiffFilter getTextFileDiffFilter() {
        return _textFileDiffFilter;
    }

    public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter) {
        _textFileDiffFilter = textFileDiffFilter;
    }
}
