/*
 * Writes debug output filtered by category: one set of category bits, shared by every instance,
 * decides which messages, byte dumps and exceptions reach standard output. Class initialization
 * builds the message and prefix tables, reads a configuration string in a privileged action, turns
 * its tokens into category bits, then builds the status text that toString returns. Each line
 * written is the category's prefix, then the instance prefix, then the payload. An exception while
 * writing replaces the bit set with an empty one and rebuilds the status text, so all later
 * category output stops.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
  /**
   * Category codes serve as bit indexes into enabledFlags and as indexes into categoryPrefixes;
   * ALL and OFF act as switches, not as output categories.
   */
  public static final int ALL = 1;
  public static final int OFF = 2;
  public static final int CCACHE = 3;
  public static final int AS = 4;
  public static final int CONFIG = 5;
  public static final int EXCEPTION = 6;
  public static final int CRYPTO = 7;
  public static final int KTAB = 8;
  public static final int KDC = 9;
  public static final int RCACHE = 10;
  public static final int TGS = 11;
  public static final int TOOL = 12;
  public static final int UTIL = 13;
  /**
   * isValidCategory accepts every code from ALL to LAST, which includes OFF, so set and unset
   * handle OFF before that check.
   */
  public static final int LAST = 13;
  /**
   * One more than LAST, so each code from 0 to 13 has a bit and a prefix slot.
   */
  private static final int flagCount = 14;
  /**
   * Static and shared by all instances; switching everything off assigns a new empty set rather
   * than clearing this one.
   */
  private static BitSet enabledFlags = new BitSet(flagCount);
  private static String debugConfig = null;
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  private static String helpText;
  private static String statusText;
  private String prefix;
  private static final String[] categoryPrefixes;
  /**
   * Fixed texts picked by index: parse keywords, status fragments and failure notices. It is
   * declared above the static block because static initializers run in textual order and
   * parseConfig reads it.
   */
  private static String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")) };

  static
  {
    categoryPrefixes = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")) };
    try
    {
      // helpText must be set before parseConfig, which prints it for a help token.
      helpText = decodeString(decodeChars(""));
      // The configuration string may be null, which parseConfig treats as having no tokens.
      debugConfig = (String) AccessController.doPrivileged(new DebugConfigAction());
      parseConfig();
      updateStatus();
    } catch (Exception e) {
      // On any failure during setup, only the KDC bit is added to whatever bits are already set,
      // and the configuration string is dropped.
      System.err.println(decodeString(decodeChars("")) + e.toString());
      enabledFlags.set(KDC);
      debugConfig = null;
    }
  }

  public Krb5Debug()
  {
    this(null);
  }

  /**
   * A null prefix becomes the empty string, so the prefix is never null after construction.
   */
  public Krb5Debug(String prefix) {
    if (prefix != null)
      this.prefix = prefix;
    else
      this.prefix = "";
  }

  public void out(int category, String message)
  {
    String line;
    // Text tagged ALL or OFF is dropped without checking the bits.
    if ((category == ALL) || (category == OFF)) {
      return;
    }
    try
    {
      // Writes when the category's own bit or the ALL bit is set.
      if (on(category))
      {
        if (this.prefix != null)
          line = categoryPrefixes[category] + this.prefix + message;
        else
          line = categoryPrefixes[category] + message;
        System.out.println(line);
        System.out.flush();
      }
    } catch (Exception e) {
      // Any exception here, for example a negative category making BitSet.get throw, switches off
      // every category and rebuilds the status text.
      System.out.println(messages[38] + e.toString());
      enabledFlags = new BitSet(flagCount);
      updateStatus();
    }
  }

  public void out(int category, byte[] bytes)
  {
    String line;
    if ((category == ALL) || (category == OFF)) {
      return;
    }
    try
    {
      if (on(category))
      {
        String dump = null;
        // A null array writes the fixed notice at messages[37] in place of a dump.
        if (bytes == null)
        {
          if (this.prefix != null)
            line = categoryPrefixes[category] + this.prefix + messages[37];
          else
            line = categoryPrefixes[category] + messages[37];
        }
        else {
          // The hex encoder's encodeBuffer output is written after the prefixes as one println
          // call.
          dump = this.hexEncoder.encodeBuffer(bytes);
          if (this.prefix != null)
            line = categoryPrefixes[category] + this.prefix + dump;
          else
            line = categoryPrefixes[category] + dump;
        }
        System.out.println(line);
        System.out.flush();
      }
    } catch (Exception e) {
      System.out.println(messages[36] + e.toString());
      enabledFlags = new BitSet(flagCount);
      updateStatus();
    }
  }

  /**
   * Writes through the byte-array overload of out, so it has the same filtering and failure
   * handling.
   */
  void logBytes(int category, byte[] bytes, String label)
  {
    out(category, bytes);
  }

  public static boolean on()
  {
    // True when any bit other than OFF is set; bit 0 is not checked.
    return (enabledFlags.get(ALL)) || (enabledFlags.get(KDC)) || (enabledFlags.get(CCACHE)) || (enabledFlags.get(CONFIG)) || (enabledFlags.get(EXCEPTION)) || (enabledFlags.get(CRYPTO)) || (enabledFlags.get(AS)) || (enabledFlags.get(TGS)) || (enabledFlags.get(KTAB)) || (enabledFlags.get(RCACHE)) || (enabledFlags.get(UTIL)) || (enabledFlags.get(TOOL));
  }

  public static boolean on(int category)
  {
    return (enabledFlags.get(category)) || (enabledFlags.get(ALL));
  }

  /**
   * Synchronized on the instance, but the bit set is static, so calls on two different instances
   * are not serialized against each other. The status text is not rebuilt here.
   */
  public synchronized void set(int category)
  {
    if (category == OFF)
      enabledFlags = new BitSet(flagCount);
    else if (isValidCategory(category))
      enabledFlags.set(category);
  }

  private boolean isValidCategory(int category)
  {
    return (category >= ALL) && (category <= LAST);
  }

  /**
   * unset(ALL) clears every category, not just the ALL bit; unset(OFF) does nothing.
   */
  public void unset(int category) {
    if (category == OFF)
      return;
    if (category == ALL)
      enabledFlags = new BitSet(flagCount);
    else if (isValidCategory(category))
      enabledFlags.clear(category);
  }

  @Override
  public String toString()
  {
    // Returns the text last built by updateStatus, which runs at class load and after an output
    // failure.
    return statusText;
  }

  /**
   * Builds the status text: header plus one fixed text when ALL is set or nothing is on, otherwise
   * header plus one fragment per set bit in a fixed order.
   */
  private static synchronized void updateStatus()
  {
    String header = messages[33];
    if (enabledFlags.get(ALL)) {
      statusText = (header + messages[32]);
    }
    else if (!on())
      statusText = (header + messages[31]);
    else
    {
      StringBuffer status = new StringBuffer(header);
      if (enabledFlags.get(KDC)) {
        status.append(messages[30]);
      }
      if (enabledFlags.get(CONFIG)) {
        status.append(messages[29]);
      }
      if (enabledFlags.get(EXCEPTION)) {
        status.append(messages[28]);
      }
      if (enabledFlags.get(CCACHE)) {
        status.append(messages[27]);
      }
      if (enabledFlags.get(AS)) {
        status.append(messages[26]);
      }
      if (enabledFlags.get(TGS)) {
        status.append(messages[25]);
      }
      if (enabledFlags.get(CRYPTO)) {
        status.append(messages[24]);
      }
      if (enabledFlags.get(KTAB)) {
        status.append(messages[23]);
      }
      if (enabledFlags.get(RCACHE)) {
        status.append(messages[22]);
      }
      if (enabledFlags.get(UTIL)) {
        status.append(messages[21]);
      }
      if (enabledFlags.get(TOOL)) {
        status.append(messages[34]);
      }

      // If the last appended fragment ends in a space, that space becomes the closing bracket.
      int i = status.length() - 1;
      if (status.charAt(i) == ' ')
        status.setCharAt(i, ']');
      else {
        status.append("");
      }
      statusText = status.toString();
    }
  }

  public void out(int category, Exception exception)
  {
    if (exception == null)
      return;
    try
    {
      // EXCEPTION-tagged exceptions are always written, whatever bits are set; other categories
      // still need their own bit or ALL.
      if ((category != EXCEPTION) && (!on(category))) {
        return;
      }
      String line;
      if (this.prefix != null)
        line = categoryPrefixes[category] + this.prefix;
      else
        line = categoryPrefixes[category];
      System.out.println(line + exception.toString());
      System.out.flush();
    } catch (Exception e) {
      System.out.println(messages[35] + e.toString());
      enabledFlags = new BitSet(flagCount);
      updateStatus();
    }
  }

  public void exception(int category, Exception exception)
  {
    if (exception == null)
      return;
    try
    {
      if ((category != EXCEPTION) && (!on(category))) {
        return;
      }
      String line;
      if (this.prefix != null)
        line = categoryPrefixes[category] + this.prefix;
      else
        line = categoryPrefixes[category];
      System.out.println(line);
      // The header goes to standard output but printStackTrace writes the trace to standard error,
      // so the two can interleave differently.
      exception.printStackTrace();
      System.out.flush();
    } catch (Exception e) {
      System.out.println(messages[0] + e.toString());
      enabledFlags = new BitSet(flagCount);
      updateStatus();
    }
  }

  /**
   * Reads tokens split on the delimiter characters in messages[18] and sets one bit per recognised
   * keyword. Unknown tokens are ignored, and several categories accept two keywords.
   */
  private static void parseConfig()
  {
    if (debugConfig == null) {
      // With no configuration string, only the OFF bit is set, which on() does not count.
      enabledFlags.set(OFF);
      return;
    }
    StringTokenizer tokens = new StringTokenizer(debugConfig, messages[18]);
    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      // This keyword discards every bit set by earlier tokens and stops parsing, so later tokens
      // have no effect.
      if (token.equalsIgnoreCase(messages[17])) {
        enabledFlags = new BitSet(flagCount);
        break;
      }
      // This keyword sets ALL and stops, keeping bits from earlier tokens.
      if (token.equalsIgnoreCase(messages[16])) {
        enabledFlags.set(ALL);
        break;
      }
      if (token.equalsIgnoreCase(messages[15]))
        enabledFlags.set(KDC);
      else if (token.equalsIgnoreCase(messages[14]))
        enabledFlags.set(CCACHE);
      else if (token.equalsIgnoreCase(messages[11]))
        enabledFlags.set(AS);
      else if (token.equalsIgnoreCase(messages[9]))
        enabledFlags.set(TGS);
      else if (token.equalsIgnoreCase(messages[6]))
        enabledFlags.set(CRYPTO);
      else if ((token.equalsIgnoreCase(messages[4])) || (token.equalsIgnoreCase(messages[2])))
        enabledFlags.set(CONFIG);
      else if (token.equalsIgnoreCase(messages[20]))
        enabledFlags.set(KTAB);
      else if ((token.equalsIgnoreCase(messages[19])) || (token.equalsIgnoreCase(messages[13])))
        enabledFlags.set(EXCEPTION);
      else if (token.equalsIgnoreCase(messages[10]))
        enabledFlags.set(RCACHE);
      else if (token.equalsIgnoreCase(messages[8]))
        enabledFlags.set(UTIL);
      else if ((token.equalsIgnoreCase(messages[5])) || (token.equalsIgnoreCase(messages[3])))
      {
        enabledFlags.set(TOOL);
      }
      else if ((token.equalsIgnoreCase(messages[1])) || (token.equalsIgnoreCase(messages[12])) || (token.equalsIgnoreCase("")) || (token.equalsIgnoreCase(messages[7])))
      {
        // A help token prints the help text and ends the whole process with status 0 during class
        // initialization.
        System.out.println(helpText);
        System.out.flush();
        System.exit(0);
      }
    }
    if (enabledFlags.size() == 0)
      enabledFlags.set(KDC);
  }

  /**
   * An array whose length is not 1 is returned unchanged; a single character is XORed with 9.
   */
  private static char[] decodeChars(String text)
  {
    char[] chars = text.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1)
        return chars;
    } while (length == 0);
    chars[0] = ((char)(chars[0] ^ 0x9));
    return chars;
  }

  /**
   * XORs each character in place with a key that cycles through 90, 61, 22, 11, 9 by index, then
   * interns the result.
   */
  private static String decodeString(char[] chars)
  {
    int length = chars.length;
    int i = 0;
    while (i < length) {
      int key;
      // For example, index 7 gives 7 % 5 = 2, so that character is XORed with 22.
      switch (i % 5) {
        case 0:
          key = 90;
          break;
        case 1:
          key = 61;
          break;
        case 2:
          key = 22;
          break;
        case 3:
          key = 11;
          break;
        default:
          key = 9;
          break;
      }
      chars[i] = ((char)(chars[i] ^ key));
      i++;
    }
    return new String(chars).intern();
  }
}
