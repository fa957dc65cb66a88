/*
 * Holds what is gathered for one library as it is parsed: the path, which is fixed at
 * construction, the machine code, the version and date strings, and two lists that start empty.
 */
package com.huawei.agconnect.crash.symbol.lib.ndk;

import java.util.ArrayList;
import java.util.List;

/**
 * One native library's symbol file: where it was read from, the ELF machine, the function
 * addresses and the addr2line record of each.
 */
public final class SymbolFile {
    private final String filePath;
    private String version;
    private String date;
    /**
     * Stays 0 until set, and that 0 is what a file that is not ELF is uploaded with.
     */
    private int machineCode;
    private List<Long> addresses = new ArrayList<>();
    private List<String> lineInfo = new ArrayList<>();

    public SymbolFile(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getMachineCode() {
        return machineCode;
    }

    public void setMachineCode(int machineCode) {
        this.machineCode = machineCode;
    }

    public List<Long> getAddresses() {
        return addresses;
    }

    /**
     * Replaces the list reference itself without copying it, so a list fetched earlier through
     * getAddresses no longer belongs to this file.
     */
    public void setAddresses(List<Long> addresses) {
        this.addresses = addresses;
    }

    public List<String> getLineInfo() {
        return lineInfo;
    }

    public void setLineInfo(List<String> lineInfo) {
        this.lineInfo = lineInfo;
    }
}
