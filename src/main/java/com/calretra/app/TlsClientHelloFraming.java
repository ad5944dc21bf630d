/*
 * Reads the first TLS record from input and rewrites it to output as two handshake records that
 * carry the halves of its body; only the outer record header is checked. The caller gets back the
 * number of bytes consumed. Anything after that record is left in input, because DataInputStream
 * reads only what readFully asks for.
 */
package com.calretra.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Splits the client's first TLS handshake record in two, so the ClientHello never travels whole. */
final class TlsClientHelloFraming {
    /**
     * Reads one record of type 22 (handshake), major version 3 and a length of 1 to 16384, and
     * writes its body as two records with the same header fields, flushing after each. Returns the
     * number of bytes read from input.
     */
    static int writeInitial(InputStream input, OutputStream output) throws IOException {
        DataInputStream record = new DataInputStream(input);
        byte[] header = new byte[5];
        record.readFully(header);
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        if (header[0] != 22 || header[1] != 3 || length < 1 || length > 16_384) {
            throw new IOException("TLS handshake record required");
        }
        byte[] body = new byte[length];
        record.readFully(body);
        // The first half gets the floor, so a 517-byte body goes out as 258 bytes and then 259.
        int half = length / 2;
        write(output, header, body, 0, half);
        write(output, header, body, half, length - half);
        return header.length + length;
    }

    private static void write(OutputStream output, byte[] header, byte[] body, int offset,
            int length) throws IOException {
        // The type and version bytes are copied as they are; only the length field is rebuilt for
        // each half.
        output.write(new byte[] {header[0], header[1], header[2], (byte) (length >> 8),
            (byte) length});
        output.write(body, offset, length);
        output.flush();
    }

    private TlsClientHelloFraming() {}
}
