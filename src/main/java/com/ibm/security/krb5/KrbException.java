/*
 * Carries a Kerberos return code alongside the message; the one-argument constructor sets the code
 * to 0.
 */
package com.ibm.security.krb5;

/**
 * An error of the Kerberos code, with its Kerberos return code.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int returnCode;

    public KrbException(String message) {
        this(0, message);
    }

    public KrbException(int returnCode, String message) {
        super(message);
        this.returnCode = returnCode;
    }

    /**
     * @return the Kerberos return code, 0 where there is none.
     */
    public int returnCode() {
        return returnCode;
    }

    @Override
    public String toString() {
        // Example: the message "bad" with code 7 prints as the class name, then ": bad" and "
        // (7)"; with a null message, only the class name and " (7)" appear.
        return super.toString() + " (" + returnCode + ")";
    }
}
