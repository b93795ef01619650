/*
 * Checks a KDC reply against the request that produced it and throws KrbApErrException when they
 * disagree. validateReply compares, in order, the client and server names, realm, nonce, client
 * addresses, option flags, and the start, end and renew-till times. Most failures destroy the
 * reply's session key before throwing code 41; an unrequested start time outside the clock skew
 * gives code 37. It returns normally only when every check passes.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;

abstract class ReplyValidator {
    /**
     * Text passed to the IllegalArgumentException helper when the request has no body.
     */
    private static String message;

    static {
        // decode the masked message text
        int[] mask = {77, 59, 16, 112, 90};
        char[] chars = "".toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] = (char) (chars[i] ^ mask[i % 5]);
        }
        message = (new String(chars)).intern();
    }

    static void validateReply(KDCReq req, KDCRep rep)
                throws KrbApErrException {
        KDCReqBody body = req.getRequestBody();
        if (body == null) {
            I18NException.throwIllegalArgumentException(message);
        }

        // check client and server principal name
        if (!body.getClient().match(rep.cname)) {
            // Every name, realm, nonce, address and time failure destroys the reply key before
            // throwing, so a rejected reply does not keep a live key.
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        if (!body.getServer().match(rep.encKDCRepPart.sname)) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        // check realm
        if (!body.getRealm().equals(rep.encKDCRepPart.srealm)) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        // check nonce
        if (body.getNonce() != rep.encKDCRepPart.nonce) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
        }

        // check client addresses
        if (body.getAddresses() != null && rep.encKDCRepPart.caddr != null) {
            if (!body.getAddresses().equals(rep.encKDCRepPart.caddr)) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
       }

        // check KDCOption flags
        KDCOptions options = body.getOptions();
        // Flag positions 1 through 5 and position 8 must agree between the request options and the
        // reply flags; for example, requesting option 1 while the reply leaves flag 1 clear throws
        // 41. These two checks throw without destroying the key.
        for (int i = 1; i < 6; i++) {
            if (options.get(i) != rep.encKDCRepPart.flags.get(i)) {
                throw new KrbApErrException(41);
            }
        }
        if (options.get(8) !=
                rep.encKDCRepPart.flags.get(8)) {
            throw new KrbApErrException(41);
        }

        // a reply start time without a requested one must lie within the clock skew
        KerberosTime otime= body.getStartTime();
        // A null or zero requested start time means none was asked for, so a reply start time,
        // when present, need only lie within the clock skew.
        if ((otime == null || otime.isZero())
            && (rep.encKDCRepPart.starttime != null)
            && (!rep.encKDCRepPart.starttime.inClockSkew())) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(37);
        }

        // check start time
        if (otime != null && !otime.isZero()) {
          // A requested start time must equal the reply's when the reply gives one; a reply
          // without a start time passes.
          if (rep.encKDCRepPart.starttime != null && !otime.equals
                (rep.encKDCRepPart.starttime)) {
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(41);
          }
        }

        // check end time, and possibly renewable till time
        KerberosTime oktime = body.getEndTime();
        // A zero requested end time sets no bound; otherwise, for example, a requested end of
        // 10:00 and a reply end of 10:05 fails.
        if (!oktime.isZero()) {
            if (rep.encKDCRepPart.endtime.greaterThan(oktime)) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        }
        KerberosTime orenewTill = body.getRenewableTillTime();
        // With option 8 set and a nonzero renewable-till requested, the reply must carry a
        // renew-till no later than the requested one.
        if (options.get(8) &&
                    orenewTill != null && !orenewTill.isZero()) {
            if (rep.encKDCRepPart.renewTill == null ||
                rep.encKDCRepPart.renewTill.greaterThan(orenewTill)) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        }

        // When option 27 is requested and the reply sets flag 8, the reply's renew-till must exist
        // and not pass the requested end time, unless that end time is zero.
        if (options.get(27) &&
           rep.encKDCRepPart.flags.get(8)) {
            if (!oktime.isZero() &&
                (rep.encKDCRepPart.renewTill == null ||
                rep.encKDCRepPart.renewTill.greaterThan(oktime))) {
                rep.encKDCRepPart.key.destroy();
                throw new KrbApErrException(41);
            }
        }
    }
}
