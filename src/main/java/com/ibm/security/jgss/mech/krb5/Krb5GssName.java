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
    
    private PrincipalName principalName = null;
    private byte[] exportTokenId = { 4, 1 };
    
    private Debug debug = new Debug();
    private Oid nameType = null;
    
    private static Oid krb5PrincipalNameType;
    private static final Oid[] supportedNameTypes;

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
            krb5PrincipalNameType = new Oid(strings[33]);
        }
        catch (Exception exception) {
            Debug debug = new Debug();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars("")) + exception);
        }
        Oid[] types = (new Oid[] {
            GSSName.NT_HOSTBASED_SERVICE,
            GSSName.NT_USER_NAME,
            GSSName.NT_MACHINE_UID_NAME,
            GSSName.NT_STRING_UID_NAME,
            GSSName.NT_EXPORT_NAME,
            GSSName.NT_ANONYMOUS,
            GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743,
            krb5PrincipalNameType
        });
        supportedNameTypes = krb5PrincipalNameType != null ? types
            : Arrays.copyOf(types, types.length - 1);
    }
    
    public Provider getProvider() {
        return Krb5MechFactory.getMechProvider();
    }
    
    public boolean equals(GSSNameSpi gssnamespi)
    throws GSSException {
        if (gssnamespi == null || (!(gssnamespi instanceof Krb5GssName)) ||
            isAnonymousName() || gssnamespi.isAnonymousName())
            return false;
        Krb5GssName krb5gssname = (Krb5GssName)gssnamespi;
        if (principalName == null || krb5gssname.principalName == null)
            return false;
        return principalName.equals(krb5gssname.principalName);
    }
    
    public byte[] export()
    throws GSSException {
        if (principalName == null)
            return new byte[0];
        try {
            String s = principalName.toString();
            byte[] abyte0 = null;
            try {
                if (EncodingUtil.useAlternateEncoding())
                    abyte0 = s.getBytes(strings[8]);
                else
                    abyte0 = s.getBytes(strings[7]);
            }
            catch (Exception exception1) {
                abyte0 = s.getBytes();
            }
            int i = abyte0.length;
            ByteArrayOutputStream bytearrayoutputstream =
            new ByteArrayOutputStream();
            bytearrayoutputstream.write(i >>> 24 & 0xff);
            bytearrayoutputstream.write(i >>> 16 & 0xff);
            bytearrayoutputstream.write(i >>> 8 & 0xff);
            bytearrayoutputstream.write(i >>> 0 & 0xff);
            bytearrayoutputstream.write(abyte0, 0, i);
            return bytearrayoutputstream.toByteArray();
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
    
    private PrincipalName parseExportedName(byte abyte0[])
    throws GSSException {
        int i = 0;
        if (abyte0.length < 4 + i)
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[10],
            new Integer[] {
                new Integer(abyte0.length)
        });
        // big-endian length prefix, as written by export()
        int j = (abyte0[i++] & 0xff) << 24;
        j += (abyte0[i++] & 0xff) << 16;
        j += (abyte0[i++] & 0xff) << 8;
        j += (abyte0[i++] & 0xff) << 0;
        if (j < 0 || abyte0.length - i < j)
            I18NException.throwGSSException(GSSException.BAD_NAME,
            0,
            strings[10],
            new Integer[] {
                new Integer(abyte0.length)
        });
        byte abyte1[] = new byte[j];
        System.arraycopy(abyte0, i, abyte1, 0, j);
        String s = null;
        try {
            if (EncodingUtil.useAlternateEncoding())
                s = new String(abyte1, strings[8]);
            else
                s = new String(abyte1, strings[7]);
        }
        catch (Exception exception) {
            s = new String(abyte1);
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[12] + s);
        try {
            return new PrincipalName(s);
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
    
    private void initName(String s, Oid oid)
    throws GSSException {
        if (s == null)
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
        qualifyName(s, oid);
    }
    
    Krb5GssName(String s, Oid oid)
    throws GSSException {
        initName(s, oid);
    }
    
    Krb5GssName(byte abyte0[], Oid oid)
    throws GSSException {
        if (abyte0 == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6]);
        if (oid != null && oid.equals(GSSName.NT_EXPORT_NAME)) {
            principalName = parseExportedName(abyte0);
            return;
        }
        String s = null;
        try {
        if (EncodingUtil.useAlternateEncoding())
            s = new String(abyte0, strings[8]);
        else
            s = new String(abyte0, strings[7]);
        }
        catch ( UnsupportedEncodingException uee ) {
            s = new String(abyte0);
        }
        initName(s, oid);
    }
    
    Krb5GssName(PrincipalName principalname)
    throws GSSException {
        if (principalname == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, strings[6]);
        principalName = principalname;
    }
    
    private void qualifyName(String s, Oid oid)
    throws GSSException {
        if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
            oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            String s1 = canonicalizeName(s);
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[18] + s1);
            int j;
            // the '@' before the hostname part must be found
            if ((j = s1.indexOf('@')) == -1) {
                String s3 = strings[17];
                I18NException.throwGSSException(GSSException.BAD_NAME,
                0,
                strings[15],
                new String[] {
                    s3, s1
                });
            }
            // Substitute back the '@' with the '/'
            String s2 =
            s1.replace('@', '/');
            String host = s2.substring(j + 1);
            int end = host.lastIndexOf(':');
            if (end > 0) {
                host = host.substring(0, end);
            }
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[14] + host);
            Config config = null;
            try {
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
            String s5 = config.getDefault(host, strings[27]);
            if (s5 == null && host.indexOf('.') == -1)
                s5 = getDefaultRealm();
            if (s5 == null) {
                String s6 = null;
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[26]);
                int k = host.indexOf('.');
                if (k != -1)
                    s6 = host.substring(k);
                if (s6 != null) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[25] + s6);
                    s5 = config.getDefault(s6,
                    strings[27]);
                    if (s5 == null)
                        s5 = getDefaultRealm();
                    if (s5 == null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[24]);
                        s5 = s6.substring(1).toUpperCase();
                    }
                }
                else {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[23]);
                    s5 = config.getDefault(strings[22], strings[21]);
                }
            }
            if (s5 == null)
                I18NException.throwGSSException(GSSException.BAD_NAME,
                0,
                strings[20],
                new String[] {
                    s2
                });
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[19] + s5);
            s = s2 + "" + s5;
        }
        else if (oid.equals(GSSName.NT_USER_NAME)) {
            Config config1 = null;
            try {
                config1 = Config.getInstance();
            }
            catch (Exception exception1) {
                I18NException.throwGSSException(GSSException.FAILURE,
                0,
                strings[28],
                new String[] {
                    exception1.toString()
                });
            }
            if (s.indexOf('@') == -1)
                s = s + "" + config1.getDefault(strings[22], strings[21]);
        }
        int type = nameTypeValue(oid);
        try {
            principalName = new PrincipalName(s, type);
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
            int i = principalName.getNameType();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[29] + i);
            return oidForNameType(i);
        }
        catch (Exception exception) {
            return null;
        }
    }
    
    private static Oid oidForNameType(int i)
    throws GSSException {
        Oid oid = null;
        switch (i) {
            default:
                I18NException.throwGSSException(GSSException.BAD_NAMETYPE,
                0,
                strings[32],
                new Integer[] {
                    new Integer(i)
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
        if (oid.equals(GSSName.NT_USER_NAME) || oid.equals(krb5PrincipalNameType))
            return PrincipalName.KRB_NT_PRINCIPAL;
        if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) ||
            oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743))
            return PrincipalName.KRB_NT_SRV_HST;
        else
            return PrincipalName.KRB_NT_UNKNOWN;
    }
    
    private String canonicalizeName(String s)
    throws GSSException {
        try {
            Character character = new Character('@');
            String s1 = character.toString();
            String host = null;
            String s2 = null;
            int hPos = s.indexOf('@');
            if (hPos == -1) {
                InetAddress iNetAddr = InetAddress.getLocalHost();
                s2 = iNetAddr.getHostName();
                host = s;
            } else {
                
                if (s.startsWith(s1) || s.endsWith(s1)) {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[0],
                                                    new String[] {
                                                        s, s1
                                                    });
                }
                if (s.charAt(hPos-1) == '\\') {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[3],
                                                    new String[] {
                                                        s, s1
                                                    });
                }
                int h2Pos = s.indexOf('@', hPos+1);
                if (h2Pos != -1) {
                    I18NException.throwGSSException(GSSException.BAD_NAME,
                                                    0,
                                                    strings[1],
                                                    new String[] {
                                                        s, s1
                                                    });
                }
                
                s2 = s.substring(hPos+1);
                host = s.substring(0, hPos);
            }

            Config config = Config.getInstance();
            boolean b = config.useDNS_Realm();
            if (b) {
                String s3 = null;
                try {
                    s3 = InetAddress.getByName(InetAddress.getByName(s2).getHostAddress()).getHostName();
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[4] + s3);
                }
                catch (Exception exception1) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[2]);
                    s3 = null;
                }

                if (s3 != null) {
                    s2 = s3;
                }
            }
            
            return host + s1 + s2.toLowerCase();
        }
        catch (GSSException gssexception) {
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
    
    String getRealm() {
        String s = null;
        if (principalName != null)
            s = principalName.getRealmString();
        if (s == null)
            s = getDefaultRealm();
        return s;
    }
    
    PrincipalName getPrincipalName() {
        return principalName;
    }
    
    static String toPrincipalString(String s)
    throws GSSException {
        return parsePrincipal(s).toString();
    }
    
    static PrincipalName parsePrincipal(String s)
    throws GSSException {
        String hostname = s;
        if (hostname == null) {
            hostname = strings[30];
        }
        Krb5GssName kn = new Krb5GssName(hostname, GSSName.NT_HOSTBASED_SERVICE);
        return kn.getPrincipalName();
    }
    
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
        char[] shiftBy = { 108, 115, 24, 83, 92 };
        
        int l = data.length;
        int i = 0;
        while (i < l) {
            data[i] ^= shiftBy[i % 5];
            i++;
        }
        
        return new String(data).intern();
    }

    private static char[] decodeChars(String s) {
        char[] data = s.toCharArray();
        int l;
        do {
            l = data.length;
            if (l >= 2 || l == 0) {
                return data;
            }
        } while (l == 0);
        // a single character gets an extra mask
        data[0] ^= 0x5c;
        return data;
    }
}
