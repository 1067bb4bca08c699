/*
 * Probes once whether the ELF reader class can be loaded, and keeps the answer in a single shared
 * instance created when this class initializes. The probe result never changes afterwards, so
 * isLoaded is fixed for the life of the class.
 */
package com.oracle.cie.common.util;

import java.util.logging.Logger;

/**
 * Tells whether ELF files can be compared, that is whether the ELF reader is on the class path.
 */
public class ElfDiffHelper
{
    private static Logger _log = Logger.getLogger(ElfDiffHelper.class.getName());

    private static final ElfDiffHelper _instance = new ElfDiffHelper();

    private boolean _loaded;

    private ElfDiffHelper() {
        try {
            Class.forName("net.fornwall.jelf.ElfFile");
            _loaded = true;
        }
        catch (ClassNotFoundException e) {
            // A missing class is only logged, so _loaded stays false and no exception reaches the
            // caller.
            _log.info("ELF reader not found, ELF files are compared by bytes.");
        }
    }

    public static ElfDiffHelper getInstance() {
        return _instance;
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /**
     * @return the extensions of the ELF files that are compared by section
     */
    public String[] getExtensions() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        return new String[] { "so", "o" };
    }
}
