/*
 * Checks content-aware comparison through ReplacementResolver.isDifferent and diffFiles.
 * Properties, XML, filtered text, ELF and jar entries that differ only in form count as equal,
 * while real changes count as different. Other tests check that unparsable or filter-only entries
 * fall back to bytes, that the report gets line diffs and missing-entry notes, and that helpsets
 * ship only together with other changes.
 */
package com.oracle.cie.gdr.carbdiff;

import static com.oracle.cie.gdr.carbdiff.Carbs.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.dao.pad.FileType;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fornwall.jelf.ElfFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Content-aware comparison, the diff report and dependent entries.
 */
class ContentDiffTest
{
    @TempDir
    File dir;

    /**
     * Builds a filter with a single FileType, e.g. ("txt", "Built on .*").
     */
    private static TextFileDiffFilter filter(String extension, String regex) {
        FileType fileType = new FileType();
        fileType.setExtension(extension);
        fileType.setRegex(regex);
        TextFileDiffFilter filter = new TextFileDiffFilter();
        filter.setFileType(List.of(fileType));
        return filter;
    }

    /** ELF library of the running JDK with one byte changed in the named section. */
    private static byte[] elf(String section) throws Exception {
        // Reads libjava.so from the running JDK's lib directory, so the test needs a JDK that
        // ships that ELF file.
        byte[] bytes = Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libjava.so"));
        if (section != null) {
            // Flips the low bit of the byte 8 bytes past the start of the named section in the
            // file; with null the bytes stay untouched.
            bytes[(int) ElfFile.from(bytes).firstSectionByName(section).header.sh_offset + 8] ^= 1;
        }
        return bytes;
    }

    @Test
    void entriesAreComparedByContent() throws Exception {
        // Each "same" pair differs only in form: reordered keys, XML with other quotes, spacing
        // and a comment, a filtered "Built on" line, a new build id, reordered jar entries, or
        // identical bytes.
        File release = jar(new File(dir, "r.carb"), "same.properties", "a=1\nb=2\n", "changed.properties", "a=1\n",
                "same.xml", "<r a='1' b='2'><!-- c --><e/></r>", "changed.xml", "<r a='1'/>",
                "same.txt", "v\nBuilt on Monday\n", "changed.txt", "v1\n", "same.cfg", "k\n#stamp 1\n",
                "same.so", elf(null), "changed.so", elf(null), "same.jar", bytes("A", "a", "B", "b"),
                "changed.jar", bytes("A", "a"), "same.bin", "x", "changed.bin", "x", "broken.jar", bytes("b.xml", "<r"));
        File patch = jar(new File(dir, "p.carb"), "same.properties", "b=2\na=1\n", "changed.properties", "a=2\n",
                "same.xml", "<r b=\"2\" a=\"1\">\n  <e/>\n</r>", "changed.xml", "<r a='2'/>",
                "same.txt", "v\nBuilt on Tuesday\n", "changed.txt", "v2\n", "same.cfg", "k\n#stamp 2\n",
                "same.so", elf(".note.gnu.build-id"), "changed.so", elf(".text"), "same.jar", bytes("B", "b", "A", "a"),
                "changed.jar", bytes("A", "b"), "same.bin", "x", "changed.bin", "y", "broken.jar", bytes("b.xml", "<r "));
        ReplacementResolver resolver = resolver(release, patch, new File(dir, "d"), Strategy.Injection);
        // Only ".txt" entries get this filter; the "Built on" lines then vanish from both sides.
        resolver.setTextFileDiffFilter(filter("txt", "Built on .*"));
        for (String kind : new String[] { "properties", "xml", "txt", "so", "jar", "bin" }) {
            assertFalse(isDifferent(release, "same." + kind, patch, null), kind);
            assertTrue(isDifferent(release, "changed." + kind, patch, null), kind);
        }
        // An entry that its handler cannot parse is compared by bytes.
        assertTrue(isDifferent(release, "broken.jar", patch, null));
        // A filter handed to isDifferent, with no handler for its type, decides alone.
        assertFalse(isDifferent(release, "same.cfg", patch, filter("cfg", "#stamp.*")));
        // Without the filter, "#stamp 1" and "#stamp 2" make the bytes differ.
        assertTrue(isDifferent(release, "same.cfg", patch, null));
        // An entry on one side only differs.
        assertTrue(ReplacementResolver.isDifferent(release, new FileTarget("gone.bin", "same.bin", false, true, false),
                patch, new FileTarget("same.bin", "same.bin", false, true, false), null, null, null, null, Strategy.Injection));
    }

    /**
     * Same source and dest on both sides, no archives and no report.
     */
    private static boolean isDifferent(File release, String entry, File patch, TextFileDiffFilter filter) throws Exception {
        return ReplacementResolver.isDifferent(release, new FileTarget(entry, entry, false, true, false), patch,
                new FileTarget(entry, entry, false, true, false), filter, null, null, null, Strategy.Injection);
    }

    @Test
    void reportHoldsTheDiffsAndMissingEntries() throws Exception {
        File release = jar(new File(dir, "r.carb"), "a.txt", "one\n", "b.properties", "k=1\n",
                "x.jar", bytes("in.txt", "red\n"), "d.bin", "1\n");
        File patch = jar(new File(dir, "p.carb"), "a.txt", "two\n", "b.properties", "k=2\n", "c.txt", "c",
                "x.jar", bytes("in.txt", "blue\n"), "d.bin", "2\n");
        File reportFile = new File(dir, "report.txt");
        ReplacementResolver resolver = resolver(release, patch, new File(dir, "d"), Strategy.Injection);
        resolver.setDiffReport(new DiffReport(reportFile, false));
        Map<String, FileTarget> releaseTargets = targets(release);
        // A release target whose source the release carb lacks.
        releaseTargets.put("c.txt", new FileTarget("missing.txt", "c.txt", false, true, false));
        resolver.diffFiles(releaseTargets, targets(patch));

        String report = Files.readString(reportFile.toPath());
        // Line diffs are prefixed "-" and "+", including for the text inside the nested x.jar.
        assertTrue(report.contains("-one") && report.contains("+two"), report);
        assertTrue(report.contains("-red") && report.contains("+blue"), report);
        assertTrue(report.contains("-k=1") && report.contains("+k=2"), report);
        assertTrue(report.contains("Entry c.txt was not found at base carb."), report);

        // The static overload closes the carbs after a byte comparison and still reports the diff.
        File staticReport = new File(dir, "static.txt");
        // d.bin has no handler, so it is compared by bytes.
        FileTarget bin = new FileTarget("d.bin", "d.bin", false, true, false);
        assertTrue(ReplacementResolver.isDifferent(release, bin, patch, bin, null, null, null,
                new DiffReport(staticReport, false), Strategy.Injection));
        assertTrue(Files.readString(staticReport.toPath()).contains("+2"));
    }

    @Test
    void helpsetsShipOnlyWithOtherChanges() throws Exception {
        File release = jar(new File(dir, "r.carb"), "help.hs", "<helpset>1</helpset>", "a.txt", "one");
        // alone.carb changes only the helpset.
        File alone = jar(new File(dir, "alone.carb"), "help.hs", "<helpset>2</helpset>", "a.txt", "one");
        File patch = jar(new File(dir, "p.carb"), "help.hs", "<helpset>2</helpset>", "a.txt", "two",
                "new1.hs", "<helpset/>", "new2.hs", "<helpset/>");

        ReplacementResolver resolver = resolver(release, alone, new File(dir, "d1"), Strategy.Injection);
        // A helpset change alone yields an empty delta.
        assertTrue(resolver.diffFiles(targets(release), targets(alone)).isEmpty());
        resolver = resolver(release, patch, new File(dir, "d2"), Strategy.Injection);
        // With a.txt changed, the changed helpset and both new helpsets ship too.
        assertEquals(Set.of("help.hs", "a.txt", "new1.hs", "new2.hs"),
                byDest(resolver.diffFiles(targets(release), targets(patch))).keySet());
    }
}
