/*
 * Each call to getInstance reads and parses the file anew into a map from stanza or section name,
 * to relation name, to the list of values in file order; lookups then read that map. A missing
 * file leaves the map empty and every lookup null. A read error, a malformed line or an unclosed
 * stanza becomes a KrbException of code 60.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The Kerberos configuration, read from the krb5.conf file that the system property
 * java.security.krb5.conf names, else from /etc/krb5.conf; a missing file is an empty
 * configuration. Each [section] and each name = { ... } stanza in it, such as a realm's
 * under [realms], holds its relations by name.
 */
public class Config {
    private Map<String, Map<String, Vector<String>>> stanzas =
            new HashMap<String, Map<String, Vector<String>>>();

    public static Config getInstance() throws KrbException {
        return new Config(System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));
    }

    private Config(String path) throws KrbException {
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                parse(reader, path);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // I/O failures are wrapped with the path in the message.
            throw new KrbException(60, path + ": " + e.toString(), false);
        }
    }

    private void parse(BufferedReader reader, String path) throws IOException, KrbException {
        String section = null;
        String stanza = null;
        int depth = 0;
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            // A [header] counts only outside a stanza; inside one it falls through to the relation
            // checks below.
            if (line.startsWith("[") && line.endsWith("]") && depth == 0) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            if (line.equals("}") && depth > 0) {
                depth--;
                continue;
            }
            int equalsIndex = line.indexOf('=');
            // Every other line needs a section before it and a name before its '='; e.g. a bare
            // default_realm line has no '=' and fails.
            if (section == null || equalsIndex < 1) {
                throw new KrbException(60, path + ": malformed line " + lineNumber, false);
            }
            String name = line.substring(0, equalsIndex).trim();
            String value = line.substring(equalsIndex + 1).trim();
            if (value.equals("{")) {
                // Only the outermost opening names the stanza; nested stanzas raise the depth, and
                // their relations are still filed under the outer stanza's name. E.g. under
                // [realms], EXAMPLE.COM = { followed by kdc = k1 and kdc = k2 files both values
                // under EXAMPLE.COM.
                if (depth++ == 0) {
                    stanza = name;
                }
                continue;
            }
            // At depth 0, relations are filed under the section name, so a stanza and a section
            // with the same name share one map.
            add(depth == 0 ? section : stanza, name, value);
        }
        if (depth != 0) {
            throw new KrbException(60, path + ": unclosed stanza", false);
        }
    }

    private void add(String stanza, String name, String value) {
        Map<String, Vector<String>> relations = stanzas.get(stanza);
        if (relations == null) {
            relations = new HashMap<String, Vector<String>>();
            stanzas.put(stanza, relations);
        }
        Vector<String> values = relations.get(name);
        if (values == null) {
            values = new Vector<String>();
            relations.put(name, values);
        }
        // Repeated names append, keeping file order.
        values.add(value);
    }

    private Vector<String> getValues(String name, String section) {
        Map<String, Vector<String>> relations = stanzas.get(section);
        return relations == null ? null : relations.get(name);
    }

    /**
     * The value of name in the section, or in the realm's stanza when the section is a realm;
     * null when absent.
     */
    public String getDefault(String name, String section) {
        Vector<String> values = getValues(name, section);
        // Only the first of repeated values is returned.
        return values == null ? null : values.firstElement();
    }

    public String getDefaultRealm() {
        return getDefault("default_realm", "libdefaults");
    }

    /**
     * The realm's KDC entries, separated by spaces; null when there are none.
     */
    public String getKDCList(String realm) {
        // With the example above, getKDCList("EXAMPLE.COM") gives "k1 k2".
        Vector<String> values = getValues("kdc", realm);
        if (values == null) {
            return null;
        }
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                list.append(' ');
            }
            list.append(values.get(i));
        }
        return list.toString();
    }
}
