/*
 * Each helper turns a message key, plus optional arguments, into text from the general
 * PropertyResource instance, then throws the matching exception. The GSSException helpers are
 * declared void but always throw. The compiler cannot know this, so callers still write a return
 * after the call, as GSSContextImpl.established does.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Raises exceptions whose messages come from the general message resource,
 * looked up by key and formatted with the given arguments.
 *
 * @see PropertyResource
 */
public final class I18NException {

    /**
     * Only the static helpers are used, so no instance is ever made.
     */
    private I18NException() {
    }

    /**
     * Throws a GSSException with the given major and minor codes.
     */
    public static void throwGSSException(int major, int minor, String key)
            throws GSSException {
        // Passes null arguments, so the message is the resource text for the key.
        throwGSSException(major, minor, key, null);
    }

    /**
     * Throws a GSSException with the given major and minor codes and a
     * message formatted with the arguments.
     */
    public static void throwGSSException(int major, int minor, String key, Object[] args)
            throws GSSException {
        // The minor code is passed through unchanged; callers in this package pass 0.
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwUnsupportedOperationException(String key) {
        throw new UnsupportedOperationException(message(key, null));
    }

    private static String message(String key, Object[] args) {
        // Every helper builds its message here, so all exception text comes from the one general
        // resource.
        return PropertyResource.getGeneralInstance().getFormattedString(key, args);
    }
}
