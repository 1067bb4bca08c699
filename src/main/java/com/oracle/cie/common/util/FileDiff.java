/*
 * Produces a unified diff text of two files for the report. Both files are read whole into memory.
 * Content containing a NUL byte is treated as binary and reported either as one fixed line or as a
 * diff of hex dumps; other content is decoded as UTF-8 and split into lines. The java-diff-utils
 * library computes the patch and formats it with three lines of context.
 */
package com.oracle.cie.common.util;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Textual differences between two files.
 */
public class FileDiff
{
    /**
     * Gives the unified diff of two files. Binary content (a NUL byte) gives "Binary files
     * differ", or with showBinaryDiff the unified diff of both hex dumps.
     */
    public static String diff(File base, File patch, boolean showBinaryDiff) throws IOException {
        byte[] baseBytes  = Files.readAllBytes(base.toPath());
        byte[] patchBytes = Files.readAllBytes(patch.toPath());
        List<String> baseLines;
        List<String> patchLines;
        // One NUL byte in either file makes both sides binary, so a text file compared with a
        // binary one is dumped in hex too.
        if (isBinary(baseBytes) || isBinary(patchBytes)) {
            if (!showBinaryDiff) {
                return "Binary files differ";
            }
            baseLines  = hexDump(baseBytes);
            patchLines = hexDump(patchBytes);
        }
        else {
            // The "\r?\n" split makes CRLF and LF line ends equal, and the -1 limit keeps trailing
            // empty strings, so "a\n" gives ["a", ""] and a dropped final newline still shows as a
            // change.
            baseLines  = Arrays.asList(new String(baseBytes, StandardCharsets.UTF_8).split("\r?\n", -1));
            patchLines = Arrays.asList(new String(patchBytes, StandardCharsets.UTF_8).split("\r?\n", -1));
        }
        List<String> unified = UnifiedDiffUtils.generateUnifiedDiff(base.getName(), patch.getName(),
                baseLines, DiffUtils.diff(baseLines, patchLines), 3);
        // Identical inputs give no patch lines here, so the result can be the header lines alone
        // or empty.
        return String.join(System.lineSeparator(), unified);
    }

    private static boolean isBinary(byte[] bytes) {
        for (byte b : bytes) {
            if (b == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * One line per 16 bytes: the offset and the bytes in hex.
     */
    private static List<String> hexDump(byte[] bytes) {
        List<String> lines = new ArrayList<String>();
        // A 20-byte file gives two lines: "00000000:" followed by 16 bytes, and "00000010:"
        // followed by the last 4. An empty file gives no lines.
        for (int offset = 0; offset < bytes.length; offset += 16) {
            StringBuilder line = new StringBuilder(String.format("%08x:", offset));
            for (int i = offset; i < Math.min(offset + 16, bytes.length); i++) {
                // Formatting a byte with %02x prints its unsigned value, so -1 appears as ff.
                line.append(String.format(" %02x", bytes[i]));
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
