/*
 * Builds a delta carb from a release carb and a patch carb, using command-line arguments. Each
 * carb's entries become a map of FileTarget objects, and a ReplacementResolver compares the two
 * maps; the resolver is set up with a fresh temporary staging folder and a strategy. main then
 * writes every returned target into a new jar at args[2], named by its dest. Each entry's bytes
 * come either from a file on disk or from the patch carb.
 */
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.carbdiff.ReplacementResolver;
import com.oracle.cie.gdr.carbdiff.Strategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Writes the delta carb of a release carb and a patch carb.
 * Arguments: release carb, patch carb, delta carb to write, [strategy, default Injection], [patch type].
 */
public class CarbDiffExample
{
    public static void main(String[] args) throws Exception {
        File release = new File(args[0]);
        File patch   = new File(args[1]);
        // The strategy name must match a Strategy constant exactly, because valueOf throws
        // IllegalArgumentException for any other name; with three arguments "Injection" is used.
        Strategy strategy = Strategy.valueOf(args.length > 3 ? args[3] : "Injection");
        File staging = Files.createTempDirectory("carbdiff").toFile();
        ReplacementResolver resolver = new ReplacementResolver(release, patch, staging, strategy);
        if (args.length > 4) {
            resolver.setPatchType(args[4]);
        }
        // Both carbs are fully listed before diffing, so the resolver sees every entry of each,
        // directories included.
        Collection<FileTarget> delta = resolver.diffFiles(targets(release), targets(patch));
        // The staged files are removed at exit, so the delta carb is written now.
        try (JarOutputStream output = new JarOutputStream(new FileOutputStream(args[2]));
             JarFile patchCarb = new JarFile(patch)) {
            for (FileTarget target : delta) {
                System.out.println(target.getAction() + " " + target.getDest());
                output.putNextEntry(new JarEntry(target.getDest()));
                File source = new File(target.getSource());
                // An absolute source is a file on disk, and its bytes become the entry's content.
                if (source.isAbsolute()) {
                    Files.copy(source.toPath(), output);
                }
                else {
                    // An upgrade keeps the entry of the patch carb as its source.
                    patchCarb.getInputStream(patchCarb.getJarEntry(target.getSource())).transferTo(output);
                }
                // Every target, whichever branch supplied it, has its entry closed before the next
                // putNextEntry.
                output.closeEntry();
            }
        }
        System.out.println("files to delete: " + resolver.hasFilesToDelete());
    }

    /**
     * The carb's entries keyed by dest: source = dest = entry name, patchable, not forced.
     */
    private static Map<String, FileTarget> targets(File carb) throws IOException {
        // Entry names are unique within a jar, so no target is overwritten here; directory entries
        // are kept and flagged through isDirectory.
        Map<String, FileTarget> targets = new HashMap<String, FileTarget>();
        try (JarFile jar = new JarFile(carb)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                targets.put(entry.getName(), new FileTarget(entry.getName(), entry.getName(),
                        entry.isDirectory(), true, false));
            }
        }
        return targets;
    }
}
