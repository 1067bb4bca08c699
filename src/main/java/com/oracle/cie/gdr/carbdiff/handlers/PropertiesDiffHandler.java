/*
 * Properties-file handler for JarDiff: it loads both sides into Properties and compares those, so
 * key order, comments and spacing do not count. When the maps differ and a report is set, the
 * report gets a diff of the raw files.
 */
package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.FileDiff;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Compares <code>.properties</code> files as sets of keys and values.
 */
public class PropertiesDiffHandler implements JarDiff.DiffHandler
{
    private DiffReport _report;

    public PropertiesDiffHandler(DiffReport report) {
        _report = report;
    }

    @Override
    public boolean isHandled(File jar, String entry) {
        // Case-sensitive: "A.PROPERTIES" is not handled.
        return entry.endsWith(".properties");
    }

    @Override
    public boolean diff(String entry, File base, File patch) throws Exception {
        // Properties.equals compares key-value maps, so "a=1\nb=2" equals "b=2\na=1", while "a=1"
        // versus "a=2" differs.
        boolean isDifferent = !load(base).equals(load(patch));
        if (isDifferent && _report != null) {
            // The report shows a line diff of the raw files, so reordered lines may show up even
            // though only a value change made the entries differ.
            _report.addDiff(entry, FileDiff.diff(base, patch, _report.getShowBinaryDiff()), null);
        }
        return isDifferent;
    }

    @Override
    public void setDiffReport(DiffReport report) {
        _report = report;
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(file)) {
            // Properties.load(InputStream) reads as ISO-8859-1 with escape handling.
            properties.load(input);
        }
        return properties;
    }
}
