/*
 * Maps an ELF e_machine number to one of four architectures, and any other number to UNKNOWN.
 */
package com.huawei.agconnect.crash.symbol.lib.elf;

/**
 * The ELF e_machine values that Addr2LineResolver has tools for.
 */
public enum MachineType {
    X86(3),
    ARM(40),
    X86_64(62),
    AARCH64(183),
    UNKNOWN(-1);

    private final int value;

    MachineType(int value) {
        this.value = value;
    }

    /**
     * This is a linear scan over values(), so 183 gives AARCH64 and a number such as 8 falls
     * through to UNKNOWN.
     */
    public static MachineType fromValue(int value) {
        for (MachineType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
