/*
 * Fronts a mechanism context that is created lazily on the first initSecContext or
 * acceptSecContext call, through the manager, for the mechanism fixed at construction. Until then
 * the request methods, lifetime and channel binding only fill fields. On creation they are handed
 * to the mechanism once, so changes made after the first token never reach it. Per-message calls
 * go through established(). The state getters read the mechanism's granted services once a context
 * exists, and the requested bits before. Dispose and export both drop the mechanism context, after
 * which the object behaves as if nothing had been negotiated.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSS-API GSSContext interface. Until the
 * mechanism's context exists it keeps what the caller asks for; then it
 * hands each call on to the mechanism's context.
 */
public class GSSContextImpl implements GSSContext {

    /** The services of a context, as bits */
    public static final int MUTUAL_AUTH = 1;
    public static final int REPLAY_DET = 2;
    public static final int SEQUENCE_DET = 4;
    public static final int CRED_DELEG = 8;
    public static final int ANONYMITY = 16;
    public static final int CONF = 32;
    public static final int INTEG = 64;
    /**
     * TRANSFERABLE and PROT_READY have no request method, so their state only ever comes from the
     * mechanism context's getServices.
     */
    public static final int TRANSFERABLE = 128;
    public static final int PROT_READY = 256;

    private final GSSManagerImpl manager;
    private final boolean initiator;
    private GSSName peer;
    private Oid mech;
    private GSSCredential myCred;
    private int lifetime;
    /**
     * The OR of requested service bits, passed to the mechanism when its context is created.
     */
    private int services;
    private ChannelBinding channelBinding;
    /**
     * Null before the first token call and after dispose or export; several getters switch on
     * this.
     */
    private GSSContextSpi context;

    /**
     * A null mechanism becomes the first registered one, and defaultMech throws BAD_MECH when none
     * are registered.
     */
    GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
            throws GSSException {
        this.manager = manager;
        this.initiator = true;
        this.peer = peer;
        this.mech = GSSNameImpl.defaultMech(manager, mech);
        this.myCred = myCred;
        this.lifetime = lifetime;
    }

    GSSContextImpl(GSSManagerImpl manager, GSSCredential myCred) throws GSSException {
        this.manager = manager;
        this.initiator = false;
        this.myCred = myCred;
        // An acceptor takes the mechanism of its credential's first element, or the default when
        // no credential is given; lifetime stays 0 because acceptor creation never passes one.
        this.mech = GSSNameImpl.defaultMech(manager, myCred == null ? null : myCred.getMechs()[0]);
    }

    /**
     * Reads back an exported context: the mechanism Oid's DER, then the
     * mechanism's own token.
     */
    GSSContextImpl(GSSManagerImpl manager, byte[] exportedContext) throws GSSException {
        this.manager = manager;
        // An Oid's DER starts with tag 6 and a one-byte length, so for bytes 06 09 followed by
        // nine bytes, oidLen is 11 and the mechanism token starts at index 11. Because the byte is
        // signed, a length byte of 0x80 or more gives oidLen below 2 and is rejected. Inputs
        // shorter than 2 bytes give -1.
        int oidLen = exportedContext.length < 2 ? -1 : 2 + exportedContext[1];
        if (oidLen < 2 || exportedContext[0] != 6 || exportedContext.length < oidLen) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "badExportedContext");
        }
        byte[] der = new byte[oidLen];
        System.arraycopy(exportedContext, 0, der, 0, oidLen);
        byte[] token = new byte[exportedContext.length - oidLen];
        System.arraycopy(exportedContext, oidLen, token, 0, token.length);
        mech = new Oid(der);
        context = manager.createMechContext(token, mech);
        // An imported context always reports isInitiator false, whichever side exported it.
        initiator = false;
    }

    /**
     * A null buffer becomes an empty stream, so the mechanism sees no input token, as on a first
     * initSecContext call.
     */
    private static InputStream stream(byte[] buf, int offset, int len) {
        return buf == null ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(buf, offset, len);
    }

    // the mechanism context, which per-message calls need established
    private GSSContextSpi established() throws GSSException {
        // This also fires after dispose or export, since both null the context.
        if (context == null || !context.isEstablished()) {
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "contextNotEstablished");
        }
        return context;
    }

    private GSSCredentialSpi credElement() throws GSSException {
        // The cast means credentials must be GSSCredentialImpl, and element throws BAD_MECH when
        // the credential has no element for this context's mechanism.
        return myCred == null ? null : ((GSSCredentialImpl)myCred).element(mech);
    }

    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws GSSException {
        return initSecContext(stream(inputBuf, offset, len));
    }

    public int initSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        byte[] token = initSecContext(inStream);
        write(outStream, token);
        // Returns 0 when the mechanism produced no token.
        return token == null ? 0 : token.length;
    }

    private byte[] initSecContext(InputStream inStream) throws GSSException {
        if (context == null) {
            // The peer is canonicalized to the context's mechanism so the mechanism receives its
            // own name element.
            GSSNameSpi peerElement = peer == null ? null : ((GSSNameImpl)peer.canonicalize(mech)).element;
            context = manager.createMechContext(peerElement, credElement(), lifetime, mech);
            // This is the only point where requests and channel binding reach the mechanism.
            context.setRequests(services, channelBinding);
        }
        return context.initSecContext(inStream);
    }

    public byte[] acceptSecContext(byte[] inToken, int offset, int len) throws GSSException {
        return acceptSecContext(stream(inToken, offset, len));
    }

    public void acceptSecContext(InputStream inStream, OutputStream outStream) throws GSSException {
        write(outStream, acceptSecContext(inStream));
    }

    private byte[] acceptSecContext(InputStream inStream) throws GSSException {
        if (context == null) {
            // The acceptor has no target name; the mechanism learns the peer from the incoming
            // token.
            context = manager.createMechContext(credElement(), mech);
            context.setRequests(services, channelBinding);
        }
        return context.acceptSecContext(inStream);
    }

    private static void write(OutputStream out, byte[] token) throws GSSException {
        try {
            // A null token means nothing to send. The flush pushes the token through buffered
            // streams, and an IOException becomes a FAILURE GSSException.
            if (token != null) {
                out.write(token);
                out.flush();
            }
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, e.toString());
        }
    }

    public boolean isEstablished() {
        return context != null && context.isEstablished();
    }

    public void dispose() throws GSSException {
        // After this, isEstablished is false and getters fall back to the stored fields; a second
        // call does nothing.
        if (context != null) {
            context.dispose();
            context = null;
        }
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        return established().getWrapSizeLimit(qop, confReq, maxTokenSize);
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        // The byte-array forms delegate to the stream forms and collect their output in memory.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wrap(stream(inBuf, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        established().wrap(inStream, outStream, msgProp);
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        unwrap(stream(inBuf, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        established().unwrap(inStream, outStream, msgProp);
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        getMIC(stream(inMsg, offset, len), out, msgProp);
        return out.toByteArray();
    }

    public void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException {
        established().getMIC(inStream, outStream, msgProp);
    }

    public void verifyMIC(byte[] inToken, int tokOffset, int tokLen, byte[] inMsg, int msgOffset, int msgLen,
                          MessageProp msgProp) throws GSSException {
        verifyMIC(stream(inToken, tokOffset, tokLen), stream(inMsg, msgOffset, msgLen), msgProp);
    }

    public void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException {
        established().verifyMIC(tokStream, msgStream, msgProp);
    }

    /**
     * @return the mechanism Oid's DER, then the mechanism's own token; the
     * context is no longer usable here.
     */
    public byte[] export() throws GSSException {
        // The mechanism exports first, so an unestablished context throws before any bytes are
        // built. The layout matches the importing constructor, which reads the DER length from its
        // second byte.
        byte[] token = established().export();
        byte[] der = mech.getDER();
        byte[] result = new byte[der.length + token.length];
        System.arraycopy(der, 0, result, 0, der.length);
        System.arraycopy(token, 0, result, der.length, token.length);
        // The mechanism context is dropped without dispose; later per-message calls here throw
        // NO_CONTEXT.
        context = null;
        return result;
    }

    private void request(int service, boolean state) {
        // Sets or clears one bit: with services 1, requesting CONF gives 33, and then clearing
        // MUTUAL_AUTH gives 32.
        services = state ? services | service : services & ~service;
    }

    private boolean state(int service) {
        // Requested bits are reported before the context exists, and granted ones after, so a
        // value can change once negotiation starts.
        return ((context != null ? context.getServices() : services) & service) != 0;
    }

    public void requestMutualAuth(boolean state) {
        request(MUTUAL_AUTH, state);
    }

    public void requestReplayDet(boolean state) {
        request(REPLAY_DET, state);
    }

    public void requestSequenceDet(boolean state) {
        request(SEQUENCE_DET, state);
    }

    public void requestCredDeleg(boolean state) {
        request(CRED_DELEG, state);
    }

    public void requestAnonymity(boolean state) {
        request(ANONYMITY, state);
    }

    public void requestConf(boolean state) {
        request(CONF, state);
    }

    public void requestInteg(boolean state) {
        request(INTEG, state);
    }

    public void requestLifetime(int lifetime) {
        // Reaches the mechanism only when an initiator context is created, since acceptor creation
        // passes no lifetime.
        this.lifetime = lifetime;
    }

    public void setChannelBinding(ChannelBinding cb) {
        channelBinding = cb;
    }

    public boolean getCredDelegState() {
        return state(CRED_DELEG);
    }

    public boolean getMutualAuthState() {
        return state(MUTUAL_AUTH);
    }

    public boolean getReplayDetState() {
        return state(REPLAY_DET);
    }

    public boolean getSequenceDetState() {
        return state(SEQUENCE_DET);
    }

    public boolean getAnonymityState() {
        return state(ANONYMITY);
    }

    public boolean isTransferable() {
        return state(TRANSFERABLE);
    }

    public boolean isProtReady() {
        return state(PROT_READY);
    }

    public boolean getConfState() {
        return state(CONF);
    }

    public boolean getIntegState() {
        return state(INTEG);
    }

    public int getLifetime() {
        return context != null ? context.getLifetime() : lifetime;
    }

    public GSSName getSrcName() throws GSSException {
        // Null until a context exists; afterwards the mechanism's name is wrapped as a mechanism
        // name of this context's mechanism.
        return context == null ? null : new GSSNameImpl(manager, context.getSrcName(), mech);
    }

    public GSSName getTargName() throws GSSException {
        // Before a context exists this is the peer as given, which may not be a mechanism name.
        return context == null ? peer : new GSSNameImpl(manager, context.getTargName(), mech);
    }

    public Oid getMech() {
        return mech;
    }

    public GSSCredential getDelegCred() throws GSSException {
        // Null unless the mechanism granted CRED_DELEG; otherwise the mechanism's credential is
        // wrapped by the manager.
        return context == null || !state(CRED_DELEG) ? null : manager.wrapCredential(context.getDelegCred());
    }

    public boolean isInitiator() {
        return initiator;
    }
}
