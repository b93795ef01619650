package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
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
  public static final int LAST = 13;
  private static final int flagCount = 14;
  private static BitSet enabledFlags = new BitSet(flagCount);
  private static String debugConfig = null;
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();
  private static String helpText;
  private static String statusText;
  private String prefix;
  private static final String[] categoryPrefixes;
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
    String text = decodeString(decodeChars(""));
    try
    {
      helpText = text;
      debugConfig = (String) AccessController.doPrivileged(new DebugConfigAction());
      parseConfig();
      updateStatus();
    } catch (Exception localException) {
      System.err.println(decodeString(decodeChars("")) + localException.toString());
      enabledFlags.set(9);
      debugConfig = null;
    }
  }

  public Krb5Debug()
  {
    this(null);
  }

  public Krb5Debug(String paramString) {
    if (paramString != null)
      this.prefix = paramString;
    else
      this.prefix = "";
  }

  public void out(int paramInt, String paramString)
  {
    String str;
    if ((paramInt == 1) || (paramInt == 2)) {
      return;
    }
    try
    {
      if (on(paramInt))
      {
        if (this.prefix != null)
          str = categoryPrefixes[paramInt] + this.prefix + paramString;
        else
          str = categoryPrefixes[paramInt] + paramString;
        System.out.println(str);
        System.out.flush();
      }
    } catch (Exception localException) {
      System.out.println(messages[38] + localException.toString());
      enabledFlags = new BitSet(14);
      updateStatus();
    }
  }

  public void out(int paramInt, byte[] paramArrayOfByte)
  {
    String str2;
    if ((paramInt == 1) || (paramInt == 2)) {
      return;
    }
    try
    {
      if (on(paramInt))
      {
        String str1 = null;
        if (paramArrayOfByte == null)
        {
          if (this.prefix != null)
            str2 = categoryPrefixes[paramInt] + this.prefix + messages[37];
          else
            str2 = categoryPrefixes[paramInt] + messages[37];
        }
        else {
          str1 = this.hexEncoder.encodeBuffer(paramArrayOfByte);
          if (this.prefix != null)
            str2 = categoryPrefixes[paramInt] + this.prefix + str1;
          else
            str2 = categoryPrefixes[paramInt] + str1;
        }
        System.out.println(str2);
        System.out.flush();
      }
    } catch (Exception localException) {
      System.out.println(messages[36] + localException.toString());
      enabledFlags = new BitSet(14);
      updateStatus();
    }
  }

  void logBytes(int paramInt, byte[] paramArrayOfByte, String paramString)
  {
    out(paramInt, paramArrayOfByte);
  }

  public static boolean on()
  {
    return (enabledFlags.get(1)) || (enabledFlags.get(9)) || (enabledFlags.get(3)) || (enabledFlags.get(5)) || (enabledFlags.get(6)) || (enabledFlags.get(7)) || (enabledFlags.get(4)) || (enabledFlags.get(11)) || (enabledFlags.get(8)) || (enabledFlags.get(10)) || (enabledFlags.get(13)) || (enabledFlags.get(12));
  }

  public static boolean on(int paramInt)
  {
    return (enabledFlags.get(paramInt)) || (enabledFlags.get(1));
  }

  public synchronized void set(int paramInt)
  {
    if (paramInt == 2)
      enabledFlags = new BitSet(14);
    else if (isValidCategory(paramInt))
      enabledFlags.set(paramInt);
  }

  private boolean isValidCategory(int paramInt)
  {
    return (paramInt >= 1) && (paramInt <= 13);
  }

  public void unset(int paramInt) {
    if (paramInt == 2)
      return;
    if (paramInt == 1)
      enabledFlags = new BitSet(14);
    else if (isValidCategory(paramInt))
      enabledFlags.clear(paramInt);
  }

  @Override
  public String toString()
  {
    return statusText;
  }

  private static synchronized void updateStatus()
  {
    String str = messages[33];
    if (enabledFlags.get(1)) {
      statusText = (str + messages[32]);
    }
    else if (!on())
      statusText = (str + messages[31]);
    else
    {
      StringBuffer localStringBuffer = new StringBuffer(str);
      if (enabledFlags.get(9)) {
        localStringBuffer.append(messages[30]);
      }
      if (enabledFlags.get(5)) {
        localStringBuffer.append(messages[29]);
      }
      if (enabledFlags.get(6)) {
        localStringBuffer.append(messages[28]);
      }
      if (enabledFlags.get(3)) {
        localStringBuffer.append(messages[27]);
      }
      if (enabledFlags.get(4)) {
        localStringBuffer.append(messages[26]);
      }
      if (enabledFlags.get(11)) {
        localStringBuffer.append(messages[25]);
      }
      if (enabledFlags.get(7)) {
        localStringBuffer.append(messages[24]);
      }
      if (enabledFlags.get(8)) {
        localStringBuffer.append(messages[23]);
      }
      if (enabledFlags.get(10)) {
        localStringBuffer.append(messages[22]);
      }
      if (enabledFlags.get(13)) {
        localStringBuffer.append(messages[21]);
      }
      if (enabledFlags.get(12)) {
        localStringBuffer.append(messages[34]);
      }

      int i = localStringBuffer.length() - 1;
      if (localStringBuffer.charAt(i) == ' ')
        localStringBuffer.setCharAt(i, ']');
      else {
        localStringBuffer.append("");
      }
      statusText = localStringBuffer.toString();
    }
  }

  public void out(int paramInt, Exception paramException)
  {
    if (paramException == null)
      return;
    try
    {
      if ((paramInt != 6) && (!on(paramInt))) {
        return;
      }
      String str;
      if (this.prefix != null)
        str = categoryPrefixes[paramInt] + this.prefix;
      else
        str = categoryPrefixes[paramInt];
      System.out.println(str + paramException.toString());
      System.out.flush();
    } catch (Exception localException1) {
      System.out.println(messages[35] + localException1.toString());
      enabledFlags = new BitSet(14);
      updateStatus();
    }
  }

  public void exception(int paramInt, Exception paramException)
  {
    if (paramException == null)
      return;
    try
    {
      if ((paramInt != 6) && (!on(paramInt))) {
        return;
      }
      String str;
      if (this.prefix != null)
        str = categoryPrefixes[paramInt] + this.prefix;
      else
        str = categoryPrefixes[paramInt];
      System.out.println(str);
      paramException.printStackTrace();
      System.out.flush();
    } catch (Exception localException1) {
      System.out.println(messages[0] + localException1.toString());
      enabledFlags = new BitSet(14);
      updateStatus();
    }
  }

  private static void parseConfig()
  {
    if (debugConfig == null) {
      enabledFlags.set(2);
      return;
    }
    Object localObject = null;

    StringTokenizer localStringTokenizer = new StringTokenizer(debugConfig, messages[18]);
    while (localStringTokenizer.hasMoreTokens())
    {
      localObject = localStringTokenizer.nextToken();
      if (((String)localObject).equalsIgnoreCase(messages[17])) {
        enabledFlags = new BitSet(14);
        break;
      }
      if (((String)localObject).equalsIgnoreCase(messages[16])) {
        enabledFlags.set(1);
        break;
      }
      if (((String)localObject).equalsIgnoreCase(messages[15]))
        enabledFlags.set(9);
      else if (((String)localObject).equalsIgnoreCase(messages[14]))
        enabledFlags.set(3);
      else if (((String)localObject).equalsIgnoreCase(messages[11]))
        enabledFlags.set(4);
      else if (((String)localObject).equalsIgnoreCase(messages[9]))
        enabledFlags.set(11);
      else if (((String)localObject).equalsIgnoreCase(messages[6]))
        enabledFlags.set(7);
      else if ((((String)localObject).equalsIgnoreCase(messages[4])) || (((String)localObject).equalsIgnoreCase(messages[2])))
        enabledFlags.set(5);
      else if (((String)localObject).equalsIgnoreCase(messages[20]))
        enabledFlags.set(8);
      else if ((((String)localObject).equalsIgnoreCase(messages[19])) || (((String)localObject).equalsIgnoreCase(messages[13])))
        enabledFlags.set(6);
      else if (((String)localObject).equalsIgnoreCase(messages[10]))
        enabledFlags.set(10);
      else if (((String)localObject).equalsIgnoreCase(messages[8]))
        enabledFlags.set(13);
      else if ((((String)localObject).equalsIgnoreCase(messages[5])) || (((String)localObject).equalsIgnoreCase(messages[3])))
      {
        enabledFlags.set(12);
      }
      else if ((((String)localObject).equalsIgnoreCase(messages[1])) || (((String)localObject).equalsIgnoreCase(messages[12])) || (((String)localObject).equalsIgnoreCase("")) || (((String)localObject).equalsIgnoreCase(messages[7])))
      {
        System.out.println(helpText);
        System.out.flush();
        System.exit(0);
      }
    }
    if (enabledFlags.size() == 0)
      enabledFlags.set(9);
  }

  private static char[] decodeChars(String paramString)
  {
    char[] chars = paramString.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1)
        return chars;
    } while (length == 0);
    chars[0] = ((char)(chars[0] ^ 0x9));
    return chars;
  }

  private static String decodeString(char[] paramArrayOfChar)
  {
    int length = paramArrayOfChar.length;
    int i = 0;
    while (i < length) {
      int key;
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
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ key));
      i++;
    }
    return new String(paramArrayOfChar).intern();
  }
}
