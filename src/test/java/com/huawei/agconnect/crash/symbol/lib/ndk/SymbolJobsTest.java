/*
 * Exercises the NDK side: SoFileScanner's search, Addr2LineResolver's acceptance of an NDK path
 * and its per-machine tools, and SoFileParser taking a gcc-built library or plain text through to
 * the uploader callback. Addr2LineResolver is a shared instance from getInstance, so tests that
 * need its tools set the NDK path first. Tool folders are written as shell scripts, so the output
 * of addr2line is fully known.
 */
package com.huawei.agconnect.crash.symbol.lib.ndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymbolJobsTest {
    private static final String STUB_NDK = "stubs/ndk/21.4.7075529";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders, writes the text as UTF-8 and returns the file under the
     * temporary root.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void findsSoFilesAtAnyDepthIgnoringCase() throws Exception {
        File one = write("a/lib1.so", "");
        File two = write("a/b/LIB2.SO", "");
        write("a/c.txt", "");
        new File(tmp.getRoot(), "a/dir.so").mkdirs();
        // Expects both .so files whatever their case and depth, while c.txt and the folder named
        // dir.so are left out.
        List<String> found = new SoFileScanner(tmp.getRoot().getPath(), SoFileScanner.SO_FILTER).findSoFiles();
        Collections.sort(found);
        // Sorting fixes the order: a/b/LIB2.SO comes before a/lib1.so because 'b' sorts before
        // 'l'.
        assertEquals(List.of(two.getPath(), one.getPath()), found);
    }

    @Test
    public void refusesNdkPathsWithoutUsableVersionOrTools() throws Exception {
        Addr2LineResolver resolver = Addr2LineResolver.getInstance();
        // Each path is expected to be refused: the first three do not exist, and the last is an
        // empty folder whose name looks like a version.
        assertFalse(resolver.setNdkPath(tmp.getRoot() + "/ndk"));
        assertFalse(resolver.setNdkPath(tmp.getRoot() + "/ndk/15.2.4203891"));
        assertFalse(resolver.setNdkPath(tmp.getRoot() + "/ndk/100.0.1"));
        assertFalse(resolver.setNdkPath(tmp.newFolder("21.0.6113669").getPath()));
    }

    @Test
    public void oldNdkKeysToolsByTargetFolder() throws Exception {
        String ndk = tmp.getRoot() + "/17.2.4988734";
        // The x86_64-4.9 folder serves machine 62, and for each line it reads the script echoes
        // fn_ with the address and then x.c:7.
        File tool = write("17.2.4988734/toolchains/x86_64-4.9/prebuilt/windows-x86_64/bin/addr2line",
                "#!/bin/sh\nwhile read a; do echo fn_$a; echo x.c:7; done\n");
        tool.setExecutable(true);
        // Answers one address, then ends without answering the next.
        write("17.2.4988734/toolchains/arm-linux-androideabi-4.9/prebuilt/windows-x86_64/bin/addr2line",
                "#!/bin/sh\nread a; echo fn_$a; echo x.c:7; read b\n").setExecutable(true);
        Addr2LineResolver resolver = Addr2LineResolver.getInstance();
        assertTrue(resolver.setNdkPath(ndk));
        // Address 16 reaches the tool as hex 10, and the file:line part comes back URL-encoded, so
        // ':' becomes %3A.
        assertEquals(List.of("10\tfn_10\tx.c%3A7"), resolver.getLineInfo(62, "lib.so", List.of(16L)));
        // No tool is written for machine 3, so no records are expected.
        assertEquals(List.of(), resolver.getLineInfo(3, "lib.so", List.of(16L)));
        // The ARM script answers the first address and then exits, so two addresses yield only one
        // record.
        assertEquals(List.of("10\tfn_10\tx.c%3A7"), resolver.getLineInfo(40, "lib.so", List.of(16L, 32L)));
    }

    @Test
    public void parseUploadsOneRecordPerFunction() throws Exception {
        File source = write("demo.c", "int add(int a, int b) { return a + b; }\n"
                + "int twice(int a) { return add(a, a); }\n");
        File so = new File(tmp.getRoot(), "libdemo.so");
        // Builds a real shared library with debug info, so each function maps back to its line in
        // demo.c. gcc must be on the PATH.
        Process gcc = new ProcessBuilder("gcc", "-g", "-shared", "-fPIC", "-o", so.getPath(), source.getPath())
                .inheritIO().start();
        assertEquals(0, gcc.waitFor());
        assertTrue(Addr2LineResolver.getInstance().setNdkPath(STUB_NDK));
        List<SymbolFile> uploaded = new ArrayList<>();
        Integer result = new SoFileParser(so.getPath(), symbolFile -> {
            uploaded.add(symbolFile);
            return 7;
        }).parse();

        assertEquals(Integer.valueOf(7), result);
        SymbolFile symbolFile = uploaded.get(0);
        // gcc builds for the host, so the machine is x86-64 (62) or AArch64 (183).
        assertTrue(List.of(62, 183).contains(symbolFile.getMachineCode()));
        assertEquals("1.0.0", symbolFile.getVersion());
        assertTrue(symbolFile.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        String file = URLEncoder.encode(source.getPath(), "UTF-8");
        List<String> lines = symbolFile.getLineInfo();
        assertEquals(symbolFile.getAddresses().size(), lines.size());
        assertTrue(lines.stream().anyMatch(l -> l.matches("[0-9a-f]+\tadd\t" + file + "%3A1")));
        assertTrue(lines.stream().anyMatch(l -> l.matches("[0-9a-f]+\ttwice\t" + file + "%3A2")));
    }

    @Test
    public void parseHandsOnAFileThatIsNotElfEmpty() throws Exception {
        File text = write("x.so", "this text is not an ELF library\n");
        assertTrue(Addr2LineResolver.getInstance().setNdkPath(STUB_NDK));
        List<SymbolFile> uploaded = new ArrayList<>();
        new SoFileParser(text.getPath(), symbolFile -> {
            uploaded.add(symbolFile);
            return 0;
        }).parse();
        // A non-ELF file is still handed to the uploader, with machine 0 and no line info.
        assertEquals(0, uploaded.get(0).getMachineCode());
        assertEquals(List.of(), uploaded.get(0).getLineInfo());
    }
}
