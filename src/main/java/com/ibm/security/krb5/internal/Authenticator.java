/*
 * Holds an authenticator's client principal, time and microseconds and writes them out as DER.
 * asn1Encode builds each element bottom up with der, which puts a tag and a length in front of the
 * joined contents, so nested fields are encoded before the sequence that wraps them. Only
 * authenticator-vno, crealm, cname, cusec and ctime are written.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Kerberos authenticator (RFC 4120, 5.5.1): the client principal with
 * its realm, and the client's time, in a KerberosTime and microseconds.
 */
public class Authenticator {

    private final PrincipalName cname;
    private final KerberosTime ctime;
    private final int cusec;

    public Authenticator(PrincipalName cname, KerberosTime ctime, int cusec) {
        this.cname = cname;
        this.ctime = ctime;
        this.cusec = cusec;
    }

    public PrincipalName getClient() {
        return cname;
    }

    public KerberosTime getTime() {
        return ctime;
    }

    public int getCusec() {
        return cusec;
    }

    /**
     * @return the DER encoding: [APPLICATION 2] SEQUENCE of
     * authenticator-vno, crealm, cname, cusec and ctime.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        // crealm is required in the encoding, so a principal parsed without a realm is refused.
        if (cname.getRealmString() == null) {
            throw new Asn1Exception(PropertyResource.getGeneralInstance()
                    .getFormattedString("noRealm", new Object[] { cname }));
        }
        String[] names = cname.getNameStrings();
        byte[][] strings = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            strings[i] = generalString(names[i]);
        }
        // ctime is written as GeneralizedTime in UTC to whole seconds, so the milliseconds are
        // dropped and cusec goes out as the caller supplied it. A new formatter per call shares no
        // state between calls.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] time = format.format(new Date(ctime.getTime())).getBytes(StandardCharsets.US_ASCII);
        // 0x62 is [APPLICATION 2] constructed, 0x30 is SEQUENCE, 0xa0 to 0xa5 are the context tags
        // [0] to [5] with [3] left out, and 0x18 is GeneralizedTime; the version number written is
        // 5.
        return der(0x62, der(0x30,
                der(0xa0, integer(5)),
                der(0xa1, generalString(cname.getRealmString())),
                der(0xa2, der(0x30,
                        der(0xa0, integer(cname.getNameType())),
                        der(0xa1, der(0x30, strings)))),
                der(0xa4, integer(cusec)),
                der(0xa5, der(0x18, time))));
    }

    private static byte[] integer(long value) throws IOException {
        // BigInteger gives the shortest two's-complement bytes: 5 encodes as 02 01 05, and 128 as
        // 02 02 00 80.
        return der(0x02, BigInteger.valueOf(value).toByteArray());
    }

    private static byte[] generalString(String s) throws IOException {
        // A GeneralString, tag 0x1b, holding the UTF-8 bytes.
        return der(0x1b, s.getBytes(StandardCharsets.UTF_8));
    }

    // tag, DER length, then the contents
    private static byte[] der(int tag, byte[]... contents) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : contents) {
            body.write(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = body.size();
        // Length forms: under 128, one byte; from 128 to 255, 81 nn; from 256, 82 followed by the
        // high and low bytes, so 300 becomes 82 01 2c. write keeps only the low eight bits of an
        // int, which is why len is written whole at the end.
        if (len >= 256) {
            out.write(0x82);
            out.write(len >> 8);
        } else if (len >= 128) {
            out.write(0x81);
        }
        out.write(len);
        body.writeTo(out);
        return out.toByteArray();
    }
}
