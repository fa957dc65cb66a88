package com.huawei.agconnect.crash.symbol.lib.elf;

import com.huawei.agconnect.crash.symbol.lib.ndk.SymbolFile;

import java.nio.ByteBuffer;

/**
 * What the ELF loader works on: the whole file's bytes and the symbol file that it fills.
 */
public final class ElfConstants {
    /**
     * Length of e_ident, the identification bytes at the start of every ELF file.
     */
    public static final int IDENT_SIZE = 16;

    public final ByteBuffer byteBuffer;
    public final SymbolFile symbolFile;

    public ElfConstants(ByteBuffer byteBuffer, SymbolFile symbolFile) {
        this.byteBuffer = byteBuffer;
        this.symbolFile = symbolFile;
    }
}
