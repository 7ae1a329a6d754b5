/*
 * Writes krb5.conf text to a temporary file, points the java.security.krb5.conf property at it and
 * checks what Config.getInstance then reads: section values, integers, the default realm and the
 * DNS flag.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.KrbException;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void restore() {
        // The property is process-wide, so it is cleared to keep a later test from reading this
        // test's file, which TemporaryFolder deletes.
        System.clearProperty("java.security.krb5.conf");
    }

    private void use(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        System.setProperty("java.security.krb5.conf", f.getPath());
    }

    @Test
    public void readsSectionsAndPassesOverRealmBlocks() throws Exception {
        // The kdc line inside the braced realm block is not returned as a value of realms, and the
        // domain_realm key keeps its leading dot.
        use("# comment\n[libdefaults]\n  default_realm = TEST.REALM\n  dns_lookup_realm = true\n"
                + "  clockskew = 120\n  bad = x\n[realms]\n  TEST.REALM = {\n    kdc = kdc.test.realm\n  }\n"
                + "[domain_realm]\n  .test.realm = TEST.REALM\n");
        Config config = Config.getInstance();
        assertEquals("TEST.REALM", config.getDefaultRealm());
        assertTrue(config.useDNS_Realm());
        assertEquals(120, config.getDefaultIntValue("clockskew", "libdefaults"));
        // A non-integer value and an absent key both give Integer.MIN_VALUE instead of an
        // exception.
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("bad", "libdefaults"));
        assertEquals(Integer.MIN_VALUE, config.getDefaultIntValue("none", "libdefaults"));
        assertNull(config.getDefault("kdc", "realms"));
        assertNull(config.getDefault("default_realm", "nosection"));
        assertEquals("TEST.REALM", config.getDefault(".test.realm", "domain_realm"));
    }

    @Test
    public void noFileIsAnEmptyConfiguration() throws Exception {
        // A file that was never created yields no values and a false DNS flag, and getDefaultRealm
        // then throws KrbException.
        System.setProperty("java.security.krb5.conf", new File(tmp.getRoot(), "missing").getPath());
        Config config = Config.getInstance();
        assertFalse(config.useDNS_Realm());
        assertNull(config.getDefault("default_realm", "libdefaults"));
        try {
            config.getDefaultRealm();
            fail();
        } catch (KrbException expected) {
            // no default realm
        }
    }
}
