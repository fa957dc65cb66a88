package com.huawei.agconnect.crash.symbol.lib.parser;

import com.huawei.agconnect.crash.symbol.lib.elf.ElfConstants;
import com.huawei.agconnect.crash.symbol.lib.elf.ElfHeader;
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parses an ELF file into its SymbolFile: the header's machine, then the addresses of the
 * function symbols in .symtab, or in .dynsym when the file is stripped. A file that is not ELF
 * leaves the SymbolFile as it was.
 */
public final class ElfLoader {
    private static final int SHT_SYMTAB = 2;
    private static final int SHT_DYNSYM = 11;
    private static final int STT_FUNC = 2;

    public ElfLoader(ElfConstants elfConstants) throws IOException {
        ByteBuffer buffer = elfConstants.byteBuffer;
        ElfHeader header = new ElfHeader();
        if (!header.parse(buffer)) {
            return;
        }
        elfConstants.symbolFile.setMachineCode(header.getMachine());
        int section = findSection(buffer, header, SHT_SYMTAB);
        if (section < 0) {
            section = findSection(buffer, header, SHT_DYNSYM);
        }
        if (section < 0) {
            AGCLogger.info("This file has no symbol table");
            return;
        }
        // Section header: sh_offset and sh_size, then each symbol's st_info and st_value, sit at
        // other offsets and widths in 32- and 64-bit files.
        boolean is64 = header.is64Bit();
        long offset = is64 ? buffer.getLong(section + 24) : ElfValueReader.readLong(buffer.position(section + 16));
        long size = is64 ? buffer.getLong(section + 32) : ElfValueReader.readLong(buffer.position(section + 20));
        int entrySize = is64 ? 24 : 16;
        Set<Long> addresses = new TreeSet<>();
        for (int symbol = (int) offset; symbol + entrySize <= offset + size; symbol += entrySize) {
            int info = buffer.get(symbol + (is64 ? 4 : 12));
            long value = is64 ? buffer.getLong(symbol + 8) : ElfValueReader.readLong(buffer.position(symbol + 4));
            // An undefined (imported) function has no address here.
            if ((info & 0xF) == STT_FUNC && value != 0) {
                addresses.add(value);
            }
        }
        elfConstants.symbolFile.setAddresses(new ArrayList<>(addresses));
    }

    /**
     * Offset of the first section header of the given sh_type, or -1.
     */
    private static int findSection(ByteBuffer buffer, ElfHeader header, int type) {
        for (int i = 0; i < header.sectionHeaderCount; i++) {
            int section = (int) (header.sectionHeaderOffset + (long) i * header.sectionHeaderEntrySize);
            if (buffer.getInt(section + 4) == type) {
                return section;
            }
        }
        return -1;
    }
}
