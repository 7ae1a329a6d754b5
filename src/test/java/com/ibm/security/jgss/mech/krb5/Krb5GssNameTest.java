/*
 * Checks Krb5GssName as Krb5MechFactory builds it from strings, bytes and export tokens. A
 * temporary krb5.conf sets TEST.REALM as the default realm so that names without a realm get one.
 * The tests cover parsing, realm lookup, the export round trip and refusals with BAD_NAME or
 * BAD_NAMETYPE; assertMajor here is also used by SignSealAlgorithmsTest.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Krb5GssNameTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private final Krb5MechFactory factory = new Krb5MechFactory();

    @BeforeClass
    public static void krb5conf() throws Exception {
        File f = tmp.newFile("krb5.conf");
        Files.write(f.toPath(), "[libdefaults]\n default_realm = TEST.REALM\n".getBytes("UTF-8"));
        // Set before any test builds a name, and cleared afterwards so other test classes don't
        // read this file.
        System.setProperty("java.security.krb5.conf", f.getPath());
    }

    @AfterClass
    public static void restore() {
        System.clearProperty("java.security.krb5.conf");
    }

    @Test
    public void userNameWithRealm() throws Exception {
        Krb5GssName name = (Krb5GssName)factory.getNameElement("alice@TEST.REALM", GSSName.NT_USER_NAME);
        assertEquals("alice@TEST.REALM", name.toString());
        assertEquals(GSSName.NT_USER_NAME, name.getStringNameType());
        assertEquals("TEST.REALM", name.getRealm());
        assertFalse(name.isAnonymousName());
    }

    @Test
    public void hostBasedServiceIsLowercasedWithTheDefaultRealm() throws Exception {
        // The host part is lowercased while the service part is kept as given.
        Krb5GssName name = (Krb5GssName)factory.getNameElement("HTTP@Web.Example.COM", GSSName.NT_HOSTBASED_SERVICE);
        // the separator before the realm is a hidden string, so only the start is pinned
        assertTrue(name.toString(), name.toString().startsWith("HTTP/web.example.com"));
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, name.getStringNameType());
        assertEquals("TEST.REALM", name.getRealm());
    }

    @Test
    public void exportedNameAndBytesReadBackEqual() throws Exception {
        Krb5GssName name = (Krb5GssName)factory.getNameElement("bob@TEST.REALM".getBytes("UTF-8"), GSSName.NT_USER_NAME);
        // The export is four bytes and then the name's bytes, 4 + 14 = 18 here; the refused tokens
        // below show those four bytes hold the length.
        byte[] exported = name.export();
        assertEquals(4 + "bob@TEST.REALM".length(), exported.length);
        Krb5GssName back = (Krb5GssName)factory.getNameElement(exported, GSSName.NT_EXPORT_NAME);
        assertTrue(back.equals(name));
        assertFalse(back.equals(factory.getNameElement("carol@TEST.REALM", GSSName.NT_USER_NAME)));
        // Anonymous names never equal each other, even with the same string.
        assertFalse(new Krb5GssName("x", GSSName.NT_ANONYMOUS).equals(new Krb5GssName("x", GSSName.NT_ANONYMOUS)));
    }

    @Test
    public void badNamesAndNameTypesAreRefused() throws Exception {
        // An empty service, an empty host and a second @ are each refused.
        String[] hostBased = { "@host", "svc@", "svc@a@b" };
        for (String s : hostBased) {
            assertMajor(GSSException.BAD_NAME, () -> factory.getNameElement(s, GSSName.NT_HOSTBASED_SERVICE));
        }
        assertMajor(GSSException.BAD_NAME, () -> factory.getNameElement((String)null, GSSName.NT_USER_NAME));
        assertMajor(GSSException.BAD_NAME, () -> factory.getNameElement((byte[])null, GSSName.NT_USER_NAME));
        // The length field says 9 but only one byte follows.
        assertMajor(GSSException.BAD_NAME, () -> factory.getNameElement(new byte[] { 0, 0, 0, 9, 'a' }, GSSName.NT_EXPORT_NAME));
        // Two bytes are too few for the four-byte length.
        assertMajor(GSSException.BAD_NAME, () -> factory.getNameElement(new byte[] { 0, 0 }, GSSName.NT_EXPORT_NAME));
        // the Kerberos principal name type's Oid is hidden, so it is left out, not listed as null
        assertFalse(Arrays.asList(factory.getNameTypes()).contains(null));
        // An Oid that is no known name type gives BAD_NAMETYPE.
        assertMajor(GSSException.BAD_NAMETYPE, () -> factory.getNameElement("x", new Oid("1.2.3.4.6")));
    }

    /**
     * Lets the lambdas below throw GSSException.
     */
    interface Call {
        Object run() throws GSSException;
    }

    static void assertMajor(int major, Call call) {
        try {
            call.run();
            fail();
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }
}
