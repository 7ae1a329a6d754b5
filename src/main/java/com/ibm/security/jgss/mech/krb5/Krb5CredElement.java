/*
 * Builds the Kerberos credential element from what the calling context's Subject already holds: a
 * ticket-granting ticket for initiating and a KerberosKey for accepting, as the GSS usage asks.
 * The constructor does all the work. It finds the ticket first, so that when no name is asked for,
 * the key can be matched to the ticket's client. It fails with NO_CRED when a needed part is
 * absent. Afterwards the element only reports its name, lifetimes and usage, and dispose drops its
 * references.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.security.AccessController;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos element of a GSS credential, taken from the caller's
 * Subject: a ticket to initiate with, a key to accept with.
 */
class Krb5CredElement implements GSSCredentialSpi {

    private static final Debug debug = new Debug();

    private final int usage;
    private Krb5GssName name;
    private KerberosTicket ticket;
    private KerberosKey key;

    /**
     * Takes from the Subject of the calling context the ticket-granting
     * ticket whose client is the name (any where no name is given) and
     * the key of the name, as the usage needs them.
     */
    Krb5CredElement(Krb5GssName desired, int initLifetime, int acceptLifetime, int usage)
            throws GSSException {
        this.usage = usage;
        // With no Subject bound to the access control context, neither search runs, and every
        // usage ends in NO_CRED below.
        Subject subject = Subject.getSubject(AccessController.getContext());
        String wanted = desired == null ? null : desired.toString();
        KerberosPrincipal principal = null;
        if (subject != null && usage != GSSCredential.ACCEPT_ONLY) {
            for (Iterator it = subject.getPrivateCredentials(KerberosTicket.class).iterator(); it.hasNext(); ) {
                KerberosTicket t = (KerberosTicket)it.next();
                // Only a ticket whose server name starts with krbtgt/ counts, and the first match
                // in the set's iteration order is taken; when a name is asked for, the client's
                // name string must equal it exactly.
                if (t.getServer().getName().startsWith("krbtgt/")
                        && (wanted == null || wanted.equals(t.getClient().getName()))) {
                    ticket = t;
                    principal = t.getClient();
                    break;
                }
            }
        }
        if (subject != null && usage != GSSCredential.INITIATE_ONLY) {
            for (Iterator it = subject.getPrivateCredentials(KerberosKey.class).iterator(); it.hasNext(); ) {
                KerberosKey k = (KerberosKey)it.next();
                // Without a name asked for, the key must belong to the ticket's client when a
                // ticket was taken, and otherwise any key will do; with a name, the key's
                // principal name must equal it.
                if (wanted == null ? principal == null || principal.equals(k.getPrincipal())
                        : wanted.equals(k.getPrincipal().getName())) {
                    key = k;
                    principal = k.getPrincipal();
                    break;
                }
            }
        }
        // INITIATE_AND_ACCEPT passes neither exclusion, so it needs both the ticket and the key.
        if ((usage != GSSCredential.ACCEPT_ONLY && ticket == null)
                || (usage != GSSCredential.INITIATE_ONLY && key == null)) {
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "noKrb5Credential",
                    new Object[] { wanted });
        }
        debug.out(Debug.OPTS_CAT_CREDENTIAL, principal.getName());
        try {
            // A name given by the caller is kept as it is; otherwise a name is rebuilt from the
            // principal that was found, keeping that principal's name type.
            name = desired != null ? desired
                    : new Krb5GssName(new PrincipalName(principal.getName(), principal.getNameType()));
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.BAD_NAME, e.returnCode(), e.toString());
        }
    }

    public GSSNameSpi getName() {
        return name;
    }

    /**
     * @return the seconds until the ticket ends.
     */
    public int getInitLifetime() {
        if (ticket == null) {
            return 0;
        }
        // Example: a ticket ending 90,500 ms from now gives 90, because the division truncates; an
        // expired ticket gives 0, never a negative count.
        return (int)Math.max(0, (ticket.getEndTime().getTime() - System.currentTimeMillis()) / 1000);
    }

    public int getAcceptLifetime() {
        // A held key is not treated as expiring, so acceptance has no time limit until dispose
        // clears the key.
        return key == null ? 0 : GSSCredential.INDEFINITE_LIFETIME;
    }

    public int getUsage() {
        return usage;
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getMechOid();
    }

    /**
     * Lets go of the ticket and the key; they stay the caller's.
     */
    public void dispose() {
        // Only the references are cleared and the ticket and key are not destroyed; afterwards
        // both lifetime methods return 0.
        ticket = null;
        key = null;
    }
}
