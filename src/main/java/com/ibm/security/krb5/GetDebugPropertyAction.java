/*
 * Reads one system property as a PrivilegedAction, so it can run under
 * AccessController.doPrivileged; run returns null when the property is not set.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * A privileged action that reads the Kerberos trace setting, the system
 * property com.ibm.security.krb5.debug.
 */
class GetDebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.krb5.debug");
    }
}
