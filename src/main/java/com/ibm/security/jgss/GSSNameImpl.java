/*
 * Names have two states. An unbound name keeps its string and type with a null element. A
 * mechanism name holds mech and an element made by the manager. canonicalize moves between them by
 * re-parsing the printed form under a mechanism. export writes the token that the bytes
 * constructor reads back. equals compares strings when both sides are unbound, and otherwise
 * mechanism elements after canonicalizing both sides to one mechanism.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class implements the GSS-API GSSName interface. A name made without
 * a mechanism keeps its string and type until it is canonicalized; a
 * mechanism name (MN) holds the element of its mechanism.
 */
public class GSSNameImpl implements GSSName {

    /**
     * The host-based service name type of RFC 2743, 4.1.
     */
    public static final Oid NT_HOSTBASED_SERVICE_RFC2743 = oid("1.3.6.1.5.6.2");

    private final GSSManagerImpl manager;
    /**
     * Null for names built from an element or from a mechanism's bytes.
     */
    private String nameStr;
    private Oid nameType;
    // the mechanism and its element, for a mechanism name
    Oid mech;
    GSSNameSpi element;

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType) throws GSSException {
        if (nameStr == null) {
            // Only the string is checked; a null nameType is kept and compares equal only to
            // another null type.
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "nullName");
        }
        this.manager = manager;
        this.nameStr = nameStr;
        this.nameType = nameType;
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType) throws GSSException {
        this(manager, name, nameType, null);
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mech) throws GSSException {
        this(manager, nameStr, nameType);
        // The element is parsed from the string, so a string the mechanism rejects fails here.
        this.mech = defaultMech(manager, mech);
        element = manager.createNameSpi(nameStr, nameType, this.mech);
    }

    /**
     * Makes a name from bytes: an exported name token read back, a
     * mechanism name where a mechanism is given, else the bytes as a string.
     */
    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mech) throws GSSException {
        this.manager = manager;
        if (name == null) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "nullName");
        }
        if (GSSName.NT_EXPORT_NAME.equals(nameType)) {
            // 04 01, the two-byte length of the mechanism Oid's DER, the DER,
            // then the mechanism's own part
            int oidLen = name.length < 4 ? -1 : ((name[2] & 0xff) << 8) | (name[3] & 0xff);
            // Example: 04 01 00 0B, then 11 DER bytes, gives oidLen 11, so the mechanism part
            // starts at index 15. The length is read as unsigned. Inputs under 4 bytes give -1,
            // and the short-circuit keeps the header reads in bounds.
            if (oidLen < 0 || name[0] != 4 || name[1] != 1 || name.length < 4 + oidLen) {
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, "badExportedName");
            }
            byte[] der = new byte[oidLen];
            System.arraycopy(name, 4, der, 0, oidLen);
            byte[] rest = new byte[name.length - 4 - oidLen];
            System.arraycopy(name, 4 + oidLen, rest, 0, rest.length);
            this.mech = new Oid(der);
            // The mechanism part goes to the manager with NT_EXPORT_NAME as its type.
            element = manager.createNameSpiFromBytes(rest, nameType, this.mech);
        } else if (mech != null) {
            this.mech = mech;
            // With an explicit mechanism, the bytes are handed to it unparsed.
            element = manager.createNameSpiFromBytes(name, nameType, mech);
        } else {
            // Without a mechanism, the bytes become an unbound UTF-8 name, and mech stays null.
            nameStr = new String(name, StandardCharsets.UTF_8);
            this.nameType = nameType;
        }
    }

    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element) {
        this(manager, element, element.getMechanism());
    }

    GSSNameImpl(GSSManagerImpl manager, GSSNameSpi element, Oid mech) {
        this.manager = manager;
        this.element = element;
        this.mech = mech;
    }

    private static Oid oid(String s) {
        try {
            // The checked GSSException becomes unchecked so this can initialize a static field.
            return new Oid(s);
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the mechanism, or the default one, the first that the
     * registry lists, where it is null.
     */
    static Oid defaultMech(GSSManagerImpl manager, Oid mech) throws GSSException {
        if (mech != null) {
            return mech;
        }
        // GSSContextImpl, GSSCredentialImpl and this class all resolve null mechanisms here, so
        // they agree on the default.
        Oid[] mechs = manager.getMechs();
        if (mechs.length == 0) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "noMechanism");
        }
        return mechs[0];
    }

    public boolean equals(GSSName other) throws GSSException {
        // Anonymous names are never equal, not even to themselves.
        if (!(other instanceof GSSNameImpl) || isAnonymous() || other.isAnonymous()) {
            return false;
        }
        GSSNameImpl that = (GSSNameImpl)other;
        // Two unbound names compare by string and type only; no mechanism is consulted.
        if (element == null && that.element == null) {
            return nameStr.equals(that.nameStr)
                    && (nameType == null ? that.nameType == null : nameType.equals(that.nameType));
        }
        // The mechanism comes from whichever side is bound, this side first. For an unbound name
        // against a name bound to M, the unbound one is parsed under M, and the two elements are
        // compared.
        Oid m = element != null ? mech : that.mech;
        return ((GSSNameImpl)canonicalize(m)).element.equals(((GSSNameImpl)that.canonicalize(m)).element);
    }

    @Override
    public boolean equals(Object other) {
        try {
            // A name that a mechanism cannot parse makes the comparison false rather than an
            // exception.
            return other instanceof GSSName && equals((GSSName)other);
        } catch (GSSException e) {
            return false;
        }
    }

    /**
     * Equal names may print differently, before and after canonicalization,
     * so all names share one hash code.
     */
    @Override
    public int hashCode() {
        return 1;
    }

    public GSSName canonicalize(Oid mech) throws GSSException {
        mech = defaultMech(manager, mech);
        // An existing mechanism name for the same mechanism is returned as is. Any other case,
        // including a name bound to another mechanism, is rebuilt from toString and
        // getStringNameType.
        if (element != null && mech.equals(this.mech)) {
            return this;
        }
        return new GSSNameImpl(manager, toString(), getStringNameType(), mech);
    }

    /**
     * @return the exported name token of RFC 2743, 3.2.
     */
    public byte[] export() throws GSSException {
        if (element == null) {
            // Only mechanism names can be exported.
            I18NException.throwGSSException(GSSException.NAME_NOT_MN, 0, "nameNotMN");
        }
        byte[] der = mech.getDER();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(4);
        out.write(1);
        // A two-byte big-endian length; write keeps the low 8 bits, so 11 is written as 00 0B.
        out.write(der.length >>> 8);
        out.write(der.length);
        try {
            out.write(der);
            // The element's bytes are what the importing constructor passes back to
            // createNameSpiFromBytes.
            out.write(element.export());
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Names are immutable, so the duplicate is the name itself.
     */
    public GSSName duplicate() {
        return this;
    }

    public boolean isMN() {
        return element != null;
    }

    public Oid getStringNameType() {
        // A mechanism name reports its element's type, which may differ from the type it was
        // created with.
        return element != null ? element.getStringNameType() : nameType;
    }

    public boolean isAnonymous() {
        return element != null ? element.isAnonymousName() : GSSName.NT_ANONYMOUS.equals(nameType);
    }

    @Override
    public String toString() {
        return element != null ? element.toString() : nameStr;
    }
}
