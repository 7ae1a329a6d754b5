/*
 * Checks the contexts a GSSManagerImpl builds for initiators, acceptors and imported tokens.
 * Requested flags, lifetime, mechanism and target are kept before establishment, while every step
 * that needs the Kerberos mechanism context ends in UNAVAILABLE. Per-message calls on a context
 * that never got established fail with NO_CONTEXT. The manager comes from
 * GSSManagerImplTest.manager(), which registers the Kerberos factory under MECH and then OTHER.
 */
package com.ibm.security.jgss;

import static com.ibm.security.jgss.GSSCredentialImplTest.assertMajor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class GSSContextImplTest {

    private final GSSManagerImpl manager;

    public GSSContextImplTest() throws Exception {
        manager = GSSManagerImplTest.manager();
    }

    @Test
    public void initiatorKeepsItsRequestsAndReachesTheKerberosFactory() throws Exception {
        GSSName peer = manager.createName("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE);
        // A null credential with OTHER as mechanism; the lifetime of 100 is reported back
        // unchanged.
        GSSContext context = manager.createContext(peer, GSSManagerImplTest.OTHER, null, 100);
        context.requestMutualAuth(true);
        context.requestConf(true);
        // The second request replaces the first, so confidentiality reads false; replay detection
        // was never asked for and stays false.
        context.requestConf(false);
        context.requestInteg(true);
        assertTrue(context.getMutualAuthState());
        assertFalse(context.getConfState());
        assertTrue(context.getIntegState());
        assertFalse(context.getReplayDetState());
        assertEquals(100, context.getLifetime());
        assertTrue(context.isInitiator());
        assertEquals(GSSManagerImplTest.OTHER, context.getMech());
        assertSame(peer, context.getTargName());
        // Nothing has been exchanged yet, so the context is not established.
        assertFalse(context.isEstablished());
        // the Kerberos context is not part of this library
        assertMajor(GSSException.UNAVAILABLE, () -> context.initSecContext(new byte[0], 0, 0));
    }

    @Test
    public void acceptorAndImportedContextsReachTheKerberosFactory() throws Exception {
        // A null credential gives an acceptor on the default mechanism, MECH, the first listed; no
        // source name is known before a token arrives.
        GSSContext acceptor = manager.createContext((GSSCredential)null);
        assertFalse(acceptor.isInitiator());
        assertEquals(GSSManagerImplTest.MECH, acceptor.getMech());
        assertNull(acceptor.getSrcName());
        assertMajor(GSSException.UNAVAILABLE, () -> acceptor.acceptSecContext(new byte[] { 1 }, 0, 1));

        // The token starts with MECH's DER and ends with two zero bytes; it is well formed enough
        // to reach the mechanism, hence UNAVAILABLE rather than DEFECTIVE_TOKEN.
        byte[] der = GSSManagerImplTest.MECH.getDER();
        byte[] exported = new byte[der.length + 2];
        System.arraycopy(der, 0, exported, 0, der.length);
        assertMajor(GSSException.UNAVAILABLE, () -> manager.createContext(exported));
        // A first byte other than the DER Oid tag 6, or tag 6 with a length of 9 but only one byte
        // after it, makes a defective token.
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> manager.createContext(new byte[] { 5, 1, 0 }));
        assertMajor(GSSException.DEFECTIVE_TOKEN, () -> manager.createContext(new byte[] { 6, 9, 1 }));
    }

    @Test
    public void perMessageCallsNeedAnEstablishedContext() throws Exception {
        // Null target, mechanism and credential with lifetime 0 still yield a context, which is
        // never established here.
        GSSContext context = manager.createContext(null, null, null, 0);
        MessageProp prop = new MessageProp(true);
        byte[] msg = { 1, 2, 3 };
        assertMajor(GSSException.NO_CONTEXT, () -> context.wrap(msg, 0, 3, prop));
        assertMajor(GSSException.NO_CONTEXT, () -> context.unwrap(msg, 0, 3, prop));
        assertMajor(GSSException.NO_CONTEXT, () -> context.getMIC(msg, 0, 3, prop));
        // verifyMIC returns nothing, so the lambda returns null to fit PrivilegedExceptionAction.
        assertMajor(GSSException.NO_CONTEXT, () -> {
            context.verifyMIC(msg, 0, 3, msg, 0, 3, prop);
            return null;
        });
        assertMajor(GSSException.NO_CONTEXT, () -> context.getWrapSizeLimit(0, true, 100));
        assertMajor(GSSException.NO_CONTEXT, () -> context.export());
        // Disposing a context that was never established raises no exception.
        context.dispose();
    }
}
