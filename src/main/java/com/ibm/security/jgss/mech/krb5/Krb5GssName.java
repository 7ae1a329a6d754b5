/*
 * Builds and compares Kerberos principal names for the GSS layer from a string, raw bytes, an
 * export token or an existing PrincipalName. String input goes through initName, which checks the
 * requested name type and then qualifyName. For hostbased services, qualifyName uses
 * canonicalizeName to check the name and resolve the host, then picks a realm from the
 * configuration. export and parseExportedName share a 4-byte big-endian length prefix and the same
 * charset choice, so a token written by one can be read back by the other. The realm helpers turn
 * configuration failures into null rather than throwing.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5GssName implements GSSNameSpi {
    
    /**
     * Set once by a constructor; toString, export, equals and getStringNameType still check it for
     * null before use.
     */
    private PrincipalName principalName = null;
    private byte[] exportTokenId = { 4, 1 };
    
    private Debug debug = new Debug();
    /**
     * Assigned only in initName, so names built from an export token or a PrincipalName keep null
     * here and are never treated as anonymous.
     */
    private Oid nameType = null;
    
    private static Oid krb5PrincipalNameType;
    private static final Oid[] supportedNameTypes;

    /**
     * Indexed by position across the class for exception text, debug prefixes, configuration keys
     * and an OID string; being declared above the static block, it is filled before that block
     * reads strings[33].
     */
    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };
    
    static {
        try {
            // If this OID cannot be built, the field stays null and the failure is only logged.
            krb5PrincipalNameType = new Oid(strings[33]);
        }
        catch (Exception exception) {
            Debug debug = new Debug();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars("")) + exception);
        }
        Oid[] types = new Oid[] {
            GSSName.NT_HOSTBASED_SERVICE,
            GSSName.NT_USER_NAME,
            GSSName.NT_MACHINE_UID_NAME,
            GSSName.NT_STRING_UID_NAME,
            GSSName.NT_EXPORT_NAME,
            GSSName.NT_ANONYMOUS,
            GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
            krb5PrincipalNameType
        };
        // When the Kerberos OID is missing, the last array slot (which would hold null) is cut
        // off, leaving 7 entries instead of 8, so callers never see a null element.
        supportedNameTypes = krb5PrincipalNameType != null ? types
            : Arrays.copyOf(types, types.length - 1);
    }
    
    public Provider getProvider() {
        return Krb5MechFactory.getMechProvider();
    }
    
    public boolean equals(GSSNameSpi other)
    throws GSSException {
        // An anonymous name compares unequal to every name, itself included, and only another
        // Krb5GssName can match.
        if (other == null || (!(other instanceof Krb5GssName)) ||
            isAnonymousName() || other.isAnonymousName())
            return false;
        Krb5GssName otherName = (Krb5GssName)other;
        if (principalName == null || otherName.principalName == null)
            return false;
        return principalName.equals(otherName.principalName);
    }
    
    public byte[] export()
    throws GSSException {
        // A name with no principal exports as an empty array rather than failing.
        if (principalName == null)
            return new byte[0];
        try {
            String nameStr = principalName.toString();
            byte[] nameBytes = null;
            try {
                // The charset choice here must match the one in parseExportedName, or an exported
                // name will not read back as the same string.
                if (EncodingUtil.useAlternateEncoding())
                    nameBytes = nameStr.getBytes(strings[8]);
                else
                    nameBytes = nameStr.getBytes(strings[7]);
            }
            catch (Exception exception1) {
                // If the named charset is rejected, the platform default charset is used instead.
                nameBytes = nameStr.getBytes();
            }
            int length = nameBytes.length;
            ByteArrayOutputStream out =
            new ByteArrayOutputStream();
            // Writes the length as four big-endian bytes; a 17-byte name gives 00 00 00 11
            // followed by the 17 name bytes.
            out.write(length >>> 24 & 0xff);
            out.write(length >>> 16 & 0xff);
            out.write(length >>> 8 & 0xff);
            out.write(length >>> 0 & 0xff);
            out.write(nameBytes, 0, length);
            return out.toByteArray();
        }
        catch (Exception exception) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[9],
            new String[] {
                exception.toString()
            });
        }
        return null;
    }
    
    public Oid getMechanism() {
        return Krb5MechFactory.getMechOid();
    }
    
    public String toString() {
        if (principalName != null)
            return principalName.toString();
        else
            return null;
    }
    
    public boolean isAnonymousName() {
        return (nameType != null && nameType.equals(GSSName.NT_ANONYMOUS));
    }
    
    static Oid[] getNameTypes() {
        return supportedNameTypes;
    }
    
    private PrincipalName parseExportedName(byte exported[])
    throws GSSException {
        int pos = 0;
        // At least four bytes are needed for the length prefix; a shorter array is rejected before
        // any byte is read.
        if (exported.length < 4 + pos)
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[10],
            new Integer[] {
                new Integer(exported.length)
        });
        // big-endian length prefix, as written by export()
        int length = (exported[pos++] & 0xff) << 24;
        length += (exported[pos++] & 0xff) << 16;
        length += (exported[pos++] & 0xff) << 8;
        length += (exported[pos++] & 0xff) << 0;
        // A first byte of 0x80 or more makes the int negative, and a length larger than the bytes
        // that remain is also rejected; bytes after the name are ignored.
        if (length < 0 || exported.length - pos < length)
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[10],
            new Integer[] {
                new Integer(exported.length)
        });
        byte nameBytes[] = new byte[length];
        System.arraycopy(exported, pos, nameBytes, 0, length);
        String nameStr = null;
        try {
            if (EncodingUtil.useAlternateEncoding())
                nameStr = new String(nameBytes, strings[8]);
            else
                nameStr = new String(nameBytes, strings[7]);
        }
        catch (Exception exception) {
            // Falls back to the platform default charset, as export does, so the bytes round-trip
            // under the same setting.
            nameStr = new String(nameBytes);
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[12] + nameStr);
        try {
            // The decoded string is parsed with no explicit name type.
            return new PrincipalName(nameStr);
        }
        catch (KrbException krbexception) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
            krbexception.returnCode(),
            strings[11],
            new String[] {
                krbexception.toString()
            });
        }
        catch (Exception exception1) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[13],
            new String[] {
                exception1.toString()
            });
        }
        return null;
    }
    
    private void initName(String nameStr, Oid oid)
    throws GSSException {
        // A null string is rejected; a null OID is accepted and means a user name.
        if (nameStr == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6]);
        if (oid == null)
            oid = GSSName.NT_USER_NAME;
        else if (!oid.containedIn(getNameTypes())) {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
            0,
            strings[31],
            new String[] {
                oid.toString()
            });
        }
        nameType = oid;
        qualifyName(nameStr, oid);
    }
    
    Krb5GssName(String nameStr, Oid oid)
    throws GSSException {
        initName(nameStr, oid);
    }
    
    Krb5GssName(byte nameBytes[], Oid oid)
    throws GSSException {
        if (nameBytes == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6]);
        // Export tokens skip initName entirely, so no name-type check or realm qualification is
        // applied to them.
        if (oid != null && oid.equals(GSSName.NT_EXPORT_NAME)) {
            principalName = parseExportedName(nameBytes);
            return;
        }
        String nameStr = null;
        try {
        // Non-export bytes are turned into a string with the same charset rule as export, then
        // handled like string input.
        if (EncodingUtil.useAlternateEncoding())
            nameStr = new String(nameBytes, strings[8]);
        else
            nameStr = new String(nameBytes, strings[7]);
        }
        catch ( UnsupportedEncodingException uee ) {
            nameStr = new String(nameBytes);
        }
        initName(nameStr, oid);
    }
    
    Krb5GssName(PrincipalName name)
    throws GSSException {
        if (name == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6]);
        principalName = name;
    }
    
    private void qualifyName(String nameStr, Oid oid)
    throws GSSException {
        if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
            oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            String canonicalName = canonicalizeName(nameStr);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18] + canonicalName);
            int atPos;
            // the '@' before the hostname part must be found
            if ((atPos = canonicalName.indexOf('@')) == -1) {
                String separator = strings[17];
                I18NException.throwGSSException(GSSException.BAD_NAME,
                0,
                strings[15],
                new String[] {
                    separator, canonicalName
                });
            }
            // Substitute back the '@' with the '/'
            String servicePrincipal =
            canonicalName.replace('@', '/');
            // replace keeps the string length, so atPos from canonicalName still points at the
            // separator; the host is everything after it.
            String host = servicePrincipal.substring(atPos + 1);
            // Drops a trailing port, so "host:8080" becomes "host"; a colon at index 0 is left
            // alone.
            int end = host.lastIndexOf(':');
            if (end > 0) {
                host = host.substring(0, end);
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[14] + host);
            Config config = null;
            try {
                // Config is needed for every realm lookup below; if it fails to load, the call
                // ends with FAILURE.
                config = Config.getInstance();
            }
            catch (KrbException krbexception) {
                I18NException.throwGSSException(GSSException.FAILURE,
                0,
                strings[28],
                new String[] {
                    krbexception.toString()
                });
            }
            // The realm is looked up by full host first; a dotless host then falls back to the
            // default realm.
            String realm = config.getDefault(host, strings[27]);
            if (realm == null && host.indexOf('.') == -1)
                realm = getDefaultRealm();
            if (realm == null) {
                String domain = null;
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26]);
                // With a dot, the domain keeps its leading dot, e.g. ".example.com" from
                // "host.example.com".
                int dotPos = host.indexOf('.');
                if (dotPos != -1)
                    domain = host.substring(dotPos);
                if (domain != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25] + domain);
                    realm = config.getDefault(domain,
                    strings[27]);
                    if (realm == null)
                        realm = getDefaultRealm();
                    if (realm == null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[24]);
                        // The last fallback upper-cases the domain without its dot: ".example.com"
                        // gives "EXAMPLE.COM".
                        realm = domain.substring(1).toUpperCase();
                    }
                }
                else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[23]);
                    // A dotless host with no default realm falls back to this configuration value.
                    realm = config.getDefault(strings[22], strings[21]);
                }
            }
            // Only a null realm here fails the call; an empty string would pass.
            if (realm == null)
                I18NException.throwGSSException(GSSException.BAD_NAME,
                0,
                strings[20],
                new String[] {
                    servicePrincipal
                });
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19] + realm);
            nameStr = servicePrincipal + "" + realm;
        }
        else if (oid.equals(GSSName.NT_USER_NAME)) {
            Config config = null;
            try {
                config = Config.getInstance();
            }
            catch (Exception exception1) {
                I18NException.throwGSSException(GSSException.FAILURE,
                0,
                strings[28],
                new String[] {
                    exception1.toString()
                });
            }
            // A user name with no '@' gets the configuration value that the hostbased branch also
            // uses as its last realm fallback.
            if (nameStr.indexOf('@') == -1)
                nameStr = nameStr + "" + config.getDefault(strings[22], strings[21]);
        }
        // The Kerberos name type comes from the GSS OID; see nameTypeValue for the mapping.
        int type = nameTypeValue(oid);
        try {
            principalName = new PrincipalName(nameStr, type);
        }
        catch (KrbException krbexception1) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
            krbexception1.returnCode(),
            strings[11],
            new String[] {
                krbexception1.toString()
            });
        }
        catch (Exception exception) {
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[13],
            new String[] {
                exception.toString()
            });
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[16] + principalName.toString());
    }
    
    public Oid getStringNameType() {
        if (principalName == null)
            return null;
        try {
            // Any failure, including a name type that has no mapping in oidForNameType, gives null
            // rather than an exception.
            int type = principalName.getNameType();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[29] + type);
            return oidForNameType(type);
        }
        catch (Exception exception) {
            return null;
        }
    }
    
    private static Oid oidForNameType(int type)
    throws GSSException {
        Oid oid = null;
        // Only service-host, principal and unknown types map to an OID; every other type makes the
        // call throw BAD_NAMETYPE.
        switch (type) {
            default:
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                0,
                strings[32],
                new Integer[] {
                    new Integer(type)
            });
                break;
            case PrincipalName.KRB_NT_SRV_HST:
                oid = GSSName.NT_HOSTBASED_SERVICE;
                break;
            case PrincipalName.KRB_NT_PRINCIPAL:
            case PrincipalName.KRB_NT_UNKNOWN:
                oid = GSSName.NT_USER_NAME;
                break;
        }
        return oid;
    }
    
    private static int nameTypeValue(Oid oid)
    throws GSSException {
        // Machine UID, string UID, export and anonymous OIDs all fall through to KRB_NT_UNKNOWN.
        if (oid.equals(GSSName.NT_USER_NAME) || oid.equals(krb5PrincipalNameType))
            return PrincipalName.KRB_NT_PRINCIPAL;
        if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
            oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
            return PrincipalName.KRB_NT_SRV_HST;
        else
            return PrincipalName.KRB_NT_UNKNOWN;
    }
    
    private String canonicalizeName(String nameStr)
    throws GSSException {
        try {
            String separator = String.valueOf('@');
            String service = null;
            String hostName = null;
            // Without '@' the whole string is the service and the local host name is used as the
            // host.
            int hPos = nameStr.indexOf('@');
            if (hPos == -1) {
                InetAddress iNetAddr = InetAddress.getLocalHost();
                hostName = iNetAddr.getHostName();
                service = nameStr;
            } else {
                
                // Rejecting a leading '@' also makes hPos at least 1, so the charAt(hPos-1) check
                // below cannot go out of range.
                if (nameStr.startsWith(separator) || nameStr.endsWith(separator)) {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[0],
                                                    new String[] {
                                                        nameStr, separator
                                                    });
                }
                // An '@' escaped with a backslash is refused.
                if (nameStr.charAt(hPos-1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[3],
                                                    new String[] {
                                                        nameStr, separator
                                                    });
                }
                // A second '@' anywhere after the first is refused.
                int h2Pos = nameStr.indexOf('@', hPos+1);
                if (h2Pos != -1) {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[1],
                                                    new String[] {
                                                        nameStr, separator
                                                    });
                }
                
                hostName = nameStr.substring(hPos+1);
                service = nameStr.substring(0, hPos);
            }

            Config config = Config.getInstance();
            // With DNS realm lookup on, the host is resolved to an address and that address back
            // to a name; if either lookup fails, the host given is kept.
            boolean useDns = config.useDNS_Realm();
            if (useDns) {
                String canonicalHost = null;
                try {
                    canonicalHost = InetAddress.getByName(InetAddress.getByName(hostName).getHostAddress()).getHostName();
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[4] + canonicalHost);
                }
                catch (Exception exception1) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[2]);
                    canonicalHost = null;
                }

                if (canonicalHost != null) {
                    hostName = canonicalHost;
                }
            }
            
            // The host part is always lower-cased, so "HTTP@Server" becomes "HTTP@server" when DNS
            // is off.
            return service + separator + hostName.toLowerCase();
        }
        catch (GSSException gssexception) {
            // GSSExceptions from the checks above pass through unchanged; any other exception,
            // such as a failed local-host lookup or a config load error, becomes FAILURE.
            throw gssexception;
        }
        catch (Exception exception) {
            I18NException.throwGSSException(GSSException.FAILURE,
            0,
            strings[5],
            new String[] {
                exception.toString()
            });
        }
        return null;
    }
    
    /**
     * Prefers the principal's own realm and falls back to the configured default; the result can
     * still be null.
     */
    String getRealm() {
        String realm = null;
        if (principalName != null)
            realm = principalName.getRealmString();
        if (realm == null)
            realm = getDefaultRealm();
        return realm;
    }
    
    PrincipalName getPrincipalName() {
        return principalName;
    }
    
    static String toPrincipalString(String name)
    throws GSSException {
        return parsePrincipal(name).toString();
    }
    
    /**
     * A null name is replaced by a fixed service string from the table, and the name is always
     * treated as a hostbased service, so it gets the same realm lookup.
     */
    static PrincipalName parsePrincipal(String name)
    throws GSSException {
        String serviceName = name;
        if (serviceName == null) {
            serviceName = strings[30];
        }
        Krb5GssName kn = new Krb5GssName(serviceName, GSSName.NT_HOSTBASED_SERVICE);
        return kn.getPrincipalName();
    }
    
    /**
     * Returns null when the configuration cannot be loaded or has no default realm, so callers
     * must check for null.
     */
    static String getDefaultRealm() {
        Config config = null;
        try {
            config = Config.getInstance();
        }
        catch (KrbException e) {
            return null;
        }
        
        String realm = null;
        try {
            realm = config.getDefaultRealm();
        }
        catch (KrbException e) {}
        return realm;
    }

    private static String decodeString(char[] data) {
        char[] key = { 108, 115, 24, 83, 92 };
        
        int len = data.length;
        int i = 0;
        while (i < len) {
            // Each char is XORed with the key entry at its index modulo 5, so applying the method
            // twice restores the input; the result is interned.
            data[i] ^= key[i % 5];
            i++;
        }
        
        return new String(data).intern();
    }

    private static char[] decodeChars(String s) {
        char[] data = s.toCharArray();
        int l;
        do {
            l = data.length;
            // Empty arrays and arrays of two or more chars are returned unchanged.
            if (l >= 2 || l == 0) {
                return data;
            }
        } while (l == 0);
        // a single character gets an extra mask
        data[0] ^= 0x5c;
        return data;
    }
}
