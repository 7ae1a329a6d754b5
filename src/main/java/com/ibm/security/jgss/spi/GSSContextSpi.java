/*
 * Declares the calls a mechanism's context must answer, in three groups. Establishment works
 * through init or accept steps fed with peer tokens. Queries cover the context's names, lifetime
 * and delegated credential. Per-message protection streams data from an InputStream to an
 * OutputStream.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A mechanism's security context, to which GSSContextImpl hands on its calls.
 * The services of a context are bits of an int, as GSSContextImpl defines them.
 */
public interface GSSContextSpi {

    /**
     * Hands on the services that the caller asks for and its channel bindings.
     */
    void setRequests(int services, ChannelBinding channelBinding) throws GSSException;

    /**
     * @return the services that the context provides.
     */
    int getServices();

    /**
     * Takes the peer's token from the stream and returns the token to send back; isEstablished
     * tells whether more steps are needed.
     */
    byte[] initSecContext(InputStream inStream) throws GSSException;

    byte[] acceptSecContext(InputStream inStream) throws GSSException;

    boolean isEstablished();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    /**
     * The largest input whose wrapped token still fits within maxTokenSize for the given QOP and
     * confidentiality request.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException;

    /**
     * wrap and getMIC write tokens to the output stream and unwrap writes the recovered data;
     * verifyMIC reads both the token and the message. msgProp carries the QOP and the
     * confidentiality state in both directions.
     */
    void wrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    void unwrap(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    void getMIC(InputStream inStream, OutputStream outStream, MessageProp msgProp) throws GSSException;

    void verifyMIC(InputStream tokStream, InputStream msgStream, MessageProp msgProp) throws GSSException;

    /**
     * @return the mechanism's part of the exported context token.
     */
    byte[] export() throws GSSException;

    void dispose() throws GSSException;
}
