/*
 * Compares a base archive with patch archives and records, per patch jar, the set of changed entry
 * names. Nested archives are compared recursively by a child JarDiff that inherits these settings.
 * The setters shape that comparison, so they are called before diff(File[]). createDeltaJar reads
 * the recorded sets and nested comparisons afterwards and writes sparse jars. Changed entries are
 * judged first by the first DiffHandler that claims them, then as nested archives, then by bytes.
 * An optional content filter may be applied first, and differences go to the optional report.
 */
package com.oracle.cie.common.util;

import com.oracle.cie.gdr.carbdiff.DefaultContentFilterer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Compares a base archive with patch archives entry by entry, nested archives included, and
 * writes sparse delta jars holding only the changed entries.
 */
public class JarDiff
{
    /**
     * Compares the two copies of an entry by content.
     */
    public interface DiffHandler
    {
        /**
         * @return true when this handler compares the entry
         */
        boolean isHandled(File jar, String entry);

        /**
         * @return true when the copies differ
         * @throws Exception when a copy cannot be read as this handler expects
         */
        boolean diff(String entry, File base, File patch) throws Exception;

        void setDiffReport(DiffReport report);
    }

    private static Logger _log = Logger.getLogger(JarDiff.class.getName());

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    /**
     * Matches a signature file directly under META-INF, such as "META-INF/CERT.SF", but not
     * "META-INF/x/CERT.SF".
     */
    private static final Pattern SIGNATURE = Pattern.compile("META-INF/[^/]+\\.SF");

    private File                   _baseJar;

    private List<DiffHandler>      _diffHandlers;

    private DefaultContentFilterer _fileContentFilterer;

    private DiffReport             _report;

    private boolean                _includeParentClass;

    private boolean                _replacementFlag;

    private boolean                _includeManifest;

    private boolean                _diffManifest;

    private boolean                _includeSignedJars;

    private List<String>           _includedManifest;

    /**
     * The name of this archive inside its parent archive, null at the top level; it is passed to
     * the report as the archive of each difference.
     */
    private String                 _rootJarEntry;

    /**
     * Set by diff(File[]); a nested comparison always holds exactly one patch, its extracted
     * temporary copy, which callers read as element 0.
     */
    private File[]                 _patchJars;

    /**
     * The flags below accumulate over all patch jars: once set true they are not reset.
     */
    private boolean                _entriesDiff;

    private boolean                _completeReplacement;

    private boolean                _signedJar;

    private boolean                _includeAllSignedJars;

    /**
     * Keyed by _rootJarEntry, which is null for the top-level comparison.
     */
    private Map<String, Map<String, File>> _signedJars = new HashMap<String, Map<String, File>>();

    // The changed entries of each patch jar, and the comparisons of its nested archives.
    private Map<File, Set<String>> _changedEntries = new LinkedHashMap<File, Set<String>>();

    private Map<File, Map<String, JarDiff>> _nestedDiffs = new HashMap<File, Map<String, JarDiff>>();

    /**
     * @param baseJar The archive the patch archives are compared with.
     * @param diffHandlers The handlers that compare entries by content.
     * @param fileContentFilterer Removes ignored patterns before comparing, may be null.
     * @param report The report differences are added to, may be null.
     */
    public JarDiff(File baseJar, List<DiffHandler> diffHandlers,
                   DefaultContentFilterer fileContentFilterer, DiffReport report) {
        _baseJar             = baseJar;
        _diffHandlers        = diffHandlers;
        _fileContentFilterer = fileContentFilterer;
        _report              = report;
    }

    /**
     * Compares every file entry of each patch jar with the base jar.
     */
    public void diff(File[] patchJars) throws IOException {
        // Kept so that a parent comparison can later reach the patch copy of this nested
        // comparison.
        _patchJars = patchJars;
        JarHelper baseHelper = new JarHelper(_baseJar);
        try {
            for (File patchJar : patchJars) {
                JarHelper patchHelper = new JarHelper(patchJar);
                try {
                    diff(baseHelper, patchJar, patchHelper);
                }
                finally {
                    patchHelper.close();
                }
            }
        }
        finally {
            // Each patch jar is closed after its own comparison, and the base jar only after all
            // patch jars are done.
            baseHelper.close();
        }
    }

    private void diff(JarHelper baseHelper, File patchJar, JarHelper patchHelper) throws IOException {
        Set<String> changedEntries = new LinkedHashSet<String>();
        Map<String, JarDiff> nestedDiffs = new HashMap<String, JarDiff>();
        List<String> patchEntries = patchHelper.getEntries();
        for (String entry : patchEntries) {
            // Any signature file marks the jar as signed, whether or not the entry itself is
            // compared.
            if (SIGNATURE.matcher(entry).matches()) {
                _signedJar = true;
            }
            // isChanged runs only for compared entries, so directories and an excluded manifest
            // are never extracted.
            if (isCompared(patchHelper, entry) && isChanged(baseHelper, patchJar, patchHelper, entry, nestedDiffs)) {
                changedEntries.add(entry);
            }
        }
        // A sparse jar cannot remove an entry that the patch lost.
        for (String entry : baseHelper.getEntries()) {
            // Entries found only in the base do not appear in changedEntries; they only set the
            // complete replacement flag.
            if (isCompared(baseHelper, entry) && patchHelper.getJarEntry(entry) == null) {
                _completeReplacement = true;
            }
        }
        if (_includeParentClass) {
            addParentClasses(changedEntries, patchEntries);
        }
        // For example, with no changed entries but a lost entry and the replacement flag set, the
        // jar still counts as changed.
        _entriesDiff = _entriesDiff || !changedEntries.isEmpty() || (_replacementFlag && _completeReplacement);
        if (_includeSignedJars) {
            // The other signed archives ship when a signed archive changed.
            Map<String, File> otherSignedJars = new HashMap<String, File>();
            for (Map.Entry<String, JarDiff> nestedDiff : nestedDiffs.entrySet()) {
                // Nested comparisons are not given the include-signed-jars flag, so they always
                // leave their own _signedJars empty.
                if (nestedDiff.getValue().isSignedJar()) {
                    if (changedEntries.contains(nestedDiff.getKey())) {
                        _includeAllSignedJars = true;
                    }
                    else {
                        // The nested comparison's element 0 is the extracted patch copy, so the
                        // map points at temporary files.
                        otherSignedJars.put(nestedDiff.getKey(), nestedDiff.getValue()._patchJars[0]);
                    }
                }
            }
            // Unchanged signed archives are recorded only once some signed archive changed and at
            // least one other exists.
            if (_includeAllSignedJars && !otherSignedJars.isEmpty()) {
                _signedJars.put(_rootJarEntry, otherSignedJars);
            }
        }
        // Passing the same patch jar twice replaces its earlier results.
        _changedEntries.put(patchJar, changedEntries);
        _nestedDiffs.put(patchJar, nestedDiffs);
    }

    /**
     * Directories are not compared, nor is the manifest unless it is included or diffed.
     */
    private boolean isCompared(JarHelper jarHelper, String entry) {
        // The entry comes from the jar's own listing, so getJarEntry finds it here.
        return !jarHelper.getJarEntry(entry).isDirectory() &&
                (!MANIFEST.equals(entry) || _includeManifest || _diffManifest);
    }

    private boolean isChanged(JarHelper baseHelper, File patchJar, JarHelper patchHelper, String entry,
                              Map<String, JarDiff> nestedDiffs) throws IOException {
        // An entry new in the patch is always changed, and no content comparison is made.
        if (baseHelper.getJarEntry(entry) == null) {
            if (_report != null) {
                _report.addDiff(entry, "Entry " + entry + " was not found at base archive.", _rootJarEntry);
            }
            return true;
        }
        File baseCopy  = JarUtils.extractIntoTempFile(baseHelper, entry);
        File patchCopy = JarUtils.extractIntoTempFile(patchHelper, entry);
        // The copies live until the JVM exits, because a nested comparison keeps the patch copy as
        // its patch jar and createDeltaJar reads it later.
        baseCopy.deleteOnExit();
        patchCopy.deleteOnExit();
        File base  = baseCopy;
        File patch = patchCopy;
        // Handlers and the byte comparison receive the filtered files, but nested archives and the
        // report diff use the unfiltered copies.
        if (_fileContentFilterer != null && _fileContentFilterer.canFilter(entry)) {
            base  = _fileContentFilterer.filterPattern(baseCopy, entry);
            patch = _fileContentFilterer.filterPattern(patchCopy, entry);
        }
        for (DiffHandler diffHandler : _diffHandlers) {
            if (diffHandler.isHandled(patchJar, entry)) {
                try {
                    // The first handler that claims the entry decides; when it throws, the loop
                    // goes on to the next handler and finally to the archive and byte checks.
                    return diffHandler.diff(entry, base, patch);
                }
                catch (Exception e) {
                    _log.warning("Failed to compare entry " + entry + ", trying the next comparison. " + e);
                }
            }
        }
        if (JarUtils.isArchive(patchHelper, entry)) {
            JarDiff nestedDiff = new JarDiff(baseCopy, _diffHandlers, _fileContentFilterer, _report);
            nestedDiff.setIncludeParentClass(_includeParentClass);
            nestedDiff.setReplacementFlag(_replacementFlag);
            nestedDiff.setDiffManifest(_diffManifest);
            // With _rootJarEntry "lib/a.ear" and "lib/a.ear!" listed, archives inside lib/a.ear
            // compare their manifests; at the top level _rootJarEntry is null, so this is false.
            nestedDiff.setIncludeManifest(_rootJarEntry != null && _includedManifest != null &&
                    _includedManifest.contains(_rootJarEntry + "!"));
            nestedDiff.setRootJarEntry(entry);
            nestedDiff.diff(new File[] { patchCopy });
            nestedDiffs.put(entry, nestedDiff);
            return nestedDiff.isEntriesDiff();
        }
        // Files.mismatch compares bytes, so any difference, even a timestamp embedded in the file,
        // counts as a change.
        boolean isDifferent = !FileUtils.areFilesEqual(base, patch);
        if (isDifferent && _report != null) {
            _report.addDiff(entry, FileDiff.diff(baseCopy, patchCopy, _report.getShowBinaryDiff()), _rootJarEntry);
        }
        return isDifferent;
    }

    /**
     * A changed a/B$C.class or a/B.class brings a/B.class and every a/B$*.class along.
     */
    private static void addParentClasses(Set<String> changedEntries, List<String> patchEntries) {
        // A copy is iterated because changedEntries grows inside the loop.
        for (String entry : new ArrayList<String>(changedEntries)) {
            if (entry.endsWith(".class")) {
                // "a/B$C.class" and "a/B.class" both give parent "a/B", which then pulls in
                // "a/B.class", "a/B$C.class" and "a/B$D.class" from the patch, but not
                // "a/Bx.class".
                String parent = entry.substring(0, entry.contains("$") ? entry.indexOf('$') : entry.lastIndexOf('.'));
                for (String patchEntry : patchEntries) {
                    if (patchEntry.endsWith(".class") &&
                            (patchEntry.equals(parent + ".class") || patchEntry.startsWith(parent + "$"))) {
                        changedEntries.add(patchEntry);
                    }
                }
            }
        }
    }

    /**
     * Writes, for each patch jar, a new jar in the folder of destFile holding the changed entries.
     * A changed nested archive is copied whole when it is signed or a complete replacement, else
     * as its own sparse jar.
     *
     * @return the written jar of each patch jar
     */
    public Map<File, File> createDeltaJar(File destFile) throws IOException {
        Map<File, File> deltaJars = new HashMap<File, File>();
        // Only the folder of destFile is used; destFile itself is not written.
        File folder = destFile.getAbsoluteFile().getParentFile();
        folder.mkdirs();
        for (Map.Entry<File, Set<String>> changedEntries : _changedEntries.entrySet()) {
            File patchJar = changedEntries.getKey();
            // The jar gets a temporary name such as "delta123_app.jar" in that folder and is
            // removed when the JVM exits, so callers must copy it before then.
            File deltaJar = File.createTempFile("delta", "_" + patchJar.getName(), folder);
            deltaJar.deleteOnExit();
            JarHelper patchHelper = new JarHelper(patchJar);
            JarHelper deltaHelper = new JarHelper(deltaJar, 1);
            try {
                for (String entry : changedEntries.getValue()) {
                    // This lookup returns null for changed entries that are not nested archives,
                    // such as new or byte-compared files.
                    JarDiff nestedDiff = _nestedDiffs.get(patchJar).get(entry);
                    File content;
                    if (nestedDiff != null && !nestedDiff.isSignedJar() && !nestedDiff.isCompleteReplacement()) {
                        // The recursion writes the nested sparse jar into the same folder, and it
                        // is deleted below once it has been appended.
                        content = nestedDiff.createDeltaJar(deltaJar).get(nestedDiff._patchJars[0]);
                    }
                    else {
                        content = JarUtils.extractIntoTempFile(patchHelper, entry);
                    }
                    deltaHelper.append(entry, content);
                    // Each content file is deleted right after being appended, whether it was
                    // extracted here or built by the nested comparison.
                    content.delete();
                }
            }
            finally {
                // The delta jar is closed before the method returns it, so its central directory
                // has been written.
                deltaHelper.close();
                patchHelper.close();
            }
            deltaJars.put(patchJar, deltaJar);
        }
        return deltaJars;
    }

    /**
     * @return true when an entry changed, or, with the replacement flag, the patch lost one
     */
    public boolean isEntriesDiff() {
        return _entriesDiff;
    }

    /**
     * @return true when the patch lost an entry of the base
     */
    public boolean isCompleteReplacement() {
        return _completeReplacement;
    }

    /**
     * @return true when the patch jar holds a signature file
     */
    public boolean isSignedJar() {
        return _signedJar;
    }

    /**
     * @return true when a signed archive inside the patch jar changed
     */
    public boolean includeAllSignedJars() {
        return _includeAllSignedJars;
    }

    /**
     * @return the root jar entry mapped to the other signed archives by entry name, never null
     */
    public Map<String, Map<String, File>> getSignedJars() {
        return _signedJars;
    }

    public void setIncludeParentClass(boolean includeParentClass) {
        _includeParentClass = includeParentClass;
    }

    public void setReplacementFlag(boolean replacementFlag) {
        _replacementFlag = replacementFlag;
    }

    /**
     * Nested comparisons do not inherit this value; each gets its own from setIncludedManifest of
     * its parent.
     */
    public void setIncludeManifest(boolean includeManifest) {
        _includeManifest = includeManifest;
    }

    public void setDiffManifest(boolean diffManifest) {
        _diffManifest = diffManifest;
    }

    public void setIncludeSignedJars(boolean includeSignedJars) {
        _includeSignedJars = includeSignedJars;
    }

    /**
     * @param includedManifest Entries whose manifest is compared; rootJarEntry + "!" includes
     *                         the manifests of the nested archives.
     */
    public void setIncludedManifest(List<String> includedManifest) {
        _includedManifest = includedManifest;
    }

    public void setRootJarEntry(String rootJarEntry) {
        _rootJarEntry = rootJarEntry;
    }

    public void setFileContentFilterer(DefaultContentFilterer fileContentFilterer) {
        _fileContentFilterer = fileContentFilterer;
    }
}
