/*
 * Supplies the com.ibm.security.jgss.debug value, or null when unset, as a PrivilegedAction run
 * under the caller's chosen privileges.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * A privileged action that reads the jgss trace setting, the system
 * property com.ibm.security.jgss.debug.
 */
class DebugPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("com.ibm.security.jgss.debug");
    }
}
