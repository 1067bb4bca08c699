/*
 * Text handler for JarDiff that ignores configured patterns by file extension. addTypePattern
 * registers patterns, and isHandled and diff both take the extension as the text after the last
 * dot. Both sides are read, stripped of every pattern in order, and compared as strings;
 * differences go into the DiffReport when one is set.
 */
package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.FileDiff;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Compares texts after every match of their extension's patterns is removed.
 */
public class TextDiffHandler implements JarDiff.DiffHandler
{
    private DiffReport _report;

    /**
     * Keyed by extension without the dot; lists keep the order patterns were added.
     */
    private Map<String, List<Pattern>> _typePatterns = new HashMap<String, List<Pattern>>();

    public TextDiffHandler(DiffReport report) {
        _report = report;
    }

    /**
     * Adds a pattern that is ignored in files with the given extension.
     */
    public void addTypePattern(String extension, Pattern pattern) {
        // Repeated calls for one extension add to its list instead of replacing it.
        _typePatterns.computeIfAbsent(extension, key -> new ArrayList<Pattern>()).add(pattern);
    }

    @Override
    public boolean isHandled(File jar, String entry) {
        // With no dot, lastIndexOf gives -1, so the whole name is the key: "Makefile" is handled
        // only if "Makefile" was registered.
        return _typePatterns.containsKey(entry.substring(entry.lastIndexOf('.') + 1));
    }

    @Override
    public boolean diff(String entry, File base, File patch) throws Exception {
        List<Pattern> patterns = _typePatterns.get(entry.substring(entry.lastIndexOf('.') + 1));
        // The same pattern list is used for both sides; each pattern runs on the previous one's
        // output, so order can change what is removed.
        boolean isDifferent = !filter(base, patterns).equals(filter(patch, patterns));
        if (isDifferent && _report != null) {
            // Like the properties handler, the report shows the unfiltered file diff.
            _report.addDiff(entry, FileDiff.diff(base, patch, _report.getShowBinaryDiff()), null);
        }
        return isDifferent;
    }

    @Override
    public void setDiffReport(DiffReport report) {
        _report = report;
    }

    private static String filter(File file, List<Pattern> patterns) throws IOException {
        // ISO-8859-1 keeps each byte as one char, so any encoding compares byte-faithfully outside
        // the removed matches.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        for (Pattern pattern : patterns) {
            text = pattern.matcher(text).replaceAll("");
        }
        return text;
    }
}
