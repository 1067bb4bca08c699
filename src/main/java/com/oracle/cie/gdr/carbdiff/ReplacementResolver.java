package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.carbdiff.DependentDiffHandler;
import com.oracle.cie.common.dao.tree.TreeDiffHandler;
import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.ElfDiffHelper;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.FileDiff;
import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.JarDiff;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.carbdiff.handlers.ElfDiffHandler;
import com.oracle.cie.gdr.carbdiff.handlers.PropertiesDiffHandler;
import com.oracle.cie.gdr.carbdiff.handlers.TextDiffHandler;
import com.oracle.cie.gdr.dao.pad.FileType;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Resolves differences between release and patch carbs as injections, replacements or deletions.
 * 
 */
public class ReplacementResolver implements FileDiffResolver
{
    /**
     * Most fields below are static, so every resolver and both static isDifferent overloads share
     * one set of jar helpers, diff handlers, archive cache and flags. Constructing a new resolver
     * resets the helpers, the cache and the handler list for all of them.
     */
    private static Logger _log = Logger.getLogger(ReplacementResolver.class.getName());

    private java.io.File    _releaseDataFile;

    private java.io.File    _patchDataFile;

    private java.io.File    _deltaCarbDestination;

    private Strategy        _strategy;

    private TextFileDiffFilter _textFileDiffFilter;
    private Map<String, File> _baseFilteredArchives;
    private Map<String, File> _patchedFilteredArchives;
    private static JarHelper _releaseJarHelper;
    private static JarHelper _patchJarHelper;
    private static List<JarDiff.DiffHandler> _diffHandlers;
    private DiffReport _report;
    private static boolean _replacementFlag;
    private static boolean _includeParentClass = true;
    private static Map<File, JarDiff> _archiveCache;
    private static List<String> _includedManifest;
    private DependentDiffHandler _dependentDiffHandler;
    private List<FileTarget> _fileTargetsToDelete;
    private static boolean _diffManifest;
    private static boolean _includeSignedJars;
    //This will signal if there is any signed jar that needs to be included in the final output.
    private static boolean _includeAllSignedJars;
    //All the signed jars that have been affected by the change.
    private static Map<FileTarget, JarDiff> _signedJars;

    private String _patchType = "";

    /**
     * Lazy match from "Class-Path:" up to the next colon or the end of input. In "Class-Path:
     * a.jar\nMain-Class: X" the first alternative stops at the colon after "Main-Class", since
     * [\s\S] also crosses line breaks.
     */
    private static final String CLASS_PATH_REGEX = "((Class\\-Path:[\\s\\S]*?:)|(Class\\-Path:[\\s\\S]*?$))";
    /**
     * Creates a <code>ReplacementResolver</code> based on the specified parameters.
     * 
     * @param releaseCarb The release carb archive.
     * @param patchCarb The patch carb archive.
     * @param deltaCarbDestination Directory where the delta entries are written.
     * @param strategy
     */
    public ReplacementResolver( java.io.File releaseCarb, java.io.File patchCarb,
                                java.io.File deltaCarbDestination, Strategy strategy )
    {
        _releaseDataFile      = releaseCarb;
        _patchDataFile        = patchCarb;
        // Resets the shared helpers so they are opened afresh for the new carbs.
        _releaseJarHelper     = null;
        _patchJarHelper       = null;
        _deltaCarbDestination = deltaCarbDestination;
        _strategy             = strategy;
        // Static copy, so the last constructed resolver's strategy applies to every jar
        // comparison.
        _replacementFlag      = strategy.isReplacement();
        _archiveCache         = new HashMap<File, JarDiff>();
        _dependentDiffHandler = new DependentDiffHandler();
        initializeDiffHandlers();
    }

    /**
     * Built in the constructor before any report is set, so the handlers start without one and
     * receive it through setDiffReport.
     */
    private void initializeDiffHandlers() {
        _diffHandlers = new ArrayList<JarDiff.DiffHandler>();
        _diffHandlers.add(new PropertiesDiffHandler(_report));
        _diffHandlers.add(new TreeDiffHandler(
                new String[] { "xml", "pom", "portlet", "xsd", "book", "xmlp", "xlf",
                               "layout", "tld",  "dependencies" , "hs", "jhm", "wsdl",
                               "os_xml", "portal", "jspx", "menu", "jpr", "shell", "theme",
                               "laf", "jws", "tpl", "edl", "rules", "csproj", "iml",
                               "page", "vsto", "out", "cpx" , "jsf", "plist", "wsil",
                               "esf", "xconf" , "project", "vcproj", "actionScriptProperties", "mxml", "episode"}, _report));


        if (ElfDiffHelper.getInstance().isLoaded()){
            _log.info("Adding ElfDiffHandler");
            _diffHandlers.add(new ElfDiffHandler(ElfDiffHelper.getInstance().getExtensions(), _report));
        }
    }

    @Override
    public Collection<FileTarget> diffFiles( Map<String, FileTarget> releaseFileTargets,
                                        Map<String, FileTarget> patchFileTargets )
        throws CarbDiffException
    {
        Collection<FileTarget>        diffFileTargets = new
            ArrayList<FileTarget>();
        Collection<FileTarget>        modularFileTargets = new
            ArrayList<FileTarget>();
        Map<FileTarget, FileTarget>   helpsetFileTargets = new HashMap<FileTarget, FileTarget>();
        // Each run starts without the deletions and signed jars of an earlier one.
        _fileTargetsToDelete  = null;
        _includeAllSignedJars = false;
        // Created only when signed jars are requested; isDifferent fills it.
        if (_includeSignedJars) {
            _signedJars = new HashMap<FileTarget, JarDiff>();
        }
        try
        {
            for ( Map.Entry<String, FileTarget> entry :
                  patchFileTargets.entrySet() )
            {
                String dest                   = entry.getKey();
                FileTarget patchFileTarget    = entry.getValue();
                FileTarget releaseFileTarget  = releaseFileTargets.get( dest );
                // Forced targets are always included. Otherwise only patchable files count: new
                // ones without comparison, existing ones only when isDifferent finds a change.
                // isDifferent gets cleanup false here, so the helpers stay open for the whole loop
                // and are closed in the finally block.
                if(patchFileTarget.isForced() || (patchFileTarget.isPatchable()
                        && !patchFileTarget.isDirectory()
                        && ((releaseFileTarget == null) ||
                        isDifferent( _releaseDataFile,
                                     releaseFileTarget, _patchDataFile,
                                     patchFileTarget,
                                     _textFileDiffFilter, false,
                                     _baseFilteredArchives,
                                     _patchedFilteredArchives,
                                     _report, _strategy) ) ) )
                {
                    // Dependent entries are held back here and added in the loop below only when
                    // some other file changed. A result therefore never consists of these entries
                    // alone.
                    if (_dependentDiffHandler.includeOnlyIfChanged(patchFileTarget.getSource(), null)) {
                        helpsetFileTargets.put(patchFileTarget, releaseFileTarget);
                    }
                    else {
                        processDeltaEntry( releaseFileTarget,
                                           patchFileTarget );
                        // processDeltaEntry may clear the source, or point it at a delta jar
                        // without file entries. Such targets are left out.
                        if(!isEmpty(patchFileTarget.getSource())) {
                            diffFileTargets.add(patchFileTarget);
                        }
                        // Changed targets are remembered so their outer and inner classes can be
                        // added below.
                        if (_includeParentClass) {
                            modularFileTargets.add(patchFileTarget);
                        }
                    }
                }
                // Removing matched entries changes the caller's map. What is left afterwards are
                // files present only in the release carb, which the CUP branch below turns into
                // deletions.
                if (releaseFileTarget != null) {
                    //we have compared this entry for modular comparison
                    releaseFileTargets.remove(dest);
                }
            }
            // A changed class brings along every patch entry whose path starts with its base name,
            // so outer and inner classes ship together.
            for (FileTarget patchFileTarget : modularFileTargets) {
                Map<String, FileTarget> module = getInnerClasses(patchFileTargets.entrySet(), patchFileTarget, diffFileTargets);
                for ( Map.Entry<String, FileTarget> innerEntry : module.entrySet() )
                {
                    String innerDest                   = innerEntry.getKey();
                    FileTarget innerPatchFileTarget    = innerEntry.getValue();
                    FileTarget innerReleaseFileTarget  = releaseFileTargets.get( innerDest );
                    processDeltaEntry( innerReleaseFileTarget,
                                       innerPatchFileTarget );
                    if(!isEmpty(innerPatchFileTarget.getSource())) {
                        diffFileTargets.add(innerPatchFileTarget);
                    }
                }
            }

            // Dependent entries are added only if verifyDependentEntry accepts them and at least
            // one other target changed.
            if (!diffFileTargets.isEmpty()) {
                for (Map.Entry<FileTarget, FileTarget> helpset : helpsetFileTargets.entrySet()) {
                    FileTarget releaseFileTarget  = helpset.getValue();
                    FileTarget patchFileTarget    = helpset.getKey();
                    //Only add helpset if there are other changes (diffFileTargets isn't empty here)
                    if (_dependentDiffHandler.verifyDependentEntry(patchFileTarget.getSource())) {
                        processDeltaEntry( releaseFileTarget, patchFileTarget );
                        if(!isEmpty(patchFileTarget.getSource())) {
                            diffFileTargets.add(patchFileTarget);
                        }
                    }
                }
            }

            // handle the case of files which exist in release carb, but doesnt exists in patch carb
            // So, mark them as deleted
            if (!releaseFileTargets.isEmpty() && _patchType.equals("CUP")) { // This can happen for CUP
                // Created for the run that reaches this branch.
                _fileTargetsToDelete = new ArrayList<FileTarget>();
                for (FileTarget releaseFileTarget : releaseFileTargets.values()) {
                    if (releaseFileTarget.isPatchable()) {
                        _log.finest(releaseFileTarget.getDest() + " has not been found so marking as delete");
                        if(null != releaseFileTarget.getSource()) {
                            // The release copy is extracted so the delete action carries the file
                            // as it was released.
                            releaseFileTarget = getFileTargetToDelete(releaseFileTarget);
                            diffFileTargets.add(releaseFileTarget);
                            _fileTargetsToDelete.add(releaseFileTarget);
                        }
                    }
                }
            }

            // Signed jars are added only once a jar comparison has asked for all of them. The
            // rebuilt jar becomes the target's source, also for a target already in the result.
            if (_includeAllSignedJars && !_signedJars.isEmpty()) {
                for (Map.Entry<FileTarget, JarDiff> signedJars : _signedJars.entrySet()) {
                    File addedFile = addSignedJars(signedJars);
                    if (null != addedFile) {
                        signedJars.getKey().setSource(addedFile.getAbsolutePath());
                        if (!diffFileTargets.contains(signedJars.getKey())) {
                            diffFileTargets.add(signedJars.getKey());
                        }
                    }
                    else {
                        _log.finest("Unable to include signed jar: " + signedJars.getKey());
                    }
                }
            }
        }
        catch ( Exception exception )
        {
            throw new CarbDiffException( exception );
        }
        finally
        {
            // Closes the shared helpers. The getters reopen them on next use once getJar() returns
            // null.
            cleanup();
        }
        return diffFileTargets;
    }

    /**
     * Changes and returns the given release target: its source becomes the extracted file and its
     * action becomes delete.
     */
    private FileTarget getFileTargetToDelete(FileTarget fileTargetToDelete) throws IOException {
        File destFile = new java.io.File( _deltaCarbDestination, fileTargetToDelete.getDest() );
        JarEntry releaseCarbJarEntry =
            CarbDiffUtils.getJarEntry( getReleaseJarHelper(_releaseDataFile), fileTargetToDelete.getSource() );
        getReleaseJarHelper(_releaseDataFile).extract(releaseCarbJarEntry, destFile);
        fileTargetToDelete.setSource(destFile.getAbsolutePath());
        fileTargetToDelete.setAction(Strategy.Delete.getXmlName());
        return fileTargetToDelete;
    }

    /**
     * Gets the list of file targets representing the files to be deleted
     * @return List of <tt>FileTarget</tt> representing the files to be deleted
     * @see FileTarget
     */
    @Override
    public List<FileTarget> getFileTargetsToDelete() {
        return _fileTargetsToDelete;
    }

    /**
     * Checks if there is any file to be deleted
     * @return true or false
     */
    @Override
    public boolean hasFilesToDelete() {
        // Null until a diffFiles run reaches the CUP deletion branch.
        return null != _fileTargetsToDelete && !_fileTargetsToDelete.isEmpty();
    }

    /**
     * Search the classes which are inner classes for a particular class. This is needed for modular
     * jar files. If outterClass has outterClass$innerClass then innerClass will be returned.
     * @param entrySet entries to process
     * @param patchFileTarget class to search inner classes
     * @param diffFileTargets collection of file targets which are diff. This is to avoid recompare
     * the inner class again
     * @return map of the file target and the file target name
     *
     */
    private Map<String, FileTarget> getInnerClasses(Set<Map.Entry<String, FileTarget>> entrySet,
            FileTarget patchFileTarget, Collection<FileTarget> diffFileTargets) {
        // Both "a/B$C.class" and "a/B.class" give parent "a/B". Only "a/B.class" and "a/B$..."
        // match it, not "a/Bar.class". Targets already in diffFileTargets are
        // skipped. An entry that has no "$" and does not end in ".class" gives an empty map.
        Map<String, FileTarget> moduleFileTargets = new HashMap<String, FileTarget>();
        String parent = "";
        if (patchFileTarget.getDest().contains("$")) {
            parent = patchFileTarget.getDest().substring(0, patchFileTarget.getDest().indexOf("$"));
        }
        else if (patchFileTarget.getDest().endsWith(".class")) {
            parent = patchFileTarget.getDest().substring(0, patchFileTarget.getDest().lastIndexOf("."));
        }
        if (!parent.isEmpty()) {
            _log.finest("Adding base class and inner classes as diff for module "+parent);
            for (Map.Entry<String, FileTarget> entry : entrySet) {
                if (entry.getKey().equals(parent + ".class") || entry.getKey().startsWith(parent + "$")) {
                    if (!diffFileTargets.contains(entry.getValue())) {
                        moduleFileTargets.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return moduleFileTargets;
    }

    /**
     * Checks if the file is empty or if the file is a jar file, it checks if they are empty
     * @param source file absolute path
     * @return true if file is empty or if the file is a jar file, it checks if there are no entries or all the entries are directories.
     * @throws IOException
     */
    private boolean isEmpty(String source) throws IOException {
        if (StringUtil.isNullOrEmpty(source)) {
            return true;
        }
        if (!JarUtils.isArchive(new File(source))) {
            return false;
        }
        JarHelper jarHelper = new JarHelper(source);
        boolean isEmpty = true;
        try {
            for (String entry : jarHelper.getEntries()) {
                if (!jarHelper.getJarEntry(entry).isDirectory()) {
                    if (JarUtils.isArchive(jarHelper, entry)) {
                        File innerJar = JarUtils.extractIntoTempFile(jarHelper, entry);
                        innerJar.deleteOnExit();
                        isEmpty = isEmpty(innerJar.getCanonicalPath()) && isEmpty;
                    }
                    else {
                        isEmpty = false;
                    }
                }
            }
        } finally {
            if (jarHelper != null) {
                jarHelper.close();
            }
        }
        return isEmpty;
    }

    private static JarHelper getReleaseJarHelper(File releaseJarFile) throws IOException {
        // Opens a new helper only when none exists or its jar is gone, so repeated calls within
        // one diff share one open release carb.
        if (releaseJarFile != null && (_releaseJarHelper == null || _releaseJarHelper.getJar() == null)) {
            _releaseJarHelper = new JarHelper(releaseJarFile);
        }
        return _releaseJarHelper;
    }

    private static JarHelper getPatchJarHelper(File patchJarFile) throws IOException {
        if (patchJarFile != null && (_patchJarHelper == null || _patchJarHelper.getJar() == null)) {
            _patchJarHelper = new JarHelper(patchJarFile);
        }
        return _patchJarHelper;
    }

    private static void cleanup() {
        if (_releaseJarHelper != null) {
            _releaseJarHelper.close();
        }
        if (_patchJarHelper != null) {
            _patchJarHelper.close();
        }
    }

    /**
     * Gets a boolean indicating whether the named file is different between the input carbs.
     * It does a byte by byte comparison.
     * It closes carb helpers only if cleanup is authorized.
     *
     * @param releaseJar A carb archive.
     * @param releaseFileTarget File targets representing the compared files.
     * @param patchJar A carb archive.
     * @param patchFileTarget File targets representing the compared files.
     * @return true if the named file is different between the input carbs
     * @throws Exception if the comparison fails
     */
    public static boolean isDifferent( java.io.File releaseJar,
                                       FileTarget releaseFileTarget,
                                       java.io.File patchJar, FileTarget patchFileTarget,
                                       TextFileDiffFilter textFileDiffFilter,
                                       Map<String, File> baseFilteredArchives,
                                       Map<String, File> patchFilteredArchives,
                                       DiffReport report,
                                       Strategy strategy)
        throws Exception
    {
        // Closes the shared carb helpers after a byte comparison. Requires a constructed resolver,
        // because the handler list is static and filled by the constructor.
        return isDifferent(releaseJar, releaseFileTarget, patchJar,
                           patchFileTarget, textFileDiffFilter, true,
                           baseFilteredArchives, patchFilteredArchives, report, strategy);
    }
    /**
     * Gets a boolean indicating whether the named file is different between the input carbs.
     * It does a byte by byte comparison.
     *
     * @param releaseJar A carb archive.
     * @param releaseFileTarget File targets representing the compared files.
     * @param patchJar A carb archive.
     * @param patchFileTarget File targets representing the compared files.
     * @return true if the named file is different between the input carbs
     * @throws Exception if the comparison fails
     */
    public static boolean isDifferent ( java.io.File releaseJar,
                                        FileTarget releaseFileTarget,
                                        java.io.File patchJar, FileTarget patchFileTarget,
                                        TextFileDiffFilter textFileDiffFilter, boolean cleanup,
                                        Map<String, File> baseFilteredArchives,
                                        Map<String, File> patchedFilteredArchives,
                                        DiffReport report,
                                        Strategy strategy)
        throws Exception
    {
        File tmpRootInnerFile      = null;
        File tmpDiffInnerFile      = null;
        boolean isDifferent        = false;
        boolean isHandled          = false;
        DefaultContentFilterer fileDiffFilterer = null;
        // Both targets must be non-null. diffFiles calls here only when a release target exists.
        String releaseJarEntry = releaseFileTarget.getSource();
        String patchJarEntry = patchFileTarget.getSource();
        if (textFileDiffFilter != null) {
            fileDiffFilterer = new DefaultContentFilterer(textFileDiffFilter);
        }
        JarHelper releaseCarbHelper  = getReleaseJarHelper(releaseJar);
        JarHelper patchCarbHelper    = getPatchJarHelper(patchJar);

        JarEntry releaseCarbJarEntry =
            CarbDiffUtils.getJarEntry( releaseCarbHelper, releaseJarEntry );

        JarEntry patchCarbJarEntry =
              CarbDiffUtils.getJarEntry( patchCarbHelper,  patchJarEntry );

        // Only the first handler whose isHandled accepts the entry is used, so the order built in
        // initializeDiffHandlers decides which handler wins. If that handler throws, isHandled
        // drops back to false. A later matching handler, then the archive and byte comparisons,
        // get their turn.
        for (JarDiff.DiffHandler diffHandler : _diffHandlers) {
            if (diffHandler.isHandled(patchJar, patchJarEntry) && !isHandled) {
                isHandled = true;
                try {
                    tmpRootInnerFile  =
                            JarUtils.extractIntoTempFile( releaseCarbHelper, releaseJarEntry);
                    tmpDiffInnerFile  =
                            JarUtils.extractIntoTempFile( patchCarbHelper, patchJarEntry);
                    // Both sides are filtered before the handler sees them, so differences inside
                    // filtered patterns do not count.
                    if( fileDiffFilterer != null && fileDiffFilterer.canFilter( patchJarEntry ) ) {
                          tmpRootInnerFile =
                              fileDiffFilterer.filterPattern( tmpRootInnerFile, patchJarEntry );
                          tmpDiffInnerFile =
                              fileDiffFilterer.filterPattern( tmpDiffInnerFile, patchJarEntry );
                    }
                    isDifferent =
                        diffHandler.diff( patchJarEntry, tmpRootInnerFile,
                                          tmpDiffInnerFile );
                }
                catch (Exception e) {
                    // If any of the diff handlers fail, log the exception and revert back to the default byte compare
                    _log.warning("Failed to compare file " + releaseJarEntry + " changing to default byte compare. " + e);
                    isHandled = false;
                }
                finally {
                    if (tmpRootInnerFile != null)
                    {
                        tmpRootInnerFile.deleteOnExit();
                    }
                    if (tmpDiffInnerFile != null)
                    {
                        tmpDiffInnerFile.deleteOnExit();
                    }
                }
            }
        }

        if (!isHandled) {
            if (JarUtils.isArchive( patchCarbHelper, patchJarEntry ))
            {
                isHandled = true;
                try
                {
                    // Pre-filtered copies are used only when both sides have one. Otherwise both
                    // archives are extracted from the carbs, so the two sides are compared in the
                    // same form.
                    if (baseFilteredArchives != null
                            && baseFilteredArchives.containsKey(releaseJarEntry)
                            && patchedFilteredArchives != null
                            && patchedFilteredArchives.containsKey(patchJarEntry))
                    {
                        tmpRootInnerFile = baseFilteredArchives.get(releaseJarEntry);
                        tmpDiffInnerFile = patchedFilteredArchives.get(patchJarEntry);
                    }
                    else
                    {
                        tmpRootInnerFile = JarUtils
                            .extractIntoTempFile( releaseCarbHelper,
                                                  releaseCarbJarEntry.getName() );
                        tmpDiffInnerFile = JarUtils
                            .extractIntoTempFile( patchCarbHelper,
                                                  patchCarbJarEntry.getName() );
                    }
                    JarDiff jarDiff = new JarDiff(tmpRootInnerFile, _diffHandlers,
                            fileDiffFilterer, report);

                    _log.finest("Comparing jar " + releaseJarEntry);
                    jarDiff.setIncludeParentClass(_includeParentClass);
                    jarDiff.setReplacementFlag(_replacementFlag);
                    // An entry listed with a trailing "!" asks for the manifests of the archive's
                    // inner entries rather than its own.
                    if (isManifestIncluded(patchJarEntry) ||
                            isManifestIncluded(patchJarEntry + "!")) {
                        if (isManifestIncluded(patchJarEntry)) {
                            _log.finest("Including manifest for archive: " + patchJarEntry);
                            jarDiff.setIncludeManifest(true);
                        }
                        else {
                            _log.finest("Including manifest for inner entries of archive: " + patchJarEntry);
                            jarDiff.setRootJarEntry(patchJarEntry);
                            jarDiff.setIncludedManifest(_includedManifest);
                        }
                    }
                    // Upgrades always include the manifest. Otherwise, with manifest diffing on,
                    // .MF files go through the Class-Path filter from addTextFileDiffFilter.
                    if(strategy.isUpgrade()) {
                        jarDiff.setIncludeManifest(true);
                    }
                    else if(_diffManifest) {
                        jarDiff.setDiffManifest(_diffManifest);
                        jarDiff.setFileContentFilterer(addTextFileDiffFilter(fileDiffFilterer));
                    }
                    if (_includeSignedJars) {
                        jarDiff.setIncludeSignedJars(_includeSignedJars);
                        jarDiff.setRootJarEntry(patchFileTarget.getDest());
                    }
                    jarDiff.diff(new File[] { tmpDiffInnerFile });
                    isDifferent = jarDiff.isEntriesDiff();
                    if (isDifferent) {
                        // Cached by the base archive file so processDeltaEntry can reuse this
                        // comparison when it looks up the same base file.
                        _archiveCache.put(tmpRootInnerFile, jarDiff);
                        // Once any compared jar asks for all signed jars, the flag stays set
                        // until the next diffFiles run clears it.
                        if (_includeSignedJars && false == _includeAllSignedJars) {
                            _includeAllSignedJars = jarDiff.includeAllSignedJars();
                        }
                    }
                    if (_includeSignedJars && !(jarDiff.getSignedJars().isEmpty())) {
                        _signedJars.put(patchFileTarget, jarDiff);
                    }
                }
                finally
                {
                    if (tmpRootInnerFile != null)
                    {
                        tmpRootInnerFile.deleteOnExit();
                    }
                    if (tmpDiffInnerFile != null)
                    {
                        tmpDiffInnerFile.deleteOnExit();
                    }
                }
            }

            if(!isHandled) {
                if (textFileDiffFilter != null) {
                    // fileDiffFilterer is non-null here because textFileDiffFilter was non-null
                    // when it was built.
                    if (fileDiffFilterer.canFilter( patchJarEntry )) {
                        File originalBase = JarUtils
                                .extractIntoTempFile( releaseCarbHelper, releaseJarEntry );
                        File originalPatch = JarUtils.extractIntoTempFile( patchCarbHelper, patchJarEntry );
                        originalBase.deleteOnExit();
                        originalPatch.deleteOnExit();
                        tmpRootInnerFile = fileDiffFilterer.filterPattern( originalBase, patchJarEntry );
                        tmpDiffInnerFile = fileDiffFilterer.filterPattern( originalPatch, patchJarEntry );
                        isDifferent = !FileUtils.areFilesEqual( tmpRootInnerFile, tmpDiffInnerFile );
                        isHandled = true;
                    }
                }
                // Without a handler, entries are compared raw: differing sizes decide at once,
                // otherwise the bytes are compared. An entry present on only one side counts as
                // different. If both are missing, the earlier result stands.
                try
                {
                    if ( !isHandled &&
                         patchCarbJarEntry     != null &&
                         releaseCarbJarEntry   != null  )
                    {
                        if ( releaseCarbJarEntry.getSize() !=
                             patchCarbJarEntry.getSize()    )
                        {
                            isDifferent = true;
                        }
                        else
                        {
                            isDifferent =
                                CarbDiffUtils
                                .hasDifferentBytes( releaseCarbHelper.getInputStream(
                                                        releaseCarbJarEntry.getName() ),
                                                    patchCarbHelper.getInputStream(
                                                        patchCarbJarEntry.getName() ) );
                        }
                    }
                    else if ( !isHandled &&
                              (patchCarbJarEntry  != null ||
                              releaseCarbJarEntry != null) )
                    {
                        isDifferent = true;
                    }
                }
                finally
                {
                    // Only the public overload passes cleanup true. diffFiles keeps the helpers
                    // open and closes them itself.
                    if (cleanup) {
                        cleanup();
                    }
                }
            }

            // The report gets a textual diff only when the entry exists in both carbs; otherwise
            // it names the missing side.
            if (isDifferent) {
                if (null != report) {
                    if (patchCarbJarEntry != null && releaseCarbJarEntry != null) {
                        // The byte comparison may have closed the helpers; getting them again
                        // reopens them, and cleanup closes them once more.
                        File baseFile =
                                JarUtils.extractIntoTempFile( getReleaseJarHelper(releaseJar), releaseCarbJarEntry.getName() );
                        File patchFile =
                                JarUtils.extractIntoTempFile( getPatchJarHelper(patchJar), patchCarbJarEntry.getName() );
                        baseFile.deleteOnExit();
                        patchFile.deleteOnExit();
                        report.addDiff( patchCarbJarEntry.getName(),
                                FileDiff.diff( baseFile, patchFile, report.getShowBinaryDiff() ), null );
                        if (cleanup) {
                            cleanup();
                        }
                    } else if (patchCarbJarEntry != null) {
                        report.addDiff( patchCarbJarEntry.getName(),
                                "Entry " + patchCarbJarEntry.getName() + " was not found at base carb.", null);
                    } else {
                        report.addDiff( releaseCarbJarEntry.getName(),
                                "Entry " + releaseCarbJarEntry.getName() + " was not found at patch carb.", null);
                    }
                }
            }
        }
        return isDifferent;
    }

    /**
     * Builds a new filter holding the existing file types plus an MF type for the Class-Path
     * header. It is installed on the given filterer, or on a new one when null, and returned, so
     * the caller's filterer is modified.
     */
    private static DefaultContentFilterer addTextFileDiffFilter(DefaultContentFilterer fileDiffFilterer) {
        TextFileDiffFilter filterer = new TextFileDiffFilter();
        FileType fileType = new FileType();
        fileType.setExtension("MF");
        fileType.setRegex(CLASS_PATH_REGEX);
        List<FileType> types = new ArrayList<>();
        if (fileDiffFilterer == null) {
            fileDiffFilterer = new DefaultContentFilterer(filterer);
        }
        if (fileDiffFilterer.getTextFileDiffFilter() != null && fileDiffFilterer.getTextFileDiffFilter().getFileTypes() != null) {
            types.addAll(fileDiffFilterer.getTextFileDiffFilter().getFileTypes());
        }
        types.add(fileType);
        filterer.setFileType(types);
        fileDiffFilterer.setTextFileDiffFilter(filterer);
        return fileDiffFilterer;
    }
    /**
     * Assigns the list of entries which have to be included from the manifest file.
     * This list is a combination of entries to patch and entries to inject.
     * @param includedManifest
     */
    @Override
    public void setIncludedManifest(List<String> includedManifest) {
        _includedManifest = includedManifest;
    }

    /*
     * Marks the file target as either to be injected or replace.
     * If file target is a root (e.g. jar file but it represents a
     * named program), then it will generate a new jar entry and return
     * the file target with the location of the new file.
     * If file target is an entry within a jar file, it will return
     * the location of injection, which is, roots source jar.
     */
    private void processDeltaEntry(FileTarget releaseFileTarget,
                                   FileTarget patchFileTarget) throws CarbDiffException {
        File destFile = null;
        try {
            destFile = new java.io.File( _deltaCarbDestination, patchFileTarget.getDest() );
            // When two targets share a destination, the second is written to a uniquely named
            // ".dup" file in the same directory so the first is not overwritten.
            if (destFile.exists()) {
                destFile = File.createTempFile( destFile.getName(), ".dup", destFile.getParentFile() );
            }
            Strategy strategy = _strategy;
            // Injection turns into replacement for forced targets and for archives new in the
            // patch whose source differs from their destination; see switchToReplacement.
            if(strategy.isInjection()) {
                if(switchToReplacement(releaseFileTarget, patchFileTarget)) {
                    strategy = Strategy.Replacement;
                }
            }
            if (strategy.isInjection()) {
                if(releaseFileTarget != null &&
                   JarUtils.isArchive( getPatchJarHelper(_patchDataFile), patchFileTarget.getSource() )) {
                    File tmpBaseInnerJar = null;
                    File tmpDiffInnerJar = null;
                    if (_baseFilteredArchives != null &&
                        _baseFilteredArchives.containsKey(releaseFileTarget.getSource()) &&
                        _patchedFilteredArchives != null &&
                        _patchedFilteredArchives.containsKey(patchFileTarget.getSource())) {
                        tmpBaseInnerJar = _baseFilteredArchives.get(releaseFileTarget.getSource());
                        tmpDiffInnerJar = _patchedFilteredArchives.get(patchFileTarget.getSource());
                    }
                    else {
                        JarEntry releaseCarbJarEntry =
                            CarbDiffUtils.getJarEntry( getReleaseJarHelper(_releaseDataFile), releaseFileTarget.getSource() );
                        JarEntry patchCarbJarEntry =
                            CarbDiffUtils.getJarEntry( getPatchJarHelper(_patchDataFile), patchFileTarget.getSource() );
                        tmpBaseInnerJar = JarUtils
                            .extractIntoTempFile( getReleaseJarHelper(_releaseDataFile),
                                                  releaseCarbJarEntry.getName() );
                        tmpDiffInnerJar = JarUtils
                             .extractIntoTempFile( getPatchJarHelper(_patchDataFile),
                                                   patchCarbJarEntry.getName() );
                        if (tmpBaseInnerJar != null) {
                            tmpBaseInnerJar.deleteOnExit();
                        }
                        if (tmpDiffInnerJar != null) {
                            tmpDiffInnerJar.deleteOnExit();
                        }
                    }

                    // A hit needs the same base file that isDifferent stored, as happens for
                    // pre-filtered archives. Without a hit the archive is diffed again here.
                    JarDiff jarDiff = _archiveCache.get(tmpBaseInnerJar);
                    if (jarDiff == null) {
                        jarDiff = new JarDiff(tmpBaseInnerJar, _diffHandlers, null, null);
                        jarDiff.setIncludeParentClass(_includeParentClass);
                        if(isManifestIncluded(patchFileTarget.getDest()) ||
                                isManifestIncluded(patchFileTarget.getDest() + "!")) {
                            jarDiff.setIncludeManifest(true);
                        }
                        else if(_diffManifest) {
                            jarDiff.setDiffManifest(_diffManifest);
                            jarDiff.setFileContentFilterer(addTextFileDiffFilter(null));
                        }
                        else if(strategy.isUpgrade()) {
                            jarDiff.setIncludeManifest(true);
                        }
                        jarDiff.diff(new File[] { tmpDiffInnerJar });
                    }
                    if (jarDiff.isEntriesDiff()) {
                        strategy = Strategy.Injection;
                        // A signed jar, or an archive that is a complete replacement, is shipped
                        // whole rather than as a sparse jar.
                        if (jarDiff.isCompleteReplacement() || jarDiff.isSignedJar()) {
                            // We only have to replace this entry.
                            strategy = Strategy.Replacement;
                        }
                        else {
                            _log.finer("Entry " + patchFileTarget.getSource() +
                                    " is an archive, obtaining sparse jar.");

                            // The sparse delta jar keeps only changed entries. An empty result
                            // means nothing of this archive has to ship, so the source is cleared
                            // and diffFiles drops the target through isEmpty(null).
                            Map<File,File> innerJars = jarDiff.createDeltaJar(destFile);
                            // We need to ensure that this jar file is
                            // really different and needs to be included
                            // in the final delta carb.
                            Collection<String> entries = JarUtils.getJarEntries(innerJars.get(tmpDiffInnerJar), null);
                            if ( entries != null && !entries.isEmpty()) {
                                // renameTo can fail, for example across file systems, hence the
                                // copy fallback.
                                if (!innerJars.get(tmpDiffInnerJar).renameTo(destFile)) {
                                    // If the rename fails, copy the file.
                                    FileCopy.copy(innerJars.get(tmpDiffInnerJar), destFile);
                                }
                                patchFileTarget.setSource(destFile.getAbsolutePath());
                            }
                            else {
                                _log.fine("Archive " +
                                        tmpDiffInnerJar.getPath() +
                                        " does not have some entries in " +
                                        "base archive.");
                                patchFileTarget.setSource(null);
                            }
                        }
                    }
                }
                else if( releaseFileTarget != null ||
                        !JarUtils.isArchive( getPatchJarHelper(_patchDataFile), patchFileTarget.getSource() ) ||
                        !JarUtils.isArchive( getReleaseJarHelper(_releaseDataFile), patchFileTarget.getSource() )){
                        strategy = Strategy.Replacement;
                }
            }

            // Replacement strategies write the whole entry. So does a target without a release
            // counterpart whose source is an archive in both carbs.
            if (strategy.isReplacement() ||
                    strategy.isReplacementInUse() ||
                    releaseFileTarget == null &&
                    JarUtils.isArchive( getPatchJarHelper(_patchDataFile), patchFileTarget.getSource() ) &&
                    JarUtils.isArchive( getReleaseJarHelper(_releaseDataFile), patchFileTarget.getSource() )) {
                _log.finest("Entry " + patchFileTarget.getDest() + " has changed so marking as replacement.");
                JarHelper patchJarHelper = getPatchJarHelper(_patchDataFile);
                if (_patchedFilteredArchives != null &&
                        _patchedFilteredArchives.containsKey(patchFileTarget.getSource())) {
                    FileCopy.copy(_patchedFilteredArchives.get(patchFileTarget.getSource()), destFile);
                }
                else {
                    JarEntry sourcePatch = CarbDiffUtils.getJarEntry(patchJarHelper,
                            patchFileTarget.getSource());
                    // If the source entry is missing nothing is extracted, yet the source below
                    // still points at destFile.
                    if (sourcePatch != null) {
                        patchJarHelper.extract(sourcePatch, destFile);
                    }
                }
                patchFileTarget.setSource(destFile.getAbsolutePath());
            }
            _log.finest("Entry " + patchFileTarget.getDest() + " is different.");
            patchFileTarget.setAction( strategy.getXmlName() );
        }
        catch (  Exception anyException  ) {
            throw new CarbDiffException( anyException );
        }
        finally
        {
            // Everything written to the delta destination is removed at JVM exit, so the delta
            // carb has to be assembled before then.
            destFile.deleteOnExit();
        }
    }

    public File addSignedJars(Map.Entry<FileTarget, JarDiff> signedJars) throws IllegalArgumentException {
        try {
            // Returns null when the jar is absent from the patch carb or cannot be rebuilt.
            JarEntry jarEntry = getPatchJarHelper(_patchDataFile).getJarEntry(signedJars.getKey().getDest());
            if (null == jarEntry) {
                return null;
            }
            File filteredFile = new File(_deltaCarbDestination, signedJars.getKey().getDest());
            return addSignedJar(signedJars.getValue().getSignedJars(), filteredFile, signedJars.getKey().getDest());
        } catch (IOException ioe) {
            _log.finest("Failed to include the signed jar: " + signedJars.getKey() + " due to the following reason: " +
                    ioe.getMessage());
            return null;
        }
    }

    /**
     * Recursively injects the signed jars into the filtered delta file
     *
     * @param pendingSignedJar
     * @param filteredFile
     * @param dest
     * @return File - the delta file with signed jars injected into it
     * @throws IllegalArgumentException
     * @throws IOException
     */
    public File addSignedJar (Map<String, Map<String, File>> pendingSignedJar, File filteredFile, String dest)
            throws IllegalArgumentException, IOException {
        if (!filteredFile.exists()) {
            filteredFile.getParentFile().mkdirs();
            for (Map.Entry<String, File> signedJarFile : pendingSignedJar.get(dest).entrySet()) {
                FileCopy.copy(signedJarFile.getValue(), filteredFile);
            }
            return filteredFile;
        }
        File tmpDir = null;
        if (!StringUtil.isNullOrEmpty(System.getProperty("java.io.tmpdir"))) {
            tmpDir = new File(System.getProperty("java.io.tmpdir"));
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }
        }

        // opened for reading
        JarHelper filteredJarHelper = new JarHelper(filteredFile, 0);
        filteredJarHelper.extract(tmpDir);

        File destFile = new File(tmpDir, dest);
        if (!destFile.exists()) {
            destFile.getParentFile().mkdirs();
        }
        else {
            // A random suffix keeps the rebuilt jar apart from an extracted file of the same name.
            destFile = new File(tmpDir, dest + Math.random());
        }
        destFile.deleteOnExit();

        // opened for writing
        JarHelper deltaJarHelper = new JarHelper(destFile, 1);
        for (File file : filteredJarHelper.getExtractedFiles()) {
            String keyEntry = file.getName();
            // Extracted files that are themselves pending signed jars are rebuilt recursively and
            // then removed from the map.
            if (pendingSignedJar.containsKey(keyEntry)) {
                deltaJarHelper.append(keyEntry, addSignedJar(pendingSignedJar, file, file.getName()));
                pendingSignedJar.remove(keyEntry);
            }
            else {
                // The entry name is the path relative to the temporary directory: "/tmp/a/b.class"
                // under "/tmp" becomes "a/b.class".
                String jarEntry = file.getAbsolutePath().replace(tmpDir.getAbsolutePath()+ File.separator, "");
                deltaJarHelper.append(jarEntry, file);
            }
        }
        if (pendingSignedJar.containsKey(dest)) {
            Map<String, File> signedJarFiles = pendingSignedJar.get(dest);
            File renamedFile = null;
            for (Map.Entry<String, File> signedJarFile : signedJarFiles.entrySet()) {
                // Cuts the path back to its last ".jar", dropping any suffix: "/tmp/x.jar0.42"
                // becomes "/tmp/x.jar". A path without ".jar" gives index -1 and substring throws.
                int endIndex = signedJarFile.getValue().getAbsolutePath().lastIndexOf(".jar");
                String fileName = signedJarFile.getValue().getAbsolutePath().substring(0, endIndex);
                renamedFile = new File(fileName + ".jar");
                signedJarFile.getValue().renameTo(renamedFile);
                deltaJarHelper.append(signedJarFile.getKey(), renamedFile);
            }

        }
        deltaJarHelper.close();
        filteredJarHelper.close();
        if (pendingSignedJar.isEmpty()) {
            filteredFile.delete();
            if (!destFile.renameTo(filteredFile)) {
                FileCopy.copy(destFile, filteredFile);
            }
        }
        return destFile;
    }

    /**
     * Assigns the patch type
     * @param type the patch type
     */
    @Override
    public void setPatchType(String type) {
        _patchType = type;
    }

    /**
     * Assigns the release carb
     * @param releaseDataFile
     */
    @Override
    public void setReleaseDataFile(File releaseDataFile) {
        _releaseDataFile = releaseDataFile;
    }


    /**
     * Assigns the carb
     * @param carbDataFile
     */
    @Override
    public void setPatchDataFile(File carbDataFile) {
        _patchDataFile = carbDataFile;
    }

    /**
     * Sets the text file diff filterer
     * @param textFileDiffFilter
     */
    @Override
    public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter) {
        // A text handler is appended on every call, even with a null filter, after the built-in
        // handlers. It only wins for entries none of them accept.
        TextDiffHandler textDiffHandler = new TextDiffHandler(_report);
        if (textFileDiffFilter != null) {
            _textFileDiffFilter = textFileDiffFilter;
            for (FileType fileType : _textFileDiffFilter.getFileTypes()) {
                textDiffHandler.addTypePattern(fileType.getExtension(), Pattern.compile(fileType.getRegex()));
            }
        }
        _diffHandlers.add(textDiffHandler);
    }

    /**
     * Assigns the base archives which have been pre filtered
     * @param filteredArchives key is the archive path in the release delta carb, value is the extracted and filtered archive
     */
    @Override
    public void setBaseFilteredArchives(Map<String, File> filteredArchives) {
        _baseFilteredArchives = filteredArchives;
    }

    /**
     * Assigns the patched archives which have been pre filtered
     * @param filteredArchives key is the archive path in the patch carb, value is the extracted and filtered archive
     */
    @Override
    public void setPatchedFilteredArchives(Map<String, File> filteredArchives) {
        _patchedFilteredArchives = filteredArchives;
    }

    /**
     * Sets the given <tt>DiffReport</tt>
     * @param report the diff report
     * @see DiffReport
     */
    @Override
    public void setDiffReport(DiffReport report) {
        _report = report;
        // Handlers created before a report existed receive it here.
        for (JarDiff.DiffHandler diffHandler : _diffHandlers) {
            diffHandler.setDiffReport(_report);
        }
    }

    /**
     * Tells if the parent class or parent jar file needs to be included in the comparison.
     * @param includeParentClass true or false
     */
    @Override
    public void setIncludeParentClass(boolean includeParentClass) {
        _includeParentClass = includeParentClass;
    }

    /**
     * Tells if the patch file target needs to be directly considered as replacement
     * @param patchFileTarget file target representing the comparison file or entry
     * @param releaseFileTarget file target representing the comparison file or entry
     * @return true or false
     * @throws IllegalArgumentException
     * @throws IOException
     * @see FileTarget
     */
    public boolean switchToReplacement(FileTarget releaseFileTarget,
                                       FileTarget patchFileTarget)
            throws IllegalArgumentException, IOException {
        // Forced targets always switch. A target new in the patch switches when its source is an
        // archive and differs from its destination.
        boolean isRequired = false;
        if (patchFileTarget.isForced()) {
            isRequired = true;
        }
        else if (releaseFileTarget == null &&
                patchFileTarget != null &&
                !patchFileTarget.getSource().equals( patchFileTarget.getDest()) &&
                JarUtils.isArchive(getPatchJarHelper(_patchDataFile),
                        patchFileTarget.getSource())) {
            isRequired = true;
        }
        return isRequired;
    }

    /**
     * Tells if the manifest related comparison needs to be done.
     * @param diffManifest
     */
    @Override
    public void setDiffManifest(boolean diffManifest) {
        _diffManifest = diffManifest;
    }

    /**
     * Tells if the signed jars that were modified in base fars
     * must be included in the final patch result.
     * @param includeSignedJar
     */
    @Override
    public void setIncludeSignedJars (boolean includeSignedJar) {
        _includeSignedJars = includeSignedJar;
    }

    /**
     * Exact membership in the included manifest list; a null or empty list includes nothing.
     */
    private static boolean isManifestIncluded(String jarEntry) {
        boolean status = false;
        if (_includedManifest != null && !_includedManifest.isEmpty() &&
                _includedManifest.contains(jarEntry)) {
            status = true;
        }
        return status;
    }
}
