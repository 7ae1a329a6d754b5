/*
 * Parses the file in one pass of the constructor into a map from section names to name and value
 * maps; the getters only look values up. getInstance opens and parses the file again on every
 * call, so later changes to the file or to the system property are seen. Lookups of absent entries
 * give null or a marker value instead of failing, except in getDefaultRealm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * The Kerberos configuration, read from the krb5.conf file that the system
 * property java.security.krb5.conf names, else from /etc/krb5.conf. It
 * holds the name = value lines of each [section]; the blocks in braces,
 * such as the realms, are passed over. A missing file is an empty
 * configuration.
 */
public class Config {

    private static final Krb5Debug debug = new Krb5Debug();

    // section name -> (name -> value)
    private final HashMap sections = new HashMap();

    private Config(File file) throws KrbException {
        // An absent file leaves the map empty, so every lookup comes back null.
        if (!file.exists()) {
            return;
        }
        HashMap section = null;
        int depth = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                // A header starts a new map and resets the depth; a header repeated later replaces
                // the earlier section's map.
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = new HashMap();
                    sections.put(line.substring(1, line.length() - 1).trim(), section);
                    depth = 0;
                } else if (line.endsWith("{")) {
                    depth++;
                } else if (line.startsWith("}")) {
                    depth--;
                } else if (depth == 0 && section != null && line.indexOf('=') > 0
                        && !line.startsWith("#") && !line.startsWith(";")) {
                    int eq = line.indexOf('=');
                    // Splits at the first '=', so "a = b=c" stores a with the value "b=c".
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // The failure is traced, then turned into a KrbException whose text names the file and
            // the error.
            debug.out(Krb5Debug.CONFIG, e);
            throw new KrbException(PropertyResource.getGeneralInstance()
                    .getFormattedString("configNotRead", new Object[] { file, e }));
        }
    }

    /**
     * Reads the configuration file as it is now.
     */
    public static Config getInstance() throws KrbException {
        String name = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        return new Config(new File(name));
    }

    /**
     * @return the value of name in the section, or null where there is none.
     */
    public String getDefault(String name, String section) {
        HashMap values = (HashMap)sections.get(section);
        return values == null ? null : (String)values.get(name);
    }

    /**
     * @return the value of name in the section as a number, or
     * Integer.MIN_VALUE where there is none.
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        try {
            // A missing value and an unparsable one such as "10s" both give Integer.MIN_VALUE, so
            // callers cannot tell them apart.
            return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * @return whether realms are looked up through DNS (dns_lookup_realm).
     */
    public boolean useDNS_Realm() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; "yes", a missing
        // entry or any other text gives false.
        return Boolean.parseBoolean(getDefault("dns_lookup_realm", "libdefaults"));
    }

    /**
     * @return the default realm (default_realm).
     * @exception KrbException where the configuration names none.
     */
    public String getDefaultRealm() throws KrbException {
        String realm = getDefault("default_realm", "libdefaults");
        if (realm == null) {
            throw new KrbException(PropertyResource.getGeneralInstance().getString("noDefaultRealm"));
        }
        return realm;
    }
}
