/*
 * Pins down how PrincipalName parses name text: slashes split components, an unescaped @ starts
 * the realm, backslash escapes keep / and @ inside a component, and null, empty parts or a second
 * realm give KrbException.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PrincipalNameTest {

    @Test
    public void splitsComponentsAndRealm() throws Exception {
        PrincipalName name = new PrincipalName("HTTP/www.example.com@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_HST);
        assertArrayEquals(new String[] { "HTTP", "www.example.com" }, name.getNameStrings());
        assertEquals("EXAMPLE.COM", name.getRealmString());
        assertEquals(PrincipalName.KRB_NT_SRV_HST, name.getNameType());
        assertEquals("HTTP/www.example.com@EXAMPLE.COM", name.toString());

        // The escaped characters keep their backslashes in the component, a slash after the realm
        // separator belongs to the realm, and with no type given the type is KRB_NT_PRINCIPAL.
        PrincipalName escaped = new PrincipalName("a\\/b\\@c@R/S");
        assertArrayEquals(new String[] { "a\\/b\\@c" }, escaped.getNameStrings());
        assertEquals("R/S", escaped.getRealmString());
        assertEquals(PrincipalName.KRB_NT_PRINCIPAL, escaped.getNameType());

        // A name without @ has a null realm.
        assertNull(new PrincipalName("alice").getRealmString());
    }

    @Test
    public void malformedNamesAreRefused() {
        String[] bad = { null, "", "a//b", "/a", "a/", "a@", "@R", "a@R@S" };
        for (String s : bad) {
            try {
                new PrincipalName(s);
                fail(s);
            } catch (KrbException expected) {
                // as it should
            }
        }
    }

    @Test
    public void equalityIsByComponentsAndRealm() throws Exception {
        // The name type (3 versus 1) plays no part in equality or hashCode, while a missing realm
        // counts as a difference.
        assertEquals(new PrincipalName("a/b@R", 3), new PrincipalName("a/b@R", 1));
        assertEquals(new PrincipalName("a/b@R").hashCode(), new PrincipalName("a/b@R").hashCode());
        assertNotEquals(new PrincipalName("a/b@R"), new PrincipalName("a/b@S"));
        assertNotEquals(new PrincipalName("a/b@R"), new PrincipalName("a/b"));
        assertNotEquals(new PrincipalName("a/b"), new PrincipalName("a/c"));
    }
}
