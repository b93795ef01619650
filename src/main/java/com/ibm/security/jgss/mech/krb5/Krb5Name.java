/*
 * Represents a Kerberos principal as a GSS-API name. It can be built from a string with a
 * name-type OID, from raw bytes (including a length-prefixed exported form), or from an existing
 * PrincipalName. String input goes through initFromString, which checks the type, and then
 * initName. initName appends a realm to bare user names. For host-based services it canonicalizes
 * the host through DNS and chooses a realm from a privileged property, configuration, the host's
 * domain or the default realm. export and decodeExport are inverses of each other. Static state is
 * built in textual order: messages first, then principalNameType, then supportedNameTypes, which
 * contains principalNameType.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5Name implements GSSNameSpi {
   /**
    * Stays null until a constructor or initName sets it. equals, export, toString,
    * getStringNameType and getRealm all treat null as having no principal.
    */
   private PrincipalName principal = null;
   private byte[] tokenHeader = new byte[]{4, 1};
   private Debug debug = new Debug();
   /**
    * Only initFromString sets this. Names built from exported bytes or from a PrincipalName keep
    * null, so isAnonymousName is false for them.
    */
   private Oid nameType = null;
   /**
    * Parsed from messages[32] in the static block. It stays null if parsing fails, and that null
    * is then placed in supportedNameTypes.
    */
   private static Oid principalNameType;
   private static final Oid[] supportedNameTypes;
   /**
    * A string table read by fixed index throughout the class. messages[0] is used as a charset
    * name, the pair messages[12]/messages[10] as a configuration lookup, and the rest as error or
    * debug texts. Every entry passes through toXorChars and then xorDecode.
    */
   private static String[] messages = new String[]{xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")), xorDecode(toXorChars("")),
         xorDecode(toXorChars("")),
         xorDecode(toXorChars(""))};

   public Provider getProvider() {
      return Krb5MechFactory.getProvider();
   }

   public boolean equals(GSSNameSpi other) throws GSSException {
      // Anonymous names never compare equal, not even to themselves. Two Krb5Names whose
      // principals are both null also compare false.
      if (other != null && other instanceof Krb5Name && !this.isAnonymousName() && !other.isAnonymousName()) {
         Krb5Name otherName = (Krb5Name)other;
         return this.principal != null && otherName.principal != null ? this.principal.equals(otherName.principal) : false;
      } else {
         return false;
      }
   }

   // Exported form: 4-byte big-endian length followed by the principal string bytes.
   public byte[] export() throws GSSException {
      // An absent principal exports as an empty array, not as a zero length prefix. decodeExport
      // rejects that empty array because it is shorter than 4 bytes.
      if (this.principal == null) {
         return new byte[0];
      } else {
         try {
            String name = this.principal.toString();
            byte[] bytes = null;

            // If the named charset is unavailable, the platform default is used instead, so the
            // exported bytes can differ between platforms.
            try {
               bytes = name.getBytes(messages[0]);
            } catch (Exception e) {
               bytes = name.getBytes();
            }

            // Example: the name "alice@EXAMPLE" is 13 bytes, so the output is 00 00 00 0D followed
            // by those 13 bytes.
            int length = bytes.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The most significant byte comes first. Each shift is masked to a single byte before
            // it is written.
            out.write((length >>> 24) & 255);
            out.write((length >>> 16) & 255);
            out.write((length >>> 8) & 255);
            out.write((length >>> 0) & 255);
            out.write(bytes, 0, length);
            return out.toByteArray();
         } catch (Exception e) {
            I18NException.throwGSSException(3, 0, messages[19], new String[]{e.toString()});
            return null;
         }
      }
   }

   public Oid getMechanism() {
      return Krb5MechFactory.getMechanismOid();
   }

   @Override
   public String toString() {
      return this.principal != null ? this.principal.toString() : null;
   }

   public boolean isAnonymousName() {
      return this.nameType != null && this.nameType.equals(GSSName.NT_ANONYMOUS);
   }

   static Oid[] getSupportedNameTypes() {
      return supportedNameTypes;
   }

   /**
    * Reads the 4-byte big-endian length written by export, then that many name bytes. Any bytes
    * after the name are ignored.
    */
   private PrincipalName decodeExport(byte[] data) throws GSSException {
      int offset = 0;
      if (data.length < offset + 4) {
         I18NException.throwGSSException(3, 0, messages[28], new Integer[]{new Integer(data.length)});
      }

      // Example: the prefix 00 00 01 02 gives a length of 258.
      int length = ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 3] & 0xff) << 0);
      offset += 4;
      // A first byte of 0x80 or more makes the length negative, and that is rejected. So is a
      // length that claims more bytes than remain after the prefix.
      if (length < 0 || data.length - offset < length) {
         I18NException.throwGSSException(3, 0, messages[28], new Integer[]{new Integer(data.length)});
      }

      byte[] nameBytes = new byte[length];
      System.arraycopy(data, offset, nameBytes, 0, length);
      String name;
      try {
         name = new String(nameBytes, messages[0]);
      } catch (Exception e) {
         name = new String(nameBytes);
      }

      this.debug.out(5, messages[29] + name);

      try {
         return new PrincipalName(name);
      } catch (KrbException e) {
         // A KrbException's return code becomes the minor status. Any other failure uses a minor
         // status of 0 and a different message.
         I18NException.throwGSSException(3, e.returnCode(), messages[13], new String[]{e.toString()});
         return null;
      } catch (Exception e) {
         I18NException.throwGSSException(3, 0, messages[11], new String[]{e.toString()});
         return null;
      }
   }

   private void initFromString(String name, Oid type) throws GSSException {
      if (name == null) {
         I18NException.throwGSSException(3, 0, messages[1]);
      }

      // A null type defaults to NT_USER_NAME. A type outside supportedNameTypes is rejected with
      // major code 4.
      if (type == null) {
         type = GSSName.NT_USER_NAME;
      } else if (!type.containedIn(getSupportedNameTypes())) {
         I18NException.throwGSSException(4, 0, messages[30], new String[]{type.toString()});
      }

      this.nameType = type;
      this.initName(name, type);
   }

   Krb5Name(String name, Oid type) throws GSSException {
      this.initFromString(name, type);
   }

   Krb5Name(byte[] data, Oid type) throws GSSException {
      if (data == null) {
         I18NException.throwGSSException(3, 0, messages[1]);
      }

      // Only NT_EXPORT_NAME takes the length-prefixed path, and that path leaves nameType null.
      // Any other type, including null, decodes the bytes as text and goes through the string
      // path.
      if (type != null && type.equals(GSSName.NT_EXPORT_NAME)) {
         this.principal = this.decodeExport(data);
      } else {
         String name;
         try {
            name = new String(data, messages[0]);
         } catch (UnsupportedEncodingException e) {
            name = new String(data);
         }

         this.initFromString(name, type);
      }

   }

   Krb5Name(PrincipalName principal) throws GSSException {
      // Wraps an existing principal with no parsing or realm lookup. nameType stays null.
      if (principal == null) {
         I18NException.throwGSSException(3, 0, messages[1]);
      }

      this.principal = principal;
   }

   private void initName(String name, Oid type) throws GSSException {
      // Types other than user name and the two host-based service OIDs, for example
      // NT_MACHINE_UID_NAME, reach PrincipalName with the name unchanged.
      if (!type.equals(GSSName.NT_HOSTBASED_SERVICE) && !type.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
         if (type.equals(GSSName.NT_USER_NAME)) {
            Config config = null;

            try {
               config = Config.getInstance();
            } catch (Exception e) {
               I18NException.throwGSSException(11, 0, messages[2], new String[]{e.toString()});
            }

            int atIndex = name.indexOf('@');
            if (atIndex == -1) {
               String realm = config.getDefault(messages[12], messages[10]);
               name = name + "@" + realm;
            }
         }
      } else {
         // canonicalizeHost returns the form service@host, with the host lowercased.
         String canonical = this.canonicalizeHost(name);
         this.debug.out(5, messages[7] + canonical);
         int atIndex = canonical.indexOf('@');
         if (atIndex == -1) {
            String detail = messages[6];
            I18NException.throwGSSException(3, 0, messages[4], new String[]{detail, canonical});
         }

         String servicePrincipal = canonical.replace('@', '/');
         String host = servicePrincipal.substring(atIndex + 1);
         this.debug.out(5, messages[3] + host);
         Config config = null;

         try {
            config = Config.getInstance();
         } catch (KrbException e) {
            I18NException.throwGSSException(11, 0, messages[2], new String[]{e.toString()});
         }

         // Realm lookup order: the privileged action first, then a configuration entry keyed by
         // the host name, then the domain fallback below.
         String realm = (String)AccessController.doPrivileged(new RealmPropertyAction(this));
         if (realm == null) {
            realm = config.getDefault(host, messages[18]);
         }

         // Fall back to the host's domain, then to the default realm.
         if (realm == null) {
            String domain = null;
            this.debug.out(5, messages[17]);
            int dotIndex = host.indexOf('.');
            if (dotIndex != -1) {
               domain = host.substring(dotIndex);
            }

            if (domain != null) {
               this.debug.out(5, messages[16] + domain);
               realm = config.getDefault(domain, messages[18]);
               if (realm == null) {
                  this.debug.out(5, messages[15]);
                  realm = domain.substring(1).toUpperCase();
               }
            } else {
               this.debug.out(5, messages[14]);
               realm = config.getDefault(messages[12], messages[10]);
            }
         }

         if (realm == null) {
            I18NException.throwGSSException(3, 0, messages[9], new String[]{servicePrincipal});
         }

         this.debug.out(5, messages[8] + realm);
         name = servicePrincipal + "@" + realm;
      }

      // The final name string is paired with the Kerberos integer type derived from the OID.
      int principalType = nameTypeOf(type);

      try {
         this.principal = new PrincipalName(name, principalType);
      } catch (KrbException e) {
         I18NException.throwGSSException(3, e.returnCode(), messages[13], new String[]{e.toString()});
      } catch (Exception e) {
         I18NException.throwGSSException(3, 0, messages[11], new String[]{e.toString()});
      }

      this.debug.out(5, messages[5] + this.principal.toString());
   }

   public Oid getStringNameType() {
      if (this.principal == null) {
         return null;
      } else {
         try {
            // Maps the principal's integer name type back to an OID. Any failure, including an
            // unmapped type, is printed and null is returned.
            int type = this.principal.getNameType();
            this.debug.out(5, messages[31] + type);
            return oidForNameType(type);
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   private static Oid oidForNameType(int type) throws GSSException {
      Oid oid = null;
      // Types 0 and 1 map to NT_USER_NAME and type 3 maps to NT_HOSTBASED_SERVICE. Type 2 falls
      // into default with every other value and is rejected with major code 4.
      switch(type) {
      case 0:
      case 1:
         oid = GSSName.NT_USER_NAME;
         break;
      case 2:
      default:
         I18NException.throwGSSException(4, 0, messages[26], new Integer[]{new Integer(type)});
         break;
      case 3:
         oid = GSSName.NT_HOSTBASED_SERVICE;
      }

      return oid;
   }

   private static int nameTypeOf(Oid oid) throws GSSException {
      int type = 0;
      // NT_USER_NAME and principalNameType map to KRB_NT_PRINCIPAL, and both host-based OIDs map
      // to 3. Any other OID keeps 0.
      if (!oid.equals(GSSName.NT_USER_NAME) && !oid.equals(principalNameType)) {
         if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            type = 3;
         }
      } else {
         type = PrincipalName.KRB_NT_PRINCIPAL;
      }

      return type;
   }

   private String canonicalizeHost(String name) throws GSSException {
      try {
         String at = "@";
         int atIndex;
         String hostName;
         String service;
         // With no '@', the whole string is the service and the local host's name is used as the
         // host.
         if ((atIndex = name.indexOf('@')) == -1) {
            hostName = InetAddress.getLocalHost().getHostName();
            service = name;
         } else {
            if (name.startsWith(at) || name.endsWith(at)) {
               I18NException.throwGSSException(3, 0, messages[20], new String[]{name, at});
            }

            // An '@' preceded by a backslash is rejected, as are a leading or trailing '@' and a
            // second '@'.
            if (name.charAt(atIndex - 1) == '\\') {
               I18NException.throwGSSException(3, 0, messages[23], new String[]{name, at});
            }

            if (name.indexOf('@', atIndex + 1) != -1) {
               I18NException.throwGSSException(3, 0, messages[21], new String[]{name, at});
            }

            hostName = name.substring(atIndex + 1);
            service = name.substring(0, atIndex);
         }

         String resolvedName = null;

         try {
            // Performs a forward lookup and then a reverse lookup: name to address, then address
            // back to a host name. If either lookup fails, the host name given by the caller is
            // kept.
            InetAddress address = InetAddress.getByName(hostName);
            String hostAddress = address.getHostAddress();
            InetAddress byAddress = InetAddress.getByName(hostAddress);
            resolvedName = byAddress.getHostName();
            this.debug.out(5, messages[24] + resolvedName);
         } catch (Exception e) {
            this.debug.out(5, messages[22]);
         }

         if (resolvedName != null) {
            hostName = resolvedName;
         }

         // Only the host part is lowercased; the service keeps its case.
         return service + at + hostName.toLowerCase();
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(11, 0, messages[25], new String[]{e.toString()});
         return null;
      }
   }

   /**
    * Uses the principal's realm when present, otherwise the default realm. The result can be null
    * when neither is available.
    */
   String getRealm() {
      String realm = null;
      if (this.principal != null) {
         realm = this.principal.getRealmString();
      }

      if (realm == null) {
         realm = defaultRealm();
      }

      return realm;
   }

   PrincipalName getPrincipal() {
      return this.principal;
   }

   static String principalString(String name) throws GSSException {
      return principalFromName(name).toString();
   }

   /**
    * A null name is replaced by messages[27]. Either way the name is treated as a host-based
    * service, so it gets host canonicalization and a realm.
    */
   static PrincipalName principalFromName(String name) throws GSSException {
      String serviceName;
      if (name != null) {
         serviceName = name;
      } else {
         serviceName = messages[27];
      }

      return (new Krb5Name(serviceName, GSSName.NT_HOSTBASED_SERVICE)).getPrincipal();
   }

   /**
    * Returns null if configuration cannot be loaded. Otherwise the privileged action's value comes
    * first and the configuration default is used after it.
    */
   static String defaultRealm() {
      Config config;
      try {
         config = Config.getInstance();
      } catch (KrbException e) {
         return null;
      }

      String realm = (String)AccessController.doPrivileged(new DefaultRealmAction());
      if (realm == null) {
         realm = config.getDefault(messages[12], messages[10]);
      }

      return realm;
   }

   // Single-character entries get their first character XORed before decoding.
   private static char[] toXorChars(String text) {
      char[] chars = text.toCharArray();
      int length;
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] = (char)(chars[0] ^ 41);
      return chars;
   }

   /**
    * Decodes in place on the array passed in. Interning makes equal results share a single String
    * instance.
    */
   private static String xorDecode(char[] chars) {
      int index = 0;
      while (index < chars.length) {
         char key;
         // The key repeats every five positions, so index 5 uses the same key as index 0, and
         // index 6 the same as index 1.
         switch(index % 5) {
         case 0:
            key = '/';
            break;
         case 1:
            key = 'p';
            break;
         case 2:
            key = '~';
            break;
         case 3:
            key = ':';
            break;
         default:
            key = ')';
         }

         chars[index] = (char)(chars[index] ^ key);
         index++;
      }

      return (new String(chars)).intern();
   }

   static {
      try {
         // If this fails, the error is only logged and static initialization continues with
         // principalNameType left null.
         principalNameType = new Oid(messages[32]);
      } catch (Exception e) {
         Debug startupDebug = new Debug();
         startupDebug.out(5, xorDecode(toXorChars("")) + e);
      }

      // initFromString checks incoming types against this array through containedIn.
      supportedNameTypes = new Oid[]{GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_MACHINE_UID_NAME, GSSName.NT_STRING_UID_NAME, GSSName.NT_EXPORT_NAME, GSSName.NT_ANONYMOUS, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, principalNameType};
   }
}
