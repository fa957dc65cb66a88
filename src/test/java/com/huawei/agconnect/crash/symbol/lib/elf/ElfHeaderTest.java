/*
 * Checks ElfHeader.parse against hand-built buffers: text and an unknown class byte are refused,
 * and a 32-bit big-endian header yields its machine and section-header fields.
 */
package com.huawei.agconnect.crash.symbol.lib.elf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;

public class ElfHeaderTest {
    /**
     * Writes the magic 0x7F 'E' 'L' 'F', then the class byte (1 is 32-bit, 2 is 64-bit) and the
     * data byte (1 is little-endian, 2 is big-endian). The rest stays zero, and rewind sets the
     * position back to 0.
     */
    private static ByteBuffer ident(int classByte, int dataByte, int size) {
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.put(new byte[]{127, 'E', 'L', 'F', (byte) classByte, (byte) dataByte}).rewind();
        return buffer;
    }

    @Test
    public void refusesWhatIsNotElfAndABadClass() throws Exception {
        assertFalse(new ElfHeader().parse(ByteBuffer.wrap("not an ELF file at all".getBytes())));
        ElfHeader header = new ElfHeader();
        // Class 3 is neither 32- nor 64-bit, so parse returns false, yet the class byte it read is
        // still reported.
        assertFalse(header.parse(ident(3, 1, 64)));
        assertEquals(3, header.getClassByte());
    }

    @Test
    public void readsA32BitBigEndianHeaderFieldByField() throws Exception {
        ByteBuffer buffer = ident(1, 2, 52);
        // e_type 3, e_machine 40 (ARM), e_version 1, e_entry, e_phoff, e_shoff 0x1234
        buffer.position(16);
        buffer.putShort((short) 3).putShort((short) 40).putInt(1).putInt(0).putInt(52).putInt(0x1234);
        // e_flags, e_ehsize, e_phentsize, e_phnum, e_shentsize 40, e_shnum 25
        buffer.putInt(0).putShort((short) 52).putShort((short) 32).putShort((short) 2).putShort((short) 40)
                .putShort((short) 25).rewind();
        ElfHeader header = new ElfHeader();
        assertTrue(header.parse(buffer));
        assertFalse(header.is64Bit());
        assertEquals(40, header.getMachine());
        assertEquals(0x1234, header.sectionHeaderOffset);
        assertEquals(40, header.sectionHeaderEntrySize);
        assertEquals(25, header.sectionHeaderCount);
    }
}
