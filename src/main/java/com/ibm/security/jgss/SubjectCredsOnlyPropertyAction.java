/*
 * Supplies javax.security.auth.useSubjectCredsOnly, or null when unset, as a PrivilegedAction run
 * under the caller's chosen privileges.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * A privileged action that reads the standard system property
 * javax.security.auth.useSubjectCredsOnly.
 */
class SubjectCredsOnlyPropertyAction implements PrivilegedAction<String> {

    public String run() {
        return System.getProperty("javax.security.auth.useSubjectCredsOnly");
    }
}
