/*
 * Looks up the library's messages by key in one resource bundle, which is loaded once when the
 * class is initialized, and formats them with MessageFormat where arguments are given. A missing
 * key never raises an error: the key itself stands in for the text, so callers always get a
 * printable string.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the messages of the library from its message resource.
 * A key the resource does not hold answers with the key itself,
 * followed by the arguments where there are any.
 */
public final class PropertyResource {

    private static final PropertyResource general =
            new PropertyResource(ResourceBundle.getBundle("com.ibm.security.jgss.i18n.general"));

    private final ResourceBundle bundle;

    private PropertyResource(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * @return the instance for the general messages.
     */
    public static PropertyResource getGeneralInstance() {
        return general;
    }

    /**
     * @return the message of the key, or the key where there is none.
     */
    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @return the message of the key formatted with the arguments.
     */
    public String getFormattedString(String key, Object[] args) {
        // With no arguments the text is returned as it stands, without MessageFormat, so quotes
        // and braces in it are kept literally.
        if (args == null || args.length == 0) {
            return getString(key);
        }
        if (!bundle.containsKey(key)) {
            // The key is missing, so the arguments are shown as a list; for example, key noRealm
            // with the single argument x gives "noRealm[x]".
            return key + Arrays.asList(args);
        }
        return MessageFormat.format(bundle.getString(key), args);
    }
}
