package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * BooleanPropertyAction is a privileged action that obtains the value
 * of a fixed boolean system property.
 *
 * @see java.security.PrivilegedAction
 */
class BooleanPropertyAction implements PrivilegedAction<Boolean> {

    public Boolean run() {
        return new Boolean(Boolean.getBoolean(propertyName));
    }
    private static final String propertyName;
    static {
        // decode the property name: XOR with a repeating five-value key
        char[] carr = "".toCharArray();
        int len = carr.length, i = 0;
        while (i < len) {
            switch (i % 5) {
                case 0:
                    carr[i] ^= 0x72;
                    break;
                case 1:
                    carr[i] ^= 0x63;
                    break;
                case 2:
                    carr[i] ^= 0x1f;
                    break;
                case 3:
                    carr[i] ^= 0x73;
                    break;
                default:
                    carr[i] ^= 0x4;
                    break;
            }
            i++;
        }
        propertyName = new String(carr).intern();
    }
}
