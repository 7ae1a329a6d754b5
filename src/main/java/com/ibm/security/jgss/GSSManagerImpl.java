package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * <p>
 * This class implements the GSS-API GSSManager abstract class.
 *
 */

public class GSSManagerImpl extends GSSManager {

    /**
     * A constant for the Kerberos v5 mechanism Oid.
     */
    public static Oid MECH_TYPE_KRB5;
    /**
     * A constant for the Kerberos v5 RFC 1510 mechanism Oid.
     */
    public static Oid MECH_TYPE_KRB5_RFC1510;
    /**
     * The Oid of SPKM 1  mechanism
     */
    public static Oid MECH_TYPE_SPKM1;
    /**
     * The Oid of SPKM 2  mechanism
     */
    public static Oid MECH_TYPE_SPKM2;
    /**
     * The Oid of the SPNEGO pseudo mechanism
     */
    public static Oid MECH_TYPE_SPNEGO;

    // Class specific information
    /**
     * The mechanism registry which keeps track of the mechanisms and their providers.
     */
    private MechanismRegistry mechRegistry = null;

    private static final String encodedStrings[] = {
            getString(""),
            getString(""),
            getString(""),
            getString(""),
            getString(""),
            getString(""),
            getString(""),
            getString(""),
    };

    static {
        try {
            MECH_TYPE_KRB5 = new Oid(encodedStrings[5]);
            MECH_TYPE_KRB5_RFC1510 = new Oid(encodedStrings[6]);
            MECH_TYPE_SPKM1 = new Oid(encodedStrings[3]);
            MECH_TYPE_SPKM2 = new Oid(encodedStrings[7]);
            MECH_TYPE_SPNEGO = new Oid(encodedStrings[4]);
        } catch (Exception e) {
            (new Debug()).out(Debug.OPTS_CAT_CREDENTIAL, getString("") + e);
        }
    }

    /**
     * Property key representing the beginning of one of the GSS specific provider
     * properties.
     */
    public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";

    /**
     * Length of the GSS specific provider property prefix.
     */
    public final static int GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX.length();

    // Constructor
    public GSSManagerImpl() throws GSSException {
        mechRegistry = new MechanismRegistry();
    }

    /**
     * Returns an array of mechanisms which are installed on the machine
     * and are on the Registry list.
     * @return  an  <code>Oid[]</code> indicating the mechanisms that are
     * installed on this machine.
     */
    @Override
    public Oid[] getMechs() {
        return mechRegistry.getMechs();
    }

    /**
     * Returns an array of mechanisms which can be used for names
     * generated  based on the input type.
     *
     * @param type
     *
     * @return an <code>Oid[]</code> indicating the available mechanisms
     * for the name type.
     */
    @Override
    public Oid[] getMechsForName(Oid type) {
        return mechRegistry.getMechsForName(type);
    }


    /**
     * Returns an array of names supported by the plugged providers
     * for the input mechanism.
     *
     * @param mechs
     *
     * @return an <code>Oid[]</code> indicating the supported names for the mechanism.
     *
     * @exception GSSException
     */

    @Override
    public Oid[] getNamesForMech(Oid mechs) throws GSSException {
        return mechRegistry.getNamesForMech(mechs);
    }

    /**
     * Creates a GSSName of one of the nameTypes in nameTypes.
     *
     * @param nameStr
     * @param nameType
     *
     * @return <code>GSSName</code> representing the name
     *
     * @exception GSSException
     */

    @Override
    public GSSName createName(String nameStr, Oid nameType)
            throws GSSException {

        return new GSSNameImpl(this, nameStr, nameType);
    }

    /**
     * Creates a <code>GSSName</code> from the given name in the given format.
     *
     * @param nameBytes
     * @param nameType
     *
     * @return <code>GSSName</code> representing the name
     *
     * @exception GSSException
     */

    @Override
    public GSSName createName(byte[] nameBytes, Oid nameType)
            throws GSSException {

        return new GSSNameImpl(this, nameBytes, nameType);
    }

    /**
     * Creates a GSSName of one of the nameTypes in nameTypes.
     *
     * @param nameStr
     * @param nameType
     * @param mechType
     *
     * @return <code>GSSName</code> representing the name
     *
     * @exception GSSException
     */

    @Override
    public GSSName createName(String nameStr, Oid nameType, Oid mechType)
            throws GSSException {

        return new GSSNameImpl(this, nameStr, nameType, mechType);
    }

    /**
     * Creates a <code>GSSName</code> from the given name in the given format.
     *
     * @param nameBytes
     * @param nameType
     * @param mechType
     *
     * @return <code>GSSName</code> representing the name
     *
     * @exception GSSException
     */

    @Override
    public GSSName createName(byte[] nameBytes, Oid nameType, Oid mechType)
            throws GSSException {


        return new GSSNameImpl(this, nameBytes, nameType, mechType);
    }

    /**
     * Returns default credentials of requested usage.
     *
     * @param usage
     *
     * @return <code>GSSCredential</code> representing the name
     *
     * @exception GSSException
     */

    @Override
    public GSSCredential createCredential(int usage) throws GSSException {
        return new GSSCredentialImpl(this, usage);
    }

    /**
     * Returns a <code>GSSCredential</code> from the name representing the
     * object to be given credentials.
     *
     * @param name
     * @param lifetime
     * @param mech
     * @param usage
     *
     * @return <code>GSSCredential</code> suitable for the input parameters
     *
     * @exception GSSException
     */

    @Override
    public GSSCredential createCredential(GSSName name, int lifetime,
                                          Oid mech, int usage) throws GSSException {

        return new GSSCredentialImpl(this, name, lifetime, mech, usage);

    }

    /**
     * Returns a <code>GSSCredential</code> from the name representing the
     * object to be given credentials.
     *
     * @param name
     * @param lifetime
     * @param mechType
     * @param usage
     *
     * @return <code>GSSCredential</code> suitable for the input parameters
     *
     * @exception GSSException
     */

    @Override
    public GSSCredential createCredential(GSSName name, int lifetime,
                                          Oid[] mechType, int usage) throws GSSException {

        return new GSSCredentialImpl(this, name, lifetime,
                mechType, usage);
    }

    /**
     *
     * @param peer
     * @param mech
     * @param myCred
     * @param lifetime
     *
     * @return <code>GSSContext</code> suitable for the input parameters
     *
     * @exception GSSException
     */



    @Override
    public GSSContext createContext(GSSName peer,
                                    Oid mech,
                                    GSSCredential myCred,
                                    int lifetime) throws GSSException {
        return new GSSContextImpl(this, peer, mech, myCred, lifetime);
    }

    /**
     *
     * @param myCred
     *
     * @return <code>GSSContext</code> suitable for the input parameters
     *
     * @exception GSSException
     */

    @Override
    public GSSContext createContext(GSSCredential myCred) throws GSSException {
        return new GSSContextImpl(this, myCred);
    }

    /**
     * Imports the exported Context from a remote peer.
     *
     * @param exportedContext
     *
     * @return <code>GSSContext</code> suitable for the input parameters
     *
     * @exception GSSException
     */

    @Override
    public GSSContext createContext(byte[] exportedContext)
            throws GSSException {
        return new GSSContextImpl(this, exportedContext);
    }


    /**
     *
     * Used to add a security provider to the registered list of providers.
     * The mechType indicates the list of mechanism where this provider
     * (if registered) will be queried first.
     *
     * @param provider
     * @param mechType
     *
     * @exception GSSException
     */
    @Override
    public void addProviderAtFront(Provider provider, Oid mechType)
            throws GSSException {
        // call the registry and let that method do the work
        mechRegistry.addProviderAtFront(provider, mechType);
    }

    /**
     *
     * Used to add a security provider to the registered list of providers.
     * The mechType indicates the list of mechanism where this provider
     * (if registered) will be queried last.
     *
     * @param provider
     * @param mechType
     *
     * @exception GSSException
     */
    @Override
    public void addProviderAtEnd(Provider provider, Oid mechType)
            throws GSSException {
        // call the registry and let that method do the work
        mechRegistry.addProviderAtEnd(provider, mechType);
    }

    /**
     * Returns true unless the subject-creds-only property is set to a value other than true.
     *
     * @return false only if this property has been set to something other than true.
     */
    public static boolean useSubjectCredsOnly() {
        String useSubjectCredsOnlyProperty = AccessController.doPrivileged(
                new SubjectCredsOnlyPropertyAction());

        if (useSubjectCredsOnlyProperty == null) {
            return true;
        } else {
            return new Boolean(useSubjectCredsOnlyProperty).booleanValue();
        }
    }

    /**
     * Returns the Kerberos mechanism Oid.
     *
     * @return Oid
     */
    static final Oid getKrb5MechType() {
        return MECH_TYPE_KRB5;
    }

    /**
     *
     * Constructs the MechanismFactory for a mechanism.
     *
     * @param mechType The Oid of the desired mechanism.
     * @see GSSManagerImpl
     * @see MechanismFactory
     */
    MechanismFactory getMechFactory(Oid mechType) {
        return mechRegistry.getMechFactory(mechType);
    }

    /**
     *
     * Constructs the GSSNameSpi for a mechanism.
     *
     * @param nameStr The printable form of the name.
     * @param nameType The Oid form of the name.
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    GSSNameSpi createNameSpi(String nameStr, Oid nameType, Oid mechOid)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[1], new String[] { mechOid.toString() });
        }

        return factory.getNameElement(nameStr, nameType);
    }

    /**
     *
     * Constructs a GSSNameSpi for a mechanism.
     *
     * @param nameBytes The external form of the name.
     * @param nameType The Oid form of the name.
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    GSSNameSpi createNameSpiFromBytes(byte[] nameBytes, Oid nameType, Oid mechOid)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[1], new String[] { mechOid.toString() });
        }

        return factory.getNameElement(nameBytes, nameType);
    }

    /**
     *
     * Constructs the GSSCredentialSpi for a mechanism.
     *
     * @param name the name for the desired credential
     * @param initLifetime the lifetime in seconds for credentials to be acquired for initiation
     * @param acceptLifetime the lifetime in seconds for credentials to be acquired for acceptance
     * @param usage the usage of the credential
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    public GSSCredentialSpi createMechCredential(GSSNameSpi name,
                                                int initLifetime, int acceptLifetime,
                                                int usage, Oid mechOid)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[0], new String[] { mechOid.toString() });
        }

        return factory.getCredentialElement(name, initLifetime, acceptLifetime, usage);
    }

    /**
     *
     * Constructs the GSSContextSpi for a mechanism.
     *
     * @param peer The name of the target that we wish to establish a security context with.
     * @param myCred Credentials of the initiator, null means default credentials
     * @param lifetime The preferred lifetime in seconds, 0 means default lifetime.
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    public GSSContextSpi createMechContext(GSSNameSpi peer,
                                           GSSCredentialSpi myCred, int lifetime,
                                           Oid mechOid)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[2], new String[] { mechOid.toString() });
        }

        return factory.getMechanismContext(peer,
                myCred, lifetime);
    }

    /**
     *
     * Constructs the GSSContextSpi for an acceptor.
     *
     * @param myCred Credentials of the acceptor, null means default credentials
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi myCred, Oid mechOid)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[2], new String[] { mechOid.toString() });
        }

        return factory.getMechanismContext(myCred);
    }

    /**
     *
     * Constructs the GSSContextSpi (SPNEGO impersonate).
     *
     * @param impersonateCred Credentials to impersonate.
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    public GSSContextSpi createMechContext(GSSCredentialSpi impersonateCred, Oid mechOid, GSSContext ctx)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[2], new String[] { mechOid.toString() });
        }

        return factory.getMechanismContext(impersonateCred, ctx);
    }

    /**
     *
     * Constructs the GSSContextSpi for an acceptor.
     *
     * @param exportedContext an exported context token
     * @param mechOid The Oid of the desired mechanism.
     * @see MechanismFactory
     */
    public GSSContextSpi createMechContext(byte[] exportedContext, Oid mechOid)
            throws GSSException {
        MechanismFactory factory = getMechFactory(mechOid);

        if (factory == null) /* unsupported mechanism */ {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0,
                    encodedStrings[2], new String[] { mechOid.toString() });
        }

        return factory.getMechanismContext(exportedContext);
    }

    /**
     *
     * Constructs the GSSNameImpl for an acceptor by wrapping
     * a pre-initialized mech name.
     *
     * @param nameSpi
     */
    public GSSNameImpl createName(GSSNameSpi nameSpi)
            throws GSSException {
        return new GSSNameImpl(this, nameSpi);
    }

    /**
     *
     * Constructs the GSSCredentialImpl for an acceptor by wrapping
     * a pre-initialized mech credential.
     *
     * @param credSpi
     */
    GSSCredentialImpl wrapCredential(GSSCredentialSpi credSpi)
            throws GSSException {
        return new GSSCredentialImpl(this, credSpi);
    }

    // Decodes an obfuscated string literal
    private static String getString(String encoded) {
        char buf[] = encoded.toCharArray();
        int len = buf.length;

        if (len >= 2) {
            buf = getString(buf,
                    0,
                    buf.length);
        } else if (len == 1) {
            buf[0] ^= 0x2e;
            buf = getString(buf,
                    0,
                    buf.length);
        }

        return new String(buf).intern();
    }

    private static char[] getString(char[] buf,
                                    int start,
                                    int count) {
        for (int i = 0, j = start, k = start + count; ; ) {
            if (j >= k)
                break;
            switch (i % 5) {
                case 0:
                    buf[j] ^= 0x43;
                    break;
                case 1:
                    buf[j] ^= 0x20;
                    break;
                case 2:
                    buf[j] ^= 0x5f;
                    break;
                case 3:
                    buf[j] ^= 0x44;
                    break;
                default:
                    buf[j] ^= 0x2e;
                    break;
            }

            j++;
            i++;
        }

        return buf;
    }

}
