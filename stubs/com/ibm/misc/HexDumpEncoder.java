/*
 * Stand-in for the runtime's hex-dump helper com.ibm.misc.HexDumpEncoder, which
 * is outside code that can't be had here. Only the members the library calls;
 * the formatting is handed on to the JDK's java.util.HexFormat.
 */
package com.ibm.misc;

import java.util.HexFormat;

public class HexDumpEncoder {
    private static final int BYTES_PER_LINE = 16;

    private final HexFormat format = HexFormat.ofDelimiter(" ");

    public String encodeBuffer(byte[] buffer) {
        StringBuffer dump = new StringBuffer();
        for (int offset = 0; offset < buffer.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, buffer.length);
            dump.append(format.formatHex(buffer, offset, end));
            dump.append('\n');
        }
        return dump.toString();
    }
}
