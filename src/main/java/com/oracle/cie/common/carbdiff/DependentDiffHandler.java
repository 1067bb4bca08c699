/*
 * Records which entries are dependent, meaning they should be included only when something else
 * changed, matched by file extension. Matches accumulate in a set that is never cleared, so
 * verifyDependentEntry answers for any entry seen earlier by includeOnlyIfChanged.
 */
package com.oracle.cie.common.carbdiff;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers entries that are included only when something else changed, by default the helpset
 * files.
 */
public class DependentDiffHandler
{
    private static final String[] HELPSET_EXTENSIONS = { "hs", "jhm" };

    private Set<String> _dependentEntries = new HashSet<String>();

    /**
     * Remembers the entry when its extension is one of the given ones.
     *
     * @param extensions The dependent extensions, null for the helpset files.
     * @return true when the entry is dependent
     */
    public boolean includeOnlyIfChanged(String entry, String[] extensions) {
        // A null array falls back to hs and jhm. The match includes the dot, so "help/main.hs" is
        // remembered but "help/mainhs" is not; the first matching extension stops the loop.
        for (String extension : extensions == null ? HELPSET_EXTENSIONS : extensions) {
            if (entry.endsWith("." + extension)) {
                _dependentEntries.add(entry);
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for an entry that includeOnlyIfChanged remembered
     */
    public boolean verifyDependentEntry(String entry) {
        return _dependentEntries.contains(entry);
    }
}
