/*
 * Checked exception that wraps whatever made a carb comparison fail; it takes only a cause, so its
 * message is the cause's toString.
 */
package com.oracle.cie.gdr.carbdiff;

/**
 * Signals that a carb comparison failed.
 */
public class CarbDiffException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CarbDiffException(Throwable cause) {
        super(cause);
    }
}
