/*
 * Parses the string form of a principal once, in the constructor, into a component array, an
 * optional realm and a name type that the caller supplies; the object cannot be changed
 * afterwards. toString rebuilds the string from those parts, and equality and hashing rest on the
 * components and realm alone.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.PropertyResource;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Kerberos principal name: its components, its realm and its name type.
 * In the string form the components are separated by '/' and the realm
 * follows an '@'; a backslash escapes the character after it.
 */
public class PrincipalName {

    /** Name type not known */
    public static final int KRB_NT_UNKNOWN = 0;
    /** A user or other principal */
    public static final int KRB_NT_PRINCIPAL = 1;
    /** A service and the host it runs on */
    public static final int KRB_NT_SRV_HST = 3;

    private final String[] components;
    private final String realm;
    private final int nameType;

    public PrincipalName(String name) throws KrbException {
        this(name, KRB_NT_PRINCIPAL);
    }

    public PrincipalName(String name, int nameType) throws KrbException {
        if (name == null || name.length() == 0) {
            throw malformed(name);
        }
        ArrayList parts = new ArrayList();
        String realmPart = null;
        int start = 0;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // The backslash exempts the next character from the separator checks; both characters
            // stay in the component text, and a trailing backslash simply ends the loop.
            if (c == '\\') {
                i++;
            } else if (c == '@' && realmPart != null) {
                // A second unescaped '@' is rejected.
                throw malformed(name);
            } else if (c == '/' && realmPart == null || c == '@') {
                parts.add(name.substring(start, i));
                start = i + 1;
                if (c == '@') {
                    realmPart = "";
                }
            }
        }
        if (realmPart == null) {
            parts.add(name.substring(start));
        } else {
            // Everything after the '@' is the realm; with no '@', the tail is the last component.
            realmPart = name.substring(start);
        }
        // Rejects empty parts, as in "a//b", "@R" or "a@".
        if (parts.contains("") || "".equals(realmPart)) {
            throw malformed(name);
        }
        this.components = (String[])parts.toArray(new String[parts.size()]);
        this.realm = realmPart;
        this.nameType = nameType;
    }

    private static KrbException malformed(String name) {
        return new KrbException(PropertyResource.getGeneralInstance()
                .getFormattedString("malformedPrincipal", new Object[] { name }));
    }

    public int getNameType() {
        return nameType;
    }

    /**
     * @return the components of the name.
     */
    public String[] getNameStrings() {
        // Returns a copy, so callers cannot change the parsed name through the array.
        return (String[])components.clone();
    }

    /**
     * @return the realm, or null where the name has none.
     */
    public String getRealmString() {
        return realm;
    }

    @Override
    public String toString() {
        // components always holds at least one entry, because the constructor rejects an empty
        // name and always adds a part.
        StringBuffer sb = new StringBuffer(components[0]);
        for (int i = 1; i < components.length; i++) {
            sb.append('/').append(components[i]);
        }
        if (realm != null) {
            sb.append('@').append(realm);
        }
        return sb.toString();
    }

    /**
     * Names are equal when their components and realms are.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName)o;
        // The name type is not compared, so the same text parsed with KRB_NT_PRINCIPAL and with
        // KRB_NT_SRV_HST is equal.
        return Arrays.equals(components, other.components)
                && (realm == null ? other.realm == null : realm.equals(other.realm));
    }

    @Override
    public int hashCode() {
        // Hashing the rebuilt string agrees with equals, since both ignore the name type.
        return toString().hashCode();
    }
}
