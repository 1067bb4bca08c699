/*
 * Lists the ways a changed file reaches a delta carb, each with the lowercase name stored in a
 * FileTarget action. The test helpers hand one to the resolver, and tests check results by
 * comparing getXmlName with getAction.
 */
package com.oracle.cie.gdr.carbdiff;

/**
 * The ways a changed file reaches a delta carb.
 */
public enum Strategy
{
    Injection("injection"),
    Replacement("replacement"),
    ReplacementInUse("replacementInUse"),
    Upgrade("upgrade"),
    Delete("delete");

    /**
     * Matches FileTarget.getAction of resolved targets, e.g. Injection gives "injection".
     */
    private final String _xmlName;

    private Strategy(String xmlName) {
        _xmlName = xmlName;
    }

    /**
     * @return the name of the strategy as written in a target's action
     */
    public String getXmlName() {
        return _xmlName;
    }

    public boolean isInjection() {
        return this == Injection;
    }

    public boolean isReplacement() {
        return this == Replacement;
    }

    public boolean isReplacementInUse() {
        return this == ReplacementInUse;
    }

    public boolean isUpgrade() {
        return this == Upgrade;
    }
}
