/*
 * Bean pairing a file extension (without the dot) with a regex whose matches are cut from texts of
 * that extension before comparison.
 */
package com.oracle.cie.gdr.dao.pad;

/**
 * A file extension with a regular expression whose matches a text comparison ignores.
 */
public class FileType
{
    private String _extension;

    /**
     * Kept as a string and compiled each time it is used.
     */
    private String _regex;

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String extension) {
        _extension = extension;
    }

    public String getRegex() {
        return _regex;
    }

    public void setRegex(String regex) {
        _regex = regex;
    }
}
