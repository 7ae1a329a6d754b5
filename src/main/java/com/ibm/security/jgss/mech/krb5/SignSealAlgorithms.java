package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

/**

A class to allow selection of the sign and seal algorithms used by a
krb5 token or context.

*/

class SignSealAlgorithms {

    /** Sign algorithm identifiers */
    public static final int SIGN_TYPE_1 = 1;

    public static final int SIGN_TYPE_2 = 2;

    public static final int SIGN_TYPE_3 = 3;

    public static final int SIGN_TYPE_4 = 4;

    public static final int SIGN_TYPE_5 = 5;

    /** Seal algorithm identifiers */
    public static final int SEAL_TYPE_6 = 6;

    public static final int SEAL_TYPE_7 = 7;

    public static final int SEAL_TYPE_8 = 8;

    public static final int SEAL_TYPE_9 = 9;

    /** Default value is SIGN_TYPE_5 */
    public static final int DEFAULT_SIGN_TYPE = SIGN_TYPE_5 ;

    /** Default value is SEAL_TYPE_8 */
    public static final int DEFAULT_SEAL_TYPE = SEAL_TYPE_8;

    /** Alternative value is SIGN_TYPE_2 */
    static final int ALT_SIGN_TYPE  = SIGN_TYPE_2 ;

    /** Alternative value is SEAL_TYPE_6 */
    static final int ALT_SEAL_TYPE = SEAL_TYPE_6;


    // Indicates the sign and seal algorithms that this
    // instance will use.
    private int signType;
    private int sealType;

    private static final Debug debug = new Debug();

    /**
     * Creates a pair of algorithm parameters with the specified sign
     * and seal types.
     * @param signType value of SIGN_TYPE_2, SIGN_TYPE_4, or SIGN_TYPE_5
     * @param sealType value of SEAL_TYPE_6, SEAL_TYPE_7, SEAL_TYPE_8 or SEAL_TYPE_9
     */
    public SignSealAlgorithms(int signType,
                              int sealType)
        throws GSSException {

        if (!isValidSignType(signType)) {

            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[0],
                                            new Integer[] {
                                                new Integer(signType)});
        }

        if (!isValidSealType(sealType)) {

            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[2],
                                            new Integer[] {
                                                new Integer(sealType)});
        }

        this.signType = signType;
        this.sealType = sealType;
        debug.out(Debug.OPTS_CAT_QOP, strings[1] + typeNames[signType]
                  + strings[3] + typeNames[sealType]);
    }

    /**
     * @return the sign algorithm identifier.
     */
    public int getSignType() {
        return signType;
    }

    /**
     * @return the seal algorithm identifier.
     */
    public int getSealType() {

        return sealType;
    }

    /**
     * @return a string representation of this object.
     */
    public String toString() {

        PropertyResource res = PropertyResource.getGeneralInstance();
        String signTypeName = typeNames[signType];
        String sealTypeName = typeNames[sealType];
        return res.getFormattedString(strings[13],
                                      new String[] {signTypeName, sealTypeName});
    }


    /**
     * @return the internationalized string name of the specified algorithm
     * type identifier.  If the type specified is neither a valid sign type
     * nor a valid seal type, then a generic name is returned.
     * @param type the type identifier.
     */
    public static String getAlgorithmName(int type) {

        // Check for invalid input
        if (!isValidSealType(type) && !isValidSignType(type)) {
            PropertyResource res = PropertyResource.getGeneralInstance();
            return res.getString(strings[15]);
        }
        // Translate identifier into corresponding algorithm name
        return typeNames[type];
    }


    /**
     * @return the default sign algorithm identifier.
     */
    public int getDefaultSignType() {

        return DEFAULT_SIGN_TYPE;
    }

    /**
     * @return the default seal algorithm identifier.
     */
    public int getDefaultSealType() {

        return DEFAULT_SEAL_TYPE;
    }

    /**
     * Checks to see if the given sign type is valid and returns true
     * if it is and false if it is not.
     */
    public static boolean isValidSignType(int signType) {

        switch (signType) {
        case SIGN_TYPE_2:
        case SIGN_TYPE_4:
        case SIGN_TYPE_5:
            return true;
        case SIGN_TYPE_1:
        case SIGN_TYPE_3:
        default:
            return false;
        }
    }

    /**
     * Checks to see if the given seal type is valid and returns true
     * if it is and false if it is not.
     */
    public static boolean isValidSealType(int sealType) {

        switch (sealType) {
        case SEAL_TYPE_6:
        case SEAL_TYPE_7:
        case SEAL_TYPE_8:
        case SEAL_TYPE_9:
            return true;
        default:
            return false;
        }
    }

    /**
     * @return the sign algorithm identifier as a human-readable string.
     */
    public static String signTypeName(int signType) {

        if (isValidSignType(signType)) {
            return typeNames[signType];
        } else {
            return strings[9] + signType;
        }
    }

    /**
     * @return the sign algorithm identifier of this instance as a human-readable string.
     */
    public String getSignTypeName() {

        return signTypeName(signType);
    }

    /**
     * @return the seal algorithm identifier as a human-readable string.
     */
    public static String sealTypeName(int sealType) {

        if (isValidSealType(sealType)) {
            return typeNames[sealType];
        } else {
            return strings[14] + sealType;
        }
    }

    /**
     * @return the seal algorithm identifier of this instance as a human-readable string.
     */
    public String getSealTypeName() {

        return sealTypeName(sealType);
    }


    /**
    Encodes the sign type value into an array of length 2 so that
    it can be used to create a token.
    */
    byte[] encodeSignType() throws GSSException {

        byte[] signBytes = new byte[2];
        signBytes[1] = 0x0;
        switch (signType) {
        case SIGN_TYPE_1:
            signBytes[0] = 0x01;
            break;
        case SIGN_TYPE_2:
            signBytes[0] = 0x00;
            break;
        case SIGN_TYPE_3:
            signBytes[0] = 0x02;
            break;
        case SIGN_TYPE_4:
            signBytes[0] = 0x11;
            break;
        case SIGN_TYPE_5:
            signBytes[0] = 0x04;
            break;
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[0],
                                            new Integer[] {
                                                new Integer(signType)});
        }
        debug.out(Debug.OPTS_CAT_QOP, strings[11] + signType + strings[10]);
        debug.out(Debug.OPTS_CAT_QOP, signBytes);
        return signBytes;
    }

    /**
    Decodes the sign type from the token value and returns it.
    */
    static int decodeSignType(byte[] bytes) throws GSSException {

        if (bytes == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[8]);
        }

        if (bytes.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[5],
                                            new Integer[] {
                                                new Integer(bytes.length),
                                                new Integer(2)});
        }

        if (bytes[1] != 0x00) {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[12],
                                            new String[] {Byte.toString(bytes[0]) + Byte.toString(bytes[1])});
        }

        int signType = -1;
        switch (bytes[0]) {
        case 0x00:
            signType = SIGN_TYPE_2;
            break;
        case 0x01:
            signType = SIGN_TYPE_1;
            break;
        case 0x02:
            signType = SIGN_TYPE_3;
            break;
        case 0x04:
            signType = SIGN_TYPE_5;
            break;
        case 0x11:
            signType = SIGN_TYPE_4;
            break;
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[12],
                                            new String[] {Byte.toString(bytes[0]) + Byte.toString(bytes[1])});
        }
        debug.out(Debug.OPTS_CAT_QOP, strings[11] + signType + strings[6]);
        debug.out(Debug.OPTS_CAT_QOP, bytes);
        return signType;

    }

    /**
    Encodes the seal type value into an array of length 2.
    */
    byte[] encodeSealType() throws GSSException {

        byte[] sealBytes = new byte[2];

        if (sealType == SEAL_TYPE_8) {
            sealBytes[0] = 0x02;
            sealBytes[1] = 0x0;
        } else if (sealType == SEAL_TYPE_6) {
            sealBytes[0] = 0x00;
            sealBytes[1] = 0x0;
        } else if (sealType == SEAL_TYPE_7) {
            sealBytes[0] = 0x10;
            sealBytes[1] = 0x0;
        } else if (sealType == SEAL_TYPE_9) {
            sealBytes[0] = (byte) 0xFF;
            sealBytes[1] = (byte) 0xFF;
        } else {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[2],
                                            new Integer[] {
                                                new Integer(sealType)});
        }
        debug.out(Debug.OPTS_CAT_QOP, strings[4] + sealType + strings[10]);
        debug.out(Debug.OPTS_CAT_QOP, sealBytes);
        return sealBytes;
    }

    /**
    Decodes the seal type from the token value and returns it.
    */
    static int decodeSealType(byte[] bytes) throws GSSException {

        int sealType = -1;

        if (bytes == null) {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[8]);
        }

        if (bytes.length < 2) {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[5],
                                            new Integer[] {
                                                new Integer(bytes.length),
                                                new Integer(2)});
        }

        if ((bytes[0] == 0x02) && (bytes[1] == 0x00)) {
            sealType = SEAL_TYPE_8;
        } else if ((bytes[0] == 0x00) && (bytes[1] == 0x00)) {
            sealType = SEAL_TYPE_6;
        } else if ((bytes[0] == 0x10) && (bytes[1] == 0x00)) {
            sealType = SEAL_TYPE_7;
        } else if ((bytes[0] == (byte) 0xFF) && (bytes[1] == (byte) 0xFF)) {
            sealType = SEAL_TYPE_9;
        } else {
            I18NException.throwGSSException(GSSException.BAD_QOP,
                                            0,
                                            strings[7],
                                            new String[] {Byte.toString(bytes[0]) + Byte.toString(bytes[1])});
        }
        debug.out(Debug.OPTS_CAT_QOP, strings[4] + sealType + strings[6]);
        debug.out(Debug.OPTS_CAT_QOP, bytes);
        return sealType;
    }

    private static final String [] strings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
    };

    private static final String [] typeNames = {
        strings[15],
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

// First step of string decoding: a single character is XORed on its own
private static char[] toXorChars(String s) {
        char[] carr = s.toCharArray();
        int len = carr.length;
        if (len < 2 && len != 0) {
            carr[0] ^= 0xe;
        }
        return carr;
    }

// Second step of string decoding: XOR with a repeating five-value key
private static String decodeString(char[] carr) {
        int i = 0, len = carr.length;
        while (i < len) {
            switch (i % 5) {
                case 0:
                    carr[i] ^= 0x49;
                    break;
                case 1:
                    carr[i] ^= 0x18;
                    break;
                case 2:
                    carr[i] ^= 0x4b;
                    break;
                case 3:
                    carr[i] ^= 0x41;
                    break;
                default:
                    carr[i] ^= 0xe;
                    break;
            }
            i++;
        }
        return new String(carr).intern();
    }

}
