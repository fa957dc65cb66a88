/*
 * Loads one shared library from disk and hands its bytes, together with a SymbolFile, to the ELF
 * loader. It then asks Addr2LineResolver for line information on the addresses and machine code
 * that SymbolFile holds, and passes the result to the uploader. getLineInfo finds a tool only
 * after setNdkPath has run on the shared resolver.
 */
package com.huawei.agconnect.crash.symbol.lib.ndk;

import com.huawei.agconnect.crash.symbol.lib.SymbolUploader;
import com.huawei.agconnect.crash.symbol.lib.parser.ElfLoader;
import com.huawei.agconnect.crash.symbol.lib.elf.ElfConstants;
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public final class SoFileParser {
    private SymbolUploader resultSink;
    private String soPath;

    public SoFileParser(String soPath, SymbolUploader resultSink) {
        this.soPath = soPath;
        this.resultSink = resultSink;
    }

    /**
     * Uploads even when reading fails: the IOException is logged, the partly filled SymbolFile
     * still goes to the uploader, and the uploader's Integer result is returned.
     */
    public final Integer parse() {
        SymbolFile symbolFile = new SymbolFile(this.soPath);
        symbolFile.setVersion("1.0.0");
        symbolFile.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        File file = new File(soPath);
        try {
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int bytesRead = 0;
                // One read may return fewer bytes than requested, so reading loops until the array
                // is full. An end of stream before that point raises an IOException.
                while (bytesRead < bytes.length) {
                    int read = in.read(bytes, bytesRead, bytes.length - bytesRead);
                    if (read == -1) {
                        throw new IOException("Premature end of file");
                    }
                    bytesRead += read;
                }
            } finally {
                in.close();
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            // The loader object is not kept. It receives symbolFile through ElfConstants, and
            // symbolFile is read for its addresses and machine code right after.
            new ElfLoader(new ElfConstants(byteBuffer, symbolFile));

            List<Long> addresses = symbolFile.getAddresses();
            symbolFile.setLineInfo(Addr2LineResolver.getInstance().
                    getLineInfo(symbolFile.getMachineCode(), symbolFile.getFilePath(), addresses));
        } catch (IOException e) {
            AGCLogger.error("Parse SoFile failed : " + e.getMessage());
        }
        return resultSink.upload(symbolFile);

    }

}
