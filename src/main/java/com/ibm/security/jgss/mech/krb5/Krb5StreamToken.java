/*
 * Reads a per-message token whose body comes from an InputStream rather than a byte array. The
 * constructor hands the buffer, message properties, offset, direction flag and key to
 * Krb5TokenBase and requires a non-null stream. readToken may run only while tokenState equals
 * STATE_READY. It reads from the stored stream with readFrom and passes the result to
 * buildMessageToken. The error texts come from a two-entry table that is filled once in the static
 * block.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamToken extends Krb5TokenBase {
   private InputStream stream;
   private static String[] messages;

   protected Krb5StreamToken(int tokenId, byte[] buffer, InputStream input, MessageProp messageProp, int offset, boolean initiator, EncryptionKey key) throws GSSException {
      super(tokenId, buffer, messageProp, offset, initiator, key);
      // The super constructor has already run by this point, so a null stream is rejected with
      // major code 11 after the base state is set up.
      if (input != null) {
         this.stream = input;
      } else {
         I18NException.throwGSSException(11, 0, messages[0]);
      }

   }

   @Override
   Krb5MessageToken readToken() throws GSSException {
      // In any other state, reading fails with major code 11, and the current state number is
      // included in the message.
      if (this.tokenState != STATE_READY) {
         I18NException.throwGSSException(11, 0, messages[1], new Integer[]{new Integer(this.tokenState)});
      }

      return this.buildMessageToken(this.readFrom(this.stream));
   }

   // Decodes the XOR-obfuscated message table.
   static {
      String[] table = new String[2];
      String[] encoded = new String[]{"", ""};
      // Each entry is XORed with a key chosen by position modulo 5 and then interned. messages is
      // assigned only after every slot has been filled.
      for (int slot = 0; slot < encoded.length; slot++) {
         char[] chars = encoded[slot].toCharArray();
         int index = 0;
         while (index < chars.length) {
            int key;
            switch(index % 5) {
            case 0:
               key = 39;
               break;
            case 1:
               key = 5;
               break;
            case 2:
               key = 115;
               break;
            case 3:
               key = 31;
               break;
            default:
               key = 86;
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
         }

         table[slot] = (new String(chars)).intern();
      }

      messages = table;
   }
}
