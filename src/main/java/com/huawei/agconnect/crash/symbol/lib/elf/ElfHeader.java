/*
 * Reads the fixed fields at the start of an ELF file from a ByteBuffer and keeps them for later
 * parsing steps. parse must be called first, with the buffer positioned at the file's first byte.
 * It checks the magic bytes, takes the word size and byte order from the identification bytes, and
 * switches the buffer to that order. It then reads the remaining fields in sequence, so each read
 * depends on the position the previous one left behind.
 */
package com.huawei.agconnect.crash.symbol.lib.elf;

import com.huawei.agconnect.crash.symbol.lib.parser.ElfValueReader;
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class ElfHeader {
    /**
     * Sized by ElfConstants.IDENT_SIZE; parse fills it with one bulk get, which consumes exactly
     * that many bytes from the buffer before any other field is read.
     */
    byte[] ident = new byte[ElfConstants.IDENT_SIZE];
    public int classByte;
    /**
     * Holds one of the ElfClass codes, not the raw byte; classByte keeps the raw byte.
     */
    int elfClass;
    int endian;
    long version;
    public int machine;
    MachineType machineType;
    int type;
    long flags;
    int headerSize;
    int programHeaderEntrySize;
    int programHeaderCount;
    public int sectionHeaderEntrySize;
    public int sectionHeaderCount;
    int sectionNameIndex;
    long entryPoint;
    long programHeaderOffset;
    public long sectionHeaderOffset;

    public final int getClassByte() {
        return classByte;
    }

    public final boolean parse(ByteBuffer byteBuffer) throws IOException {
        byteBuffer.get(this.ident);
        // ELF magic: 0x7F 'E' 'L' 'F'
        if (!Arrays.equals(Arrays.copyOf(this.ident, 4), new byte[]{127, 69, 76, 70})) {
            AGCLogger.info("This file is not elf file");
            return false;
        }
        // classByte is set before the class is validated, so for an unknown class it still holds
        // the raw byte while parse returns false.
        this.classByte = this.ident[4];
        switch (this.ident[4]) {
            case 1:
                this.elfClass = ElfClass.BIT32;
                break;
            case 2:
                this.elfClass = ElfClass.BIT64;
                break;
            default:
                this.elfClass = ElfClass.NONE;
                AGCLogger.info("Invalid elf file");
                return false;
        }

        // An unknown data byte leaves the buffer's current order unchanged, and parsing continues
        // with Endian.NONE.
        switch (this.ident[5]) {
            case 1:
                this.endian = Endian.LITTLE;
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                break;
            case 2:
                this.endian = Endian.BIG;
                byteBuffer.order(ByteOrder.BIG_ENDIAN);
                break;
            default:
                this.endian = Endian.NONE;
                break;
        }

        this.type = ElfValueReader.readInt(byteBuffer);
        this.machine = ElfValueReader.readInt(byteBuffer);
        this.machineType = MachineType.fromValue(this.machine);
        this.version = ElfValueReader.readLong(byteBuffer);
        AGCLogger.debug("Machine : " + this.machineType);
        AGCLogger.debug("Version : " + this.version);
        // Only the 64-bit layout reads the entry point and both offsets as 8-byte values through
        // getLong. The field widths differ between classes, so these three reads decide where
        // every later field starts.
        if (this.elfClass == ElfClass.BIT64) {
            this.entryPoint = byteBuffer.getLong();
            this.programHeaderOffset = byteBuffer.getLong();
            this.sectionHeaderOffset = byteBuffer.getLong();
        } else {
            this.entryPoint = ElfValueReader.readLong(byteBuffer);
            this.programHeaderOffset = ElfValueReader.readLong(byteBuffer);
            this.sectionHeaderOffset = ElfValueReader.readLong(byteBuffer);
        }

        this.flags = ElfValueReader.readLong(byteBuffer);
        this.headerSize = ElfValueReader.readInt(byteBuffer);
        this.programHeaderEntrySize = ElfValueReader.readInt(byteBuffer);
        this.programHeaderCount = ElfValueReader.readInt(byteBuffer);
        this.sectionHeaderEntrySize = ElfValueReader.readInt(byteBuffer);
        this.sectionHeaderCount = ElfValueReader.readInt(byteBuffer);
        this.sectionNameIndex = ElfValueReader.readInt(byteBuffer);

        return true;
    }

    public final int getMachine() {
        return this.machine;
    }

    public final boolean is64Bit() {
        return this.elfClass == ElfClass.BIT64;
    }

    /**
     * Codes start at 1, so a field still at 0 means parse never set it, for example after a failed
     * magic check; is64Bit is then false.
     */
    public static final class Endian {
        public static final int NONE = 1;
        public static final int LITTLE = 2;
        public static final int BIG = 3;
    }

    public static final class ElfClass {
        public static final int NONE = 1;
        public static final int BIT32 = 2;
        public static final int BIT64 = 3;
    }
}
