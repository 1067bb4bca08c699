/*
 * Static helpers for the carb tests. They write jars from name-content pairs, build target maps
 * the way a caller would, rekey results by dest, and read shipped targets back. Tests pass File
 * objects made here to resolver, which builds a ReplacementResolver with every shared option set
 * explicitly.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.JarUtils;
import com.oracle.cie.gdr.FileTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Writes carbs and archives for the tests, and builds their target maps as a caller does.
 */
final class Carbs
{
    /**
     * @param entries pairs of entry name and content (a String or a byte[])
     */
    static byte[] bytes(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream output = new JarOutputStream(bytes)) {
            // Entries come in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
            // last name.
            for (int i = 0; i < entries.length; i += 2) {
                output.putNextEntry(new JarEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Strings are written as UTF-8; a byte array is written as is, which allows nested
                // jars.
                output.write(content instanceof byte[] ? (byte[]) content
                        : ((String) content).getBytes(StandardCharsets.UTF_8));
                // Entries are written in argument order, which tests use to build reordered but
                // equal archives.
                output.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static File jar(File file, Object... entries) throws IOException {
        Files.write(file.toPath(), bytes(entries));
        return file;
    }

    /** Source = dest = entry name, patchable, not forced. */
    static Map<String, FileTarget> targets(File carb) throws IOException {
        // Keyed by entry name, so these maps are keyed by dest as the resolver expects, and dest
        // equals source.
        Map<String, FileTarget> targets = new HashMap<String, FileTarget>();
        try (JarFile jar = new JarFile(carb)) {
            // Directory entries in the carb also become targets, flagged as directories.
            for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                targets.put(entry.getName(), new FileTarget(entry.getName(), entry.getName(),
                        entry.isDirectory(), true, false));
            }
        }
        return targets;
    }

    static Map<String, FileTarget> byDest(Collection<FileTarget> targets) {
        Map<String, FileTarget> byDest = new HashMap<String, FileTarget>();
        for (FileTarget target : targets) {
            // Two targets with one dest collapse to the last one.
            byDest.put(target.getDest(), target);
        }
        return byDest;
    }

    static List<String> entries(FileTarget target) throws IOException {
        // Treats the shipped target's source as a path to an archive file and lists its entries.
        return JarUtils.getJarEntries(new File(target.getSource()), null);
    }

    /** The entries of an archive inside a shipped archive. */
    static List<String> innerEntries(FileTarget target, String entry) throws IOException {
        JarHelper jarHelper = new JarHelper(target.getSource());
        try {
            // The nested archive is extracted to a temp file first; the helper is closed in
            // finally even when extraction fails.
            return JarUtils.getJarEntries(JarUtils.extractIntoTempFile(jarHelper, entry), null);
        }
        finally {
            jarHelper.close();
        }
    }

    static String text(FileTarget target) throws IOException {
        // Reads the shipped file with Files.readString, which decodes as UTF-8.
        return Files.readString(new File(target.getSource()).toPath());
    }

    /** A resolver with the shared options back at their defaults. */
    static ReplacementResolver resolver(File release, File patch, File delta, Strategy strategy) {
        // Every option is set explicitly, so each test starts with parent classes included,
        // manifests not diffed, no signed jars added and no included manifests.
        ReplacementResolver resolver = new ReplacementResolver(release, patch, delta, strategy);
        resolver.setIncludeParentClass(true);
        resolver.setDiffManifest(false);
        resolver.setIncludeSignedJars(false);
        resolver.setIncludedManifest(null);
        return resolver;
    }
}
