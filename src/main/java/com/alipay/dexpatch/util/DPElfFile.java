/*
 * Validates an ELF file before it is used. The constructor opens the file read-only, reads the
 * identification bytes and file header, takes the word size and byte order from them, then checks
 * the program header block and every section against the file length. Any failed check reaches the
 * caller as IOException from the constructor, which closes the file first. getFileTypeByMagic is a
 * separate, cheap test of the first four bytes only.
 */
package com.alipay.dexpatch.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads the ELF header and section header table of an optimized file (oat files are ELF) and
 * checks that they are well formed and lie inside the file. Opening a truncated or corrupted
 * file throws IOException.
 */
public class DPElfFile implements Closeable {

    public static final int FILE_TYPE_OTHER = 0;
    public static final int FILE_TYPE_ELF = 1;

    /**
     * Sections of this type take no bytes in the file (for example .bss), so their offset and size
     * are not checked against the file length.
     */
    private static final int SHT_NOBITS = 8;

    private final RandomAccessFile raf;
    private final FileChannel channel;
    private final long fileLength;
    private boolean is64;
    private ByteOrder order;

    public DPElfFile(File file) throws IOException {
        raf = new RandomAccessFile(file, "r");
        channel = raf.getChannel();
        try {
            fileLength = channel.size();
            readHeaders();
        } catch (IOException | RuntimeException e) {
            close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Returns FILE_TYPE_ELF (1) for the ELF magic, FILE_TYPE_OTHER for anything else or a file
     * shorter than a magic. Throws IOException when it cannot be read.
     */
    public static int getFileTypeByMagic(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] magic = new byte[4];
            int n = 0;
            // read may return fewer bytes than asked for, so it loops until four bytes are in.
            // Reaching end of file first means the file is too short to be ELF.
            while (n < 4) {
                int r = in.read(magic, n, 4 - n);
                if (r < 0) {
                    return FILE_TYPE_OTHER;
                }
                n += r;
            }
            if (magic[0] == 0x7F && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') {
                return FILE_TYPE_ELF;
            }
            return FILE_TYPE_OTHER;
        } finally {
            DPFileUtil.closeQuietly(in);
        }
    }

    private ByteBuffer read(long offset, int size) throws IOException {
        // Every read is bounds-checked against the size taken at open, so offsets read from the
        // header cannot reach past the file. Example: offset 100 and size 64 on a 150-byte file
        // gives 164 > 150, which throws.
        if (offset < 0 || offset + size > fileLength) {
            throw new IOException("read beyond file: offset=" + offset + ", size=" + size);
        }
        ByteBuffer buf = ByteBuffer.allocate(size);
        while (buf.hasRemaining()) {
            // Positional reads leave the channel position untouched; a -1 before the buffer is
            // full is treated as end of file.
            if (channel.read(buf, offset + buf.position()) < 0) {
                throw new IOException("unexpected end of file");
            }
        }
        buf.flip();
        // The identification bytes are read before the order is known and default to
        // little-endian, which does not matter for single bytes.
        buf.order(order == null ? ByteOrder.LITTLE_ENDIAN : order);
        return buf;
    }

    private long readWord(ByteBuffer buf) {
        // 32-bit words are widened as unsigned, so 0xFFFFFFF0 becomes 4294967280 rather than a
        // negative offset.
        return is64 ? buf.getLong() : (buf.getInt() & 0xFFFFFFFFL);
    }

    private static void check(boolean ok, String what) throws IOException {
        if (!ok) {
            throw new IOException("bad elf: " + what);
        }
    }

    private void readHeaders() throws IOException {
        ByteBuffer ident = read(0, 16);
        check(ident.get(0) == 0x7F && ident.get(1) == 'E' && ident.get(2) == 'L' && ident.get(3) == 'F', "magic");
        int elfClass = ident.get(4);
        int data = ident.get(5);
        check(elfClass == 1 || elfClass == 2, "class " + elfClass);
        check(data == 1 || data == 2, "data " + data);
        check(ident.get(6) == 1, "ident version " + ident.get(6));
        // Class 2 means 64-bit and data 1 means little-endian; every later read of this file uses
        // these two settings.
        is64 = elfClass == 2;
        order = data == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;

        // These are the ELF header sizes, 52 bytes for 32-bit and 64 for 64-bit; the first 16
        // identification bytes were already read.
        int ehSize = is64 ? 64 : 52;
        ByteBuffer h = read(16, ehSize - 16);
        h.getShort(); // e_type
        h.getShort(); // e_machine
        check(h.getInt() == 1, "version");
        readWord(h); // e_entry
        long phOff = readWord(h);
        long shOff = readWord(h);
        h.getInt(); // e_flags
        // e_ehsize must match the size implied by the class byte, which catches a header whose
        // class and layout disagree.
        check((h.getShort() & 0xFFFF) == ehSize, "header size");
        int phEntSize = h.getShort() & 0xFFFF;
        int phNum = h.getShort() & 0xFFFF;
        int shEntSize = h.getShort() & 0xFFFF;
        int sectionCount = h.getShort() & 0xFFFF;
        int shStrIndex = h.getShort() & 0xFFFF;

        // Program headers are checked only when present, and only as one block against the file
        // length, not entry by entry.
        if (phNum > 0) {
            check(phEntSize == (is64 ? 56 : 32), "program header size");
            check(phOff + (long) phNum * phEntSize <= fileLength, "program headers beyond file");
        }
        // With no section headers there is nothing more to check, and the file is accepted.
        if (sectionCount == 0) {
            return;
        }
        int expectedShSize = is64 ? 64 : 40;
        check(shEntSize == expectedShSize, "section header size");
        check(shStrIndex < sectionCount, "section name table index");
        // The whole table is read at once, and read() fails if it runs past the file. Example: 20
        // entries of 64 bytes at offset 4096 need a file of at least 4096 + 1280 = 5376 bytes.
        ByteBuffer sh = read(shOff, sectionCount * shEntSize);
        for (int i = 0; i < sectionCount; i++) {
            // Each entry starts at i times the entry size, so the fields skipped below cannot
            // shift later entries.
            sh.position(i * shEntSize);
            sh.getInt(); // sh_name
            int type = sh.getInt();
            readWord(sh); // sh_flags
            readWord(sh); // sh_addr
            long offset = readWord(sh);
            long size = readWord(sh);
            if (type != SHT_NOBITS) {
                check(offset >= 0 && size >= 0 && offset + size <= fileLength, "section " + i + " beyond file");
            }
        }
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
