package com.ibm.security.jgss.mech.krb5;

import org.ietf.jgss.GSSName;

/**
 * Turns a host-based service name, such as HTTP@www.example.test, into its Kerberos
 * principal and prints it with its exported form.
 */
public class Krb5NameExample {

    public static void main(String[] args) throws Exception {
        Krb5Name name = new Krb5Name(args[0], GSSName.NT_HOSTBASED_SERVICE);
        System.out.println(name + " (realm " + name.getRealm() + ")");
        StringBuffer exported = new StringBuffer();
        byte[] bytes = name.export();
        for (int i = 0; i < bytes.length; i++) {
            exported.append(String.format("%02x", bytes[i] & 0xff));
        }
        System.out.println("exported: " + exported);
    }
}
