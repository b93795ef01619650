/*
 * Sends one request to one KDC host and port as a privileged action and returns the raw reply
 * bytes. run makes up to three TCP attempts when useTcp is set; otherwise it makes up to three UDP
 * attempts using the stored timeout and, if no reply comes back, falls back to three TCP attempts.
 * Exceptions from any send, and from the last TCP receive, leave run as checked exceptions.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.TCPClient;
import com.ibm.security.krb5.internal.UDPClient;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

class KdcSendAction implements PrivilegedExceptionAction {
    private String kdcHost;
    private int kdcPort;
    private boolean useTcp;
    private int timeout;
    private byte[] request;

    /**
     * Three strings used only to build the debug line logged before the TCP fallback.
     */
    private static String[] strings;

    static {
        strings = new String[] { decode(""), decode(""), decode("") };
    }

    // decode a masked string
    private static String decode(String s) {
        // Each character is XORed with the key entry at index i mod 5, so applying this twice
        // returns the input.
        int[] mask = {95, 61, 86, 10, 125};
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }
        return (new String(chars)).intern();
    }

    /**
     * Creates sender object.
     */
    public KdcSendAction(String kdcHost, int kdcPort, boolean useTcp,
                         int timeout, byte[] request)
        {
        this.kdcHost = kdcHost;
        this.kdcPort = kdcPort;
        this.useTcp = useTcp;
        this.timeout = timeout;
        this.request = request;
    }

    /**
     * Result is the reply byte array; it is null only if the final receive that completed returned
     * null.
     */
    public Object run()
                throws IOException, KrbException {
        byte[] result = null;

        if (useTcp) {
            // always use TCP to communicate with the KDC
            for (int i=1; i<=3; i++) {
                TCPClient tcpclient = new TCPClient(kdcHost, kdcPort);
                // The send sits outside the try, so a send failure ends run at once with no
                // further attempts.
                tcpclient.send(request); // may throw an exception
                try{
                    result = tcpclient.receive();
                    break;
                } catch (IOException ioe) {
                    // only re-throw exception if last try fails
                    if (i == 3) {
                        throw ioe;
                    }
                }
            }
        }
        else {
            // try UDP first
            for (int i=1; i<=3; i++) {
                UDPClient udpclient = new UDPClient(kdcHost, kdcPort, timeout);
                // A new UDPClient is built for each attempt, each with the same timeout.
                udpclient.send(request);
                try {
                    result = udpclient.receive();
                    break;
                } catch (IOException ioe) {
                    // give up on UDP if the last try fails
                    if (i == 3) {
                        result = null;
                    }
                }
            }
            // Reached when all three UDP receives threw, or a receive returned null.
            if (result == null) {
                // try TCP
                (new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[2])).out(Krb5Debug.KDC, strings[1]);
                for (int i=1; i<=3; i++) {
                    TCPClient tcpclient = new TCPClient(kdcHost, kdcPort);
                    tcpclient.send(request); // may throw an exception
                    try {
                        result = tcpclient.receive();
                        break;
                    } catch (IOException ioe) {
                        // only re-throw exception if last try fails
                        if (i == 3) {
                            throw ioe;
                        }
                    }
                }
            }
        }
        return result;
    }

}
