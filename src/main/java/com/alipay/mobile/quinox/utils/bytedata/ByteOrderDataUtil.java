package com.alipay.mobile.quinox.utils.bytedata;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Strings in byte streams: a big-endian int with the number of UTF-8 bytes, then the bytes. A null
 * string is written as the count -1 and read back as null.
 */
public class ByteOrderDataUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static void writeString(OutputStream out, String str) throws IOException {
        if (str == null) {
            writeInt(out, -1);
            return;
        }
        byte[] bytes = str.getBytes(UTF_8);
        writeInt(out, bytes.length);
        out.write(bytes);
    }

    /**
     * @throws EOFException when the stream ends inside the string
     */
    public static String readString(InputStream in) throws IOException {
        int length = readInt(in);
        // Any negative count reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        // The buffer is sized from the stream's count before any string bytes are read.
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            // read may return fewer bytes than asked for, so this loops until the buffer is full.
            int read = in.read(bytes, offset, length - offset);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
        return new String(bytes, UTF_8);
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        // write keeps only the low 8 bits, so each call writes one byte, high byte first. For
        // example, 258 is written as 00 00 01 02 and -1 as FF FF FF FF.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    private static int readInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            // read returns 0 to 255, so each step shifts in one unsigned byte. The bytes 00 00 01
            // 02 give 258, and FF FF FF FF gives -1.
            value = (value << 8) | b;
        }
        return value;
    }
}
