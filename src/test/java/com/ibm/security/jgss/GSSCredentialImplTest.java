/*
 * Checks how credentials are drawn from the Subject the caller runs as: an initiator credential
 * from a Kerberos ticket, an acceptor credential from a Kerberos key, and NO_CRED where none fits
 * or no Subject is in effect. The constructor fills one Subject with a service ticket and a krbtgt
 * ticket for alice and a key for an HTTP service principal; as() runs manager calls inside that
 * Subject. assertMajor, also used by GSSContextImplTest, expects a GSSException with a given major
 * code.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.junit.Test;

public class GSSCredentialImplTest {

    private final GSSManagerImpl manager;
    private final Subject subject = new Subject();

    public GSSCredentialImplTest() throws Exception {
        manager = GSSManagerImplTest.manager();
        KerberosPrincipal alice = new KerberosPrincipal("alice@TEST.REALM");
        long now = System.currentTimeMillis();
        // A service ticket that ends in ten minutes; because it is met first, the one-hour
        // lifetime checked later shows the credential takes the krbtgt ticket, not just the first
        // ticket found.
        subject.getPrivateCredentials().add(new KerberosTicket(new byte[] { 2 }, alice,
                new KerberosPrincipal("ldap/db1.test.realm@TEST.REALM"), new byte[16], 17, null,
                new Date(now), new Date(now), new Date(now + 600000), null, null) {
            @Override
            public int hashCode() {
                return 0; // alice's service ticket comes first in the Subject's hash order
            }
        });
        // The krbtgt ticket, valid for an hour; initiator credentials report its lifetime.
        subject.getPrivateCredentials().add(new KerberosTicket(new byte[] { 1 }, alice,
                new KerberosPrincipal("krbtgt/TEST.REALM@TEST.REALM"), new byte[16], 17, null,
                new Date(now), new Date(now), new Date(now + 3600000), null, null));
        // A version 1 key of type 17 for the HTTP service; it backs the acceptor credential.
        subject.getPrivateCredentials().add(new KerberosKey(
                new KerberosPrincipal("HTTP/host.test.realm@TEST.REALM"), new byte[16], 17, 1));
    }

    private GSSCredential as(PrivilegedExceptionAction<GSSCredential> action) throws GSSException {
        try {
            // Subject.doAs wraps checked exceptions in PrivilegedActionException; the cast unwraps
            // them, relying on the actions here throwing only GSSException.
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw (GSSException)e.getException();
        }
    }

    /**
     * If the action returns normally, fail() throws an AssertionError, which the catch does not
     * take, so the test fails.
     */
    static void assertMajor(int major, PrivilegedExceptionAction<?> action) throws Exception {
        try {
            action.run();
            fail();
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }

    @Test
    public void initiatorTakesTheTicketOfTheSubject() throws Exception {
        GSSCredential cred = as(() -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        assertEquals("alice@TEST.REALM", cred.getName().toString());
        assertEquals(GSSCredential.INITIATE_ONLY, cred.getUsage());
        assertArrayEquals(new Object[] { GSSManagerImplTest.MECH }, cred.getMechs());
        int lifetime = cred.getRemainingLifetime();
        // The lifetime is in seconds: the one-hour ticket gives at most 3600, and the lower bound
        // leaves room for time spent since setup.
        assertTrue(String.valueOf(lifetime), lifetime > 3500 && lifetime <= 3600);
        assertEquals(0, cred.getRemainingAcceptLifetime(GSSManagerImplTest.MECH));

        GSSName alice = manager.createName("alice@TEST.REALM", GSSName.NT_USER_NAME);
        GSSCredential named = as(() -> manager.createCredential(alice, 0, GSSManagerImplTest.MECH,
                GSSCredential.INITIATE_ONLY));
        // Naming alice with the default lifetime 0 gives a credential equal to the unnamed one.
        assertEquals(cred, named);
        int namedLifetime = named.getRemainingInitLifetime(GSSManagerImplTest.MECH);
        assertTrue(String.valueOf(namedLifetime), namedLifetime > 3500);
        GSSName carol = manager.createName("carol@TEST.REALM", GSSName.NT_USER_NAME);
        // carol has no ticket in the Subject.
        assertMajor(GSSException.NO_CRED, () -> as(() -> manager.createCredential(carol, 0,
                GSSManagerImplTest.MECH, GSSCredential.INITIATE_ONLY)));
    }

    @Test
    public void acceptorTakesTheKeyOfTheSubject() throws Exception {
        GSSName service = manager.createName("HTTP/host.test.realm@TEST.REALM", GSSName.NT_USER_NAME);
        GSSCredential cred = as(() -> manager.createCredential(service, 0,
                new org.ietf.jgss.Oid[] { GSSManagerImplTest.MECH }, GSSCredential.ACCEPT_ONLY));
        assertEquals(GSSCredential.ACCEPT_ONLY, cred.getUsage(GSSManagerImplTest.MECH));
        // A key-based credential reports INDEFINITE_LIFETIME.
        assertEquals(GSSCredential.INDEFINITE_LIFETIME, cred.getRemainingLifetime());
        GSSCredential unnamed = as(() -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
        assertEquals("HTTP/host.test.realm@TEST.REALM", unnamed.getName(GSSManagerImplTest.MECH).toString());

        // Acceptor and initiator credentials are not equal.
        assertFalse(unnamed.equals(as(() -> manager.createCredential(GSSCredential.INITIATE_ONLY))));
        // the ticket and the key are of two principals, so neither serves both uses
        assertMajor(GSSException.NO_CRED, () -> as(() -> manager.createCredential(GSSCredential.INITIATE_AND_ACCEPT)));
    }

    @Test
    public void outsideASubjectThereIsNoCredential() throws Exception {
        assertMajor(GSSException.NO_CRED, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        assertMajor(GSSException.NO_CRED, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
    }

    @Test
    public void addAndDispose() throws Exception {
        GSSCredential cred = as(() -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        // A second INITIATE_ONLY element for MECH is a duplicate; an ACCEPT_ONLY element under
        // OTHER is accepted and turns the overall usage into INITIATE_AND_ACCEPT.
        assertMajor(GSSException.DUPLICATE_ELEMENT, () -> as(() -> {
            cred.add(null, 0, 0, GSSManagerImplTest.MECH, GSSCredential.INITIATE_ONLY);
            return cred;
        }));
        as(() -> {
            cred.add(null, 0, 0, GSSManagerImplTest.OTHER, GSSCredential.ACCEPT_ONLY);
            return cred;
        });
        assertEquals(2, cred.getMechs().length);
        assertEquals(GSSCredential.INITIATE_AND_ACCEPT, cred.getUsage());
        // After dispose the credential lists no mechanisms and questions about MECH answer
        // BAD_MECH.
        cred.dispose();
        assertEquals(0, cred.getMechs().length);
        assertMajor(GSSException.BAD_MECH, () -> cred.getUsage(GSSManagerImplTest.MECH));
    }

    @Test
    public void subjectCredsOnlyUnlessThePropertySaysOtherwise() {
        // With the property unset the answer is true; it is cleared in finally so later tests see
        // the default again.
        assertTrue(GSSManagerImpl.useSubjectCredsOnly());
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        try {
            assertFalse(GSSManagerImpl.useSubjectCredsOnly());
        } finally {
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
        }
    }
}
