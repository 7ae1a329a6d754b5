/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: only the member
 * this library calls, handing the work on to commons-io's HexDump.
 */
package com.ibm.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

    /**
     * @return the bytes as a hex dump, one line for every sixteen bytes.
     */
    public String encodeBuffer(byte[] buf) {
        if (buf.length == 0) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            HexDump.dump(buf, 0, out, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
