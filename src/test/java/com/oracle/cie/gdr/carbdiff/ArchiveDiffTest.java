/*
 * Checks how ReplacementResolver handles archives inside carbs. It covers manifest-only upgrades,
 * inner classes shipping with their outer class, the manifest options, signed jars joining a
 * changed signed jar, pre-filtered archives, and the rules for archives that lose entries or hold
 * changed nested archives. Each test writes release and patch carbs into a temp dir with the Carbs
 * helpers and reads the shipped targets' sources back as jars.
 */
package com.oracle.cie.gdr.carbdiff;

import static com.oracle.cie.gdr.carbdiff.Carbs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.FileTarget;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrades, inner classes, manifests, signed jars, pre-filtered archives and the archive rules they rest on.
 */
class ArchiveDiffTest
{
    private static final String MF = "META-INF/MANIFEST.MF";

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    File dir;

    /**
     * Builds both target maps from the carbs' own entries and rekeys the result by dest.
     */
    private Map<String, FileTarget> run(ReplacementResolver resolver, File release, File patch) throws Exception {
        return byDest(resolver.diffFiles(targets(release), targets(patch)));
    }

    private File carb(String name, Object... entries) throws Exception {
        return jar(new File(dir, name), entries);
    }

    @Test
    void upgradeCountsAManifestOnlyChange() throws Exception {
        // The two x.jar archives differ only in one manifest attribute.
        File release = carb("r.carb", "x.jar", bytes(MF, "Manifest-Version: 1.0\nX-Version: 1\n", "A.class", "a"));
        File patch = carb("p.carb", "x.jar", bytes(MF, "Manifest-Version: 1.0\nX-Version: 2\n", "A.class", "a"));

        // With Upgrade the manifest change counts, even though the manifest options stay at their
        // defaults.
        Map<String, FileTarget> result = run(resolver(release, patch, new File(dir, "d"), Strategy.Upgrade), release, patch);
        assertEquals("upgrade", result.get("x.jar").getAction());
    }

    @Test
    void outerAndInnerClassesShipTogether() throws Exception {
        Object[] classes = { "a/B.class", "b", "a/B$C.class", "c", "a/B$D.class", "d", "a/Bar.class", "bar" };
        // Only a/B$C.class changes content.
        Object[] changed = { "a/B.class", "b", "a/B$C.class", "c2", "a/B$D.class", "d", "a/Bar.class", "bar" };
        File release = carb("r.carb", concat(classes, "lib/x.jar", bytes(classes)));
        File patch = carb("p.carb", concat(changed, "lib/x.jar", bytes(changed)));

        Map<String, FileTarget> result = run(resolver(release, patch, new File(dir, "d"), Strategy.Injection), release, patch);
        // The whole B family ships; a/Bar.class shares the prefix "a/B" but is no inner class of
        // B, so it stays out.
        assertEquals(Set.of("a/B.class", "a/B$C.class", "a/B$D.class", "lib/x.jar"), result.keySet());
        // The shipped sparse jar holds the same three classes, not a/Bar.class.
        assertEquals(Set.of("a/B.class", "a/B$C.class", "a/B$D.class"), Set.copyOf(entries(result.get("lib/x.jar"))));
    }

    /**
     * Appends one name-content pair, so the carb holds the loose classes plus lib/x.jar.
     */
    private static Object[] concat(Object[] entries, String name, byte[] archive) {
        Object[] all = java.util.Arrays.copyOf(entries, entries.length + 2);
        all[entries.length] = name;
        all[entries.length + 1] = archive;
        return all;
    }

    @Test
    void manifestOptions() throws Exception {
        // x.jar changes only Class-Path, y.jar only X-Version, and outer.jar's nested inner.jar
        // only Class-Path.
        String base = "Manifest-Version: 1.0\nClass-Path: a.jar\nX-Version: 1\n";
        File release = carb("r.carb", "x.jar", bytes(MF, base, "A.class", "a"), "y.jar", bytes(MF, base, "A.class", "a"),
                "outer.jar", bytes("inner.jar", bytes(MF, base, "A.class", "a")));
        File patch = carb("p.carb", "x.jar", bytes(MF, base.replace("a.jar", "b.jar"), "A.class", "a"),
                "y.jar", bytes(MF, base.replace("X-Version: 1", "X-Version: 2"), "A.class", "a"),
                "outer.jar", bytes("inner.jar", bytes(MF, base.replace("a.jar", "c.jar"), "A.class", "a")));
        // No option: manifests do not count.
        assertTrue(run(resolver(release, patch, new File(dir, "d1"), Strategy.Injection), release, patch).isEmpty());

        ReplacementResolver resolver = resolver(release, patch, new File(dir, "d2"), Strategy.Injection);
        // "outer.jar!" reaches the manifest of the archive nested in outer.jar, so both listed
        // archives ship despite Class-Path-only changes.
        resolver.setIncludedManifest(List.of("x.jar", "outer.jar!"));
        assertEquals(Set.of("x.jar", "outer.jar"), run(resolver, release, patch).keySet());

        // Diffed manifests count, their Class-Path does not.
        resolver = resolver(release, patch, new File(dir, "d3"), Strategy.Injection);
        // With diffManifest, x.jar and outer.jar drop out because their only change is Class-Path.
        resolver.setDiffManifest(true);
        Map<String, FileTarget> result = run(resolver, release, patch);
        assertEquals(Set.of("y.jar"), result.keySet());
        // Only the manifest is shipped from y.jar, since A.class is unchanged.
        assertEquals(List.of(MF), entries(result.get("y.jar")));
    }

    @Test
    void changedSignedJarBringsTheOtherSignedJars() throws Exception {
        // b.jar is byte-identical on both sides, so it only ships because it is signed.
        byte[] signedB = bytes("META-INF/B.SF", "sig", "b.txt", "b");
        File release = carb("r.carb", "app.ear", bytes("a.jar", bytes("META-INF/A.SF", "sig", "x.txt", "1"),
                "b.jar", signedB, "c.jar", bytes("c.txt", "c")));
        File patch = carb("p.carb", "app.ear", bytes("a.jar", bytes("META-INF/A.SF", "sig", "x.txt", "2"),
                "b.jar", signedB, "c.jar", bytes("c.txt", "c")));
        String tmpdir = System.getProperty("java.io.tmpdir");
        // Temp files are redirected into the test dir; the finally block puts the old value back
        // even when an assertion fails.
        System.setProperty("java.io.tmpdir", new File(dir, "tmp").getPath());
        try {
            ReplacementResolver resolver = resolver(release, patch, new File(dir, "d"), Strategy.Injection);
            resolver.setIncludeSignedJars(true);
            Map<String, FileTarget> result = run(resolver, release, patch);
            // a.jar changed and b.jar joins as the other signed jar; c.jar has no signature file
            // and stays out.
            assertEquals(Set.of("a.jar", "b.jar"), Set.copyOf(entries(result.get("app.ear"))));
            // A signed jar ships whole, signature file included, not as a sparse jar.
            assertEquals(List.of("META-INF/A.SF", "x.txt"), innerEntries(result.get("app.ear"), "a.jar"));

            // The next run, without signed jars and with nothing changed, returns nothing.
            resolver.setIncludeSignedJars(false);
            // Pointing the patch data at the release makes the next run compare the release with
            // itself.
            resolver.setPatchDataFile(release);
            assertTrue(run(resolver, release, release).isEmpty());
        }
        finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    void preFilteredArchivesAreComparedAndShipped() throws Exception {
        // The carbs' archives are equal; only the filtered copies differ.
        File release = carb("r.carb", "lib/x.jar", bytes("A.class", "a"));
        File patch = carb("p.carb", "lib/x.jar", bytes("A.class", "a"));
        for (Strategy strategy : new Strategy[] { Strategy.Injection, Strategy.Replacement }) {
            Map<String, File> baseFiltered = new HashMap<String, File>();
            // The filtered copies, not the carb archives, hold the difference in A.class, and both
            // sides gain a B.class.
            baseFiltered.put("lib/x.jar", jar(new File(dir, strategy + "b.jar"), "A.class", "a", "B.class", "b"));
            Map<String, File> patchFiltered = new HashMap<String, File>();
            patchFiltered.put("lib/x.jar", jar(new File(dir, strategy + "p.jar"), "A.class", "a2", "B.class", "b"));
            ReplacementResolver resolver = resolver(release, patch, new File(dir, "d" + strategy), strategy);
            resolver.setBaseFilteredArchives(baseFiltered);
            resolver.setPatchedFilteredArchives(patchFiltered);
            // Dest "x.jar" differs from source "lib/x.jar"; the filtered-archive maps are keyed by
            // source.
            Map<String, FileTarget> releaseTargets = Map.of("x.jar", new FileTarget("lib/x.jar", "x.jar", false, true, false));
            // The release map is passed as a mutable HashMap copy, while the patch map stays
            // immutable.
            Map<String, FileTarget> result = byDest(resolver.diffFiles(new HashMap<>(releaseTargets),
                    Map.of("x.jar", new FileTarget("lib/x.jar", "x.jar", false, true, false))));

            assertEquals(strategy.getXmlName(), result.get("x.jar").getAction());
            // Injection ships only the changed A.class; Replacement ships the whole filtered
            // archive, unchanged B.class included.
            assertEquals(strategy.isInjection() ? List.of("A.class") : List.of("A.class", "B.class"),
                    entries(result.get("x.jar")));
        }
    }

    @Test
    void archiveRules() throws Exception {
        // lost.jar loses B.class and changes A.class; in outer.jar only inner.jar's X.class
        // changes.
        File release = carb("r.carb", "lost.jar", bytes("A.class", "a", "B.class", "b"),
                "outer.jar", bytes("inner.jar", bytes("X.class", "x", "Y.class", "y"), "Z.class", "z"));
        File patch = carb("p.carb", "lost.jar", bytes("A.class", "a2"),
                "outer.jar", bytes("inner.jar", bytes("X.class", "x2", "Y.class", "y"), "Z.class", "z"));
        Map<String, FileTarget> result = run(resolver(release, patch, new File(dir, "d"), Strategy.Injection), release, patch);

        // An archive that lost an entry cannot be a sparse jar.
        assertEquals("replacement", result.get("lost.jar").getAction());
        // Even as a replacement, only the remaining A.class is in the shipped archive.
        assertEquals(List.of("A.class"), entries(result.get("lost.jar")));
        // A changed nested archive is its own sparse jar.
        assertEquals("injection", result.get("outer.jar").getAction());
        assertEquals(List.of("inner.jar"), entries(result.get("outer.jar")));
        // The nested sparse jar holds just the changed X.class, not Y.class.
        assertEquals(List.of("X.class"), innerEntries(result.get("outer.jar"), "inner.jar"));
    }
}
