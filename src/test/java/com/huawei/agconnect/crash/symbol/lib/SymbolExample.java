package com.huawei.agconnect.crash.symbol.lib;

import com.huawei.agconnect.crash.symbol.lib.ndk.Addr2LineResolver;
import com.huawei.agconnect.crash.symbol.lib.ndk.SoFileParser;
import com.huawei.agconnect.crash.symbol.lib.ndk.SoFileScanner;

/**
 * The library's caller: java SymbolExample NDK_DIR SO_DIR. Finds the .so files, sets the NDK,
 * parses each and prints the symbol file that the uploader receives.
 */
public class SymbolExample {
    public static void main(String[] args) {
        if (!Addr2LineResolver.getInstance().setNdkPath(args[0])) {
            System.out.println("NDK refused: " + args[0]);
            return;
        }
        for (String soPath : new SoFileScanner(args[1], SoFileScanner.SO_FILTER).findSoFiles()) {
            Integer result = new SoFileParser(soPath, symbolFile -> {
                System.out.println("file: " + symbolFile.getFilePath());
                System.out.println("machine: " + symbolFile.getMachineCode());
                System.out.println("version: " + symbolFile.getVersion());
                System.out.println("date: " + symbolFile.getDate());
                symbolFile.getLineInfo().forEach(System.out::println);
                return symbolFile.getLineInfo().size();
            }).parse();
            System.out.println("parse returned: " + result);
        }
    }
}
