package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

/**
 * Sends a message to one or more Key Distribution Centers (KDCs) for a given realm,
 * using either UDP or TCP as appropriate.
 *
 */
abstract class KdcClient {

/************************************************************************************
*  FIELDS                                                                           *
************************************************************************************/
    private static final int defaultPort = 88;
    private static final int maxRetries = 3;

    /**
     * The current default number of milliseconds for socket timeout operations.
     * This may be set to a non-zero positive number in order to alter the
     * socket timeout.  The default value is 30000 (30 seconds).
     */
    public static int timeout;

    private static int udpPreferenceLimit = -1;

    /**
     * The KDC message to send.
     */
    protected byte[] request;

    /**
     * The KDC's response.
     */
    protected byte[] response;

    private static String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        // read the default timeout and the request size limit from the configuration
        int i = -1;
        try {
            Config config = Config.getInstance();
            i = parseNonNegativeInt(config.getDefault(strings[0], decode(toChars(""))));
            udpPreferenceLimit = parseNonNegativeInt(config.getDefault(decode(toChars("")), decode(toChars(""))));
        }
        catch (Exception e) {}
        if (i > 0) {
            timeout = i;
        } else {
            timeout = 30000;
        }
    }


/************************************************************************************
*  PUBLIC METHODS                                                                   *
************************************************************************************/
    /**
     * Sends the KDC message to the given realm, or to the default configuration realm.
     *
     * @param  realm  Name of realm (may be <code>null</code>)
     * @return        Name of the KDC that responded (<code>null</code> if there is no message to send)
     */
    public String sendToRealm(String realm)
                    throws IOException, KrbException {
        return sendToRealm(
                        realm,
                        (udpPreferenceLimit > 0 && request != null && request.length > udpPreferenceLimit));
    }


    /**
     * Sends the KDC message to the given realm, or to the default configuration realm.
     *
     * @param  forceTcp  When <code>true</code>, always use TCP.  Normally, UDP is used if possible.
     * @param  realm  Name of realm (may be <code>null</code>)
     * @return        Name of the KDC that responded (<code>null</code> if there is no message to send)
     */
    public String sendToRealm(String realm, boolean forceTcp)
                    throws IOException, KrbException {
        if (request == null)
            return null;

        // attempt to send the request
        Exception ex = null;
        Config config = Config.getInstance();

        // use default realm if none specified
        if (realm == null) {
            if ((realm = config.getDefaultRealm()) == null)
                throw new KrbException(60, strings[1], false);
        }

        getKdcTimeout(realm);

        // list is null if no KDC configured for realm
        String kdcList = config.getKDCList(realm);
        if (kdcList == null)
            throw new KrbException(60, strings[2] + realm, false);

        // the last KDC in the list is the one we expect
        // to respond and whose name we are returning.
        // it is initialized to null to cover any possible
        // case in which the realm is empty.
        String kdc = null;

        StringTokenizer t = new StringTokenizer(kdcList);
        while (t.hasMoreTokens()) {
            kdc = t.nextToken();
            try {
                sendToKdc(realm, kdc, forceTcp);
                break;
            }
            catch (Exception e) {
                ex = e;
            }
        }
        if (response == null && ex != null) {
            if (ex instanceof IOException) {
                throw (IOException)ex;
            }
            throw (KrbException)ex;
        }
        return kdc;
    }


    /**
     * Sends the KDC message to a specific KDC of a realm.
     *
     * @param  realm  Name of realm
     * @param  kdc    Name of the KDC.
     * @param  forceTcp  When <code>true</code>, always use TCP.  Normally, UDP is used if possible.
     */
    public void sendToKdc(String realm, String kdc, boolean forceTcp)
                    throws IOException, KrbException {
        if (request == null)
            return;

        byte[] nextInput = null;
        int nextPort = defaultPort;
        int nextTimeout = getKdcTimeout(realm);

        // determine what port the KDC is listening on
        StringTokenizer t = new StringTokenizer(kdc, ":");
        String nextAddress = t.nextToken();
        if (t.hasMoreTokens()) {
            int i = parseNonNegativeInt(t.nextToken());
            if (i > 0) {
                // port number rcvd via configuration file or whatever
                nextPort = i;
            }
        }

        // send and receive
        // print debug output - this line will appear before the send
        (new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[4]))
            .out(Krb5Debug.KDC,
                 strings[9]
                 + nextAddress
                 + (forceTcp ? strings[5] : strings[10])
                 + nextPort
                 + strings[6]
                 + nextTimeout
                 + strings[11]
                 + maxRetries
                 + strings[7]
                 + request.length);
        KdcSendAction action = new KdcSendAction(nextAddress, nextPort, forceTcp, nextTimeout, request);
        try {
            response = (byte[])AccessController.doPrivileged(action);
            // print debug output - this line will appear after the receive
            (new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[4]))
                .out(Krb5Debug.KDC, strings[3]
                     + ((response != null) ? response.length : 0));
        }
        catch (PrivilegedActionException pe) {
            Exception ex = pe.getException();
            if (ex instanceof IOException) {
                throw (IOException)ex;
            }
            throw (KrbException)ex;
        }
        return;
    }


/************************************************************************************
*  PRIVATE METHODS                                                                  *
************************************************************************************/
    private int getKdcTimeout(String realm) {
        int t = timeout;

        // return systemwide timeout value if realm not configured
        if (realm == null) {
            return t;
        }

        try {
            int i = parseNonNegativeInt(Config.getInstance().getDefault(strings[0], realm));
            if (i > 0) {
                // timeout value rcvd using the configuration file
                t = i;
            }
        }
        catch(Exception e) {}

        return t;
    }


    private static int parseNonNegativeInt(String str) {
        if (str == null) {
            return -1;
        }
        int i = -1;
        try {
            i = Integer.parseInt(str);
        }
        catch (Exception e) {
            return -1;
        }
        if (i >= 0) {
            // valid value found
            return i;
        }
        return -1;
    }


    // single-character masked strings carry an extra mask on their only character
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6d;
        }
        return chars;
    }


    // decode a masked string
    private static String decode(char[] chars) {
        int[] mask = {17, 121, 37, 46, 109};
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }
        return (new String(chars)).intern();
    }

}
