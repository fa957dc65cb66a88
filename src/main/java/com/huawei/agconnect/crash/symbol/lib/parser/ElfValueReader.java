package com.huawei.agconnect.crash.symbol.lib.parser;

import java.nio.ByteBuffer;

/**
 * Reads unsigned ELF header fields at the buffer's position, in the buffer's byte order.
 */
public final class ElfValueReader {
    private ElfValueReader() {
    }

    /**
     * A 2-byte field (Elf_Half).
     */
    public static int readInt(ByteBuffer byteBuffer) {
        return byteBuffer.getShort() & 0xFFFF;
    }

    /**
     * A 4-byte field (Elf_Word, or a 32-bit file's address and offset).
     */
    public static long readLong(ByteBuffer byteBuffer) {
        return byteBuffer.getInt() & 0xFFFFFFFFL;
    }
}
