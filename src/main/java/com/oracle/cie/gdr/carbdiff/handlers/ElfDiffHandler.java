/*
 * ELF comparison handler for JarDiff. It first matches entries by extension, then loads both
 * files' allocated sections into name-sorted maps and calls the files different when any name has
 * unequal or one-sided content. Differing section names go into the DiffReport when one is set. A
 * changed build-id note counts as no change, while a one-byte change in .text does.
 */
package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fornwall.jelf.ElfFile;
import net.fornwall.jelf.ElfSection;
import net.fornwall.jelf.ElfSectionHeader;

/**
 * Compares ELF files by the contents of their allocated sections, so that a new build id,
 * symbol table, debug information or comment alone is no change.
 */
public class ElfDiffHandler implements JarDiff.DiffHandler
{
    /**
     * Extensions without the leading dot, e.g. "so".
     */
    private String[]   _extensions;

    private DiffReport _report;

    public ElfDiffHandler(String[] extensions, DiffReport report) {
        _extensions = extensions;
        _report     = report;
    }

    @Override
    public boolean isHandled(File jar, String entry) {
        // A dot is put before each extension, so "so" matches "lib.so" but not "libso".
        for (String extension : _extensions) {
            if (entry.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @throws Exception when either file is no ELF file
     */
    @Override
    public boolean diff(String entry, File base, File patch) throws Exception {
        Map<String, byte[]> baseSections  = loadSections(base);
        Map<String, byte[]> patchSections = loadSections(patch);
        // Starts from the union of section names on both sides, so a section present on one side
        // only is considered.
        TreeSet<String> differentSections = new TreeSet<String>(baseSections.keySet());
        differentSections.addAll(patchSections.keySet());
        // For a one-sided name, get returns null, and Arrays.equals(null, bytes) is false, so it
        // stays as a difference; equal contents are dropped.
        differentSections.removeIf(name -> Arrays.equals(baseSections.get(name), patchSections.get(name)));
        boolean isDifferent = !differentSections.isEmpty();
        if (isDifferent && _report != null) {
            // The names come out sorted from the TreeSet, e.g. "ELF sections differ: .data,
            // .text".
            _report.addDiff(entry, "ELF sections differ: " + String.join(", ", differentSections), null);
        }
        return isDifferent;
    }

    @Override
    public void setDiffReport(DiffReport report) {
        _report = report;
    }

    /**
     * @return the contents of the allocated sections by name, notes and NOBITS left out
     */
    private static Map<String, byte[]> loadSections(File file) throws Exception {
        ElfFile elfFile = ElfFile.from(file);
        Map<String, byte[]> sections = new TreeMap<String, byte[]>();
        // Index 0 is the ELF null section, so the loop starts at 1.
        for (int i = 1; i < elfFile.e_shnum; i++) {
            ElfSection section = elfFile.getSection(i);
            ElfSectionHeader header = section.header;
            // Only sections loaded into memory count; notes (such as the build id) and NOBITS
            // sections, which have no bytes in the file, are skipped.
            if ((header.sh_flags & ElfSectionHeader.FLAG_ALLOC) != 0
                    && header.sh_type != ElfSectionHeader.SHT_NOTE
                    && header.sh_type != ElfSectionHeader.SHT_NOBITS) {
                // Sections with the same name overwrite each other, so the last one read wins.
                sections.put(header.getName(), section.getData());
            }
        }
        return sections;
    }
}
