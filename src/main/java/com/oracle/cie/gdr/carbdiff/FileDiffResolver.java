/*
 * Contract for deciding which patch-carb files a delta carb must hold. The setters configure data
 * files, filters, pre-filtered archives, reporting and manifest options, and they must be called
 * before diffFiles, whose result depends on them. As the tests show, diffFiles returns targets
 * keyed back by dest, each with a Strategy xml name in its action.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Tells which files of a patch carb a delta carb must hold.
 */
public interface FileDiffResolver
{
    /**
     * Compares the release and patch targets, both keyed by dest.
     *
     * @return the targets that the delta carb must hold, each with its action
     */
    Collection<FileTarget> diffFiles(Map<String, FileTarget> releaseFileTargets,
                                     Map<String, FileTarget> patchFileTargets)
        throws CarbDiffException;

    /**
     * Targets to remove, separate from the diffFiles result.
     */
    List<FileTarget> getFileTargetsToDelete();

    boolean hasFilesToDelete();

    void setPatchType(String type);

    void setReleaseDataFile(File releaseDataFile);

    void setPatchDataFile(File carbDataFile);

    void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter);

    /**
     * Keys are carb entry names (sources, e.g. "lib/x.jar"); the mapped files are compared in
     * place of the carb's own archives.
     */
    void setBaseFilteredArchives(Map<String, File> filteredArchives);

    void setPatchedFilteredArchives(Map<String, File> filteredArchives);

    void setDiffReport(DiffReport report);

    /**
     * Tests show inner classes such as a/B$C.class shipping with a/B.class when this is true.
     */
    void setIncludeParentClass(boolean includeParentClass);

    void setDiffManifest(boolean diffManifest);

    void setIncludeSignedJars(boolean includeSignedJar);

    /**
     * Names archives whose manifests count as changes; the tests use "x.jar" and "outer.jar!", the
     * latter for manifests in archives nested inside outer.jar.
     */
    void setIncludedManifest(List<String> includedManifest);
}
