package com.huawei.agconnect.crash.symbol.lib;

import com.huawei.agconnect.crash.symbol.lib.ndk.SymbolFile;

/**
 * Handed in by the library's caller: receives each parsed symbol file, and its result is what
 * SoFileParser.parse returns.
 */
public interface SymbolUploader {
    Integer upload(SymbolFile symbolFile);
}
