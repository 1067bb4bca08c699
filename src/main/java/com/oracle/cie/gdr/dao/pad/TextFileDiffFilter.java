/*
 * Bean holding the FileType list used by DefaultContentFilterer; the list is null until set, which
 * canFilter treats as no types.
 */
package com.oracle.cie.gdr.dao.pad;

import java.util.List;

/**
 * The file types whose patterns are removed from texts before they are compared.
 */
public class TextFileDiffFilter
{
    private List<FileType> _fileTypes;

    public List<FileType> getFileTypes() {
        return _fileTypes;
    }

    /**
     * Sets the whole list that getFileTypes returns.
     */
    public void setFileType(List<FileType> fileTypes) {
        _fileTypes = fileTypes;
    }
}
