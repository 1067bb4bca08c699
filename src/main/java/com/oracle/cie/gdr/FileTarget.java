/*
 * Describes one file of a carb as a pair of paths: where it sits inside the carb (source) and
 * where it is installed (dest). It also carries flags fixed at construction and an action that a
 * resolver sets later. Tests key result maps by getDest and open getSource as a file path, so a
 * resolver may repoint the source through setSource while dest stays fixed.
 */
package com.oracle.cie.gdr;

/**
 * A file of a carb: the entry path inside the carb (source) and the path where the file is
 * installed (dest), with the action that a resolver assigns to it.
 */
public class FileTarget
{
    private String  _source;

    private String  _dest;

    /**
     * Null from construction until setAction is called; holds a Strategy xml name such as
     * "injection".
     */
    private String  _action;

    private boolean _directory;

    /**
     * Given as true for every target that the tests build.
     */
    private boolean _patchable;

    private boolean _forced;

    /**
     * Creates a <code>FileTarget</code>.
     *
     * @param source The entry path inside the carb.
     * @param dest The path where the file is installed.
     * @param directory Whether the target is a directory.
     * @param patchable Whether a patch may change the target.
     * @param forced Whether the target is always included in a delta.
     */
    public FileTarget(String source, String dest, boolean directory, boolean patchable, boolean forced) {
        _source    = source;
        _dest      = dest;
        _directory = directory;
        _patchable = patchable;
        _forced    = forced;
    }

    public String getSource() {
        return _source;
    }

    /**
     * Source is the only path that can change after construction; dest has no setter.
     */
    public void setSource(String source) {
        _source = source;
    }

    public String getDest() {
        return _dest;
    }

    /**
     * @return the xml name of the resolved strategy, null until resolved
     */
    public String getAction() {
        return _action;
    }

    public void setAction(String action) {
        _action = action;
    }

    public boolean isDirectory() {
        return _directory;
    }

    public boolean isPatchable() {
        return _patchable;
    }

    public boolean isForced() {
        return _forced;
    }

    @Override
    public String toString() {
        // Leaves out the directory, patchable and forced flags, so two targets that differ only in
        // those print the same.
        return "FileTarget[source=" + _source + ", dest=" + _dest + ", action=" + _action + "]";
    }
}
