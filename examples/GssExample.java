/*
 * Order matters here: the provider property must be set before addProviderAtFront, which checks
 * it. Canonicalizing to that Oid gives a mechanism name, which export requires.
 */
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * The caller's part: registers the Kerberos mechanism under an Oid of its
 * own, lists the mechanisms and their name types, makes a user name and a
 * host-based service name, and exports and imports one.
 */
public class GssExample {

    public static void main(String[] args) throws Exception {
        Oid krb5 = new Oid("1.3.6.1.4.1.32473.1");
        // Provider's constructor is protected, so an empty anonymous subclass is made to reach it.
        Provider provider = new Provider("ExampleProvider", 1.0, "registers the Kerberos factory") {
        };
        // The key is the prefix plus the Oid's dotted string, and the value is the factory class
        // that MechanismRegistry loads by name.
        provider.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + krb5, Krb5MechFactory.class.getName());

        GSSManager manager = new GSSManagerImpl();
        // Being first, this entry wins every lookup for this Oid.
        manager.addProviderAtFront(provider, krb5);
        for (Oid mech : manager.getMechs()) {
            System.out.println("mechanism " + mech + " name types " + Arrays.asList(manager.getNamesForMech(mech)));
        }

        GSSName user = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        GSSName userMN = user.canonicalize(krb5);
        GSSName service = manager.createName("http@www.example.com", GSSName.NT_HOSTBASED_SERVICE, krb5);
        System.out.println("user " + userMN + " type " + userMN.getStringNameType());
        System.out.println("service " + service + " type " + service.getStringNameType());

        byte[] exported = userMN.export();
        // The mechanism is read back from the token itself, so none is passed here.
        GSSName imported = manager.createName(exported, GSSName.NT_EXPORT_NAME);
        System.out.println("exported " + exported.length + " bytes, imported " + imported
                + ", equal " + imported.equals(userMN));
    }
}
