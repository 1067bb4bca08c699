/*
 * Tests ReplacementResolver.diffFiles by diffing the release archive's targets against a set of
 * patch targets, then checking the action and content each resulting destination gets. Before each
 * test, fresh release and patch archives are built in a temporary directory. Each test builds a
 * resolver from both archives, a delta directory and a Strategy, and reads the result keyed by
 * destination.
 */
package com.oracle.cie.gdr.carbdiff;

import static com.oracle.cie.gdr.carbdiff.Carbs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.FileTarget;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Injection, replacement, CUP deletion and forced deltas.
 */
class DeltaCarbTest
{
    @TempDir
    File dir;

    File release;

    File patch;

    @BeforeEach
    void carbs() throws IOException {
        // Against this release, the patch changes a.txt, np.txt and A.class inside lib/x.jar,
        // drops old.txt, adds new.txt and adds the nested in/empty.jar; same.txt, dir/ and B.txt
        // match.
        release = jar(new File(dir, "release.carb"), "a.txt", "one", "same.txt", "s", "np.txt", "1", "dir/", "",
                "old.txt", "released", "lib/x.jar", bytes("A.class", "a", "B.txt", "b"));
        patch = jar(new File(dir, "patch.carb"), "a.txt", "two", "same.txt", "s", "np.txt", "2", "dir/", "",
                "new.txt", "n", "lib/x.jar", bytes("A.class", "a2", "B.txt", "b", "in/empty.jar", bytes()));
    }

    /**
     * Release targets always come from the release archive, while patch targets are passed in so a
     * test can override or narrow them.
     */
    private Map<String, FileTarget> run(ReplacementResolver resolver, Map<String, FileTarget> patchTargets)
            throws Exception {
        return byDest(resolver.diffFiles(targets(release), patchTargets));
    }

    @Test
    void injectionShipsChangedFilesWholeAndChangedArchivesSparse() throws Exception {
        File delta = new File(dir, "delta");
        Map<String, FileTarget> patchTargets = targets(patch);
        // Replacing np.txt's target with one whose flags are all false keeps it out of the
        // injection result even though its content changed.
        patchTargets.put("np.txt", new FileTarget("np.txt", "np.txt", false, false, false));
        Map<String, FileTarget> result = run(resolver(release, patch, delta, Strategy.Injection), patchTargets);

        assertEquals(Set.of("a.txt", "new.txt", "lib/x.jar"), result.keySet());
        assertEquals("replacement", result.get("a.txt").getAction());
        assertEquals("two", text(result.get("a.txt")));
        assertTrue(result.get("a.txt").getSource().startsWith(delta.getAbsolutePath()));
        assertEquals("replacement", result.get("new.txt").getAction());
        assertEquals("injection", result.get("lib/x.jar").getAction());
        // The empty archive new in x.jar does not make the sparse jar count as empty.
        assertEquals(List.of("A.class", "in/empty.jar"), entries(result.get("lib/x.jar")));
    }

    @Test
    void replacementStrategiesShipArchivesWhole() throws Exception {
        for (Strategy strategy : new Strategy[] { Strategy.Replacement, Strategy.ReplacementInUse }) {
            File delta = new File(dir, strategy.getXmlName());
            Map<String, FileTarget> result = run(resolver(release, patch, delta, strategy), targets(patch));

            // Unlike injection, np.txt appears here, and x.jar keeps all three entries including
            // the unchanged B.txt.
            assertEquals(Set.of("a.txt", "np.txt", "new.txt", "lib/x.jar"), result.keySet());
            assertEquals(strategy.getXmlName(), result.get("lib/x.jar").getAction());
            assertEquals(List.of("A.class", "B.txt", "in/empty.jar"), entries(result.get("lib/x.jar")));
        }
    }

    @Test
    void cupMarksReleaseOnlyEntriesAsDeletedForThatRunOnly() throws Exception {
        File delta = new File(dir, "delta");
        ReplacementResolver resolver = resolver(release, patch, delta, Strategy.Injection);
        // With CUP, old.txt, present only in the release, comes back with action delete and its
        // released content.
        resolver.setPatchType("CUP");
        Map<String, FileTarget> result = run(resolver, targets(patch));

        assertEquals("delete", result.get("old.txt").getAction());
        assertEquals("released", text(result.get("old.txt")));
        assertTrue(resolver.hasFilesToDelete());
        assertEquals(List.of(result.get("old.txt")), resolver.getFileTargetsToDelete());

        // A second run of the same resolver with nothing to delete reports no deletions.
        resolver.setPatchDataFile(release);
        patch = release;
        assertTrue(run(resolver, targets(release)).isEmpty());
        assertFalse(resolver.hasFilesToDelete());
    }

    @Test
    void forcedTargetShipsWholeWhenUnchanged() throws Exception {
        // same.txt is identical in both archives; only this target's two true flags make it ship
        // as a replacement.
        Map<String, FileTarget> patchTargets = Map.of("same.txt", new FileTarget("same.txt", "same.txt", false, true, true));
        Map<String, FileTarget> result = run(resolver(release, patch, new File(dir, "delta"), Strategy.Injection),
                patchTargets);

        assertEquals("replacement", result.get("same.txt").getAction());
        assertEquals("s", text(result.get("same.txt")));
    }
}
