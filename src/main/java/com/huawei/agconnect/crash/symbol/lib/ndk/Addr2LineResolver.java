/*
 * Runs the NDK addr2line tool to turn code offsets in a shared library into function names and
 * source locations. setNdkPath is called first: it reads the major version from the last path
 * segment. It then walks either the older per-architecture toolchains or the LLVM prebuilt bin
 * folder, filling a map from ELF machine value to an addr2line executable. getLineInfo picks the
 * executable for the library's machine value, starts one process per call and feeds it addresses
 * one at a time, reading its answers in step. The single shared instance keeps the map, so each
 * setNdkPath call replaces it.
 */
package com.huawei.agconnect.crash.symbol.lib.ndk;

import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class Addr2LineResolver {

    private static Addr2LineResolver INSTANCE = new Addr2LineResolver();

    /**
     * Keyed by the ELF e_machine value as a decimal string. Only setNdkPath assigns it and
     * getLineInfo reads it through getToolPath, so setNdkPath must run first.
     */
    private HashMap<String, Path> toolPaths;

    private Addr2LineResolver() {
    }

    public static Addr2LineResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Ends each hex address written to addr2line, which reads its standard input line by line.
     */
    private static final byte[] NEWLINE = new byte[]{'\n'};

    /**
     * Matches by name only; directories whose names contain addr2line also pass, because the
     * scanner offers directories to the filter as well.
     */
    private static boolean isAddr2lineFile(File file) {
        return file.getName().contains("addr2line");
    }

    /**
     * Used for NDK major versions 16 to 18. Each toolchains subfolder whose name starts with a
     * known architecture prefix is searched under prebuilt/windows-x86_64/bin. Every addr2line
     * match is registered under that folder's machine key, and a later match overwrites an earlier
     * one for the same key. Always returns true.
     */
    private boolean scanToolchains(String ndkPath) {
        File ndkToolchainsDir = new File(ndkPath + "/toolchains");
        File[] subDirList = ndkToolchainsDir.listFiles();
        toolPaths = new HashMap<String, Path>();
        for (int i = 0; i < subDirList.length; i++) {
            if (subDirList[i].isDirectory()) {
                String subDirName = subDirList[i].getName();
                if (subDirName.startsWith("aarch64")
                        || subDirName.startsWith("arm")
                        || subDirName.startsWith("x86_64")
                        || subDirName.startsWith("x86")) {
                    Path ndkToolchainsPath =
                            Paths.get(ndkPath + "/toolchains", subDirName, "prebuilt", "windows-x86_64", "bin");
                    if (ndkToolchainsPath != null) {
                        new SoFileScanner(ndkToolchainsPath.toString(), new SoFileScanner.FileFilter() {
                            public boolean filter(final File file) {
                                return isAddr2lineFile(file);
                            }
                        }).findSoFiles().forEach(e -> registerToolPath(subDirName, e));
                    }
                }
            }
        }
        return true;
    }

    private Path getToolPath(int machine) {
        return toolPaths.get(String.valueOf(machine));
    }

    /**
     * x86_64 is checked before x86 because a folder such as x86_64-4.9 also starts with x86 and
     * would otherwise land under key 3 instead of 62. The folder prefixes aarch64, arm, x86_64 and
     * x86 map to keys 183, 40, 62 and 3.
     */
    private void registerToolPath(String subDirName, String toolsPath) {
        Path soToolPath = Paths.get(toolsPath);
        if (subDirName.startsWith("aarch64")) {
            toolPaths.put("183", soToolPath);
        } else if (subDirName.startsWith("arm")) {
            toolPaths.put("40", soToolPath);
        } else if (subDirName.startsWith("x86_64")) {
            toolPaths.put("62", soToolPath);
        } else if (subDirName.startsWith("x86")) {
            toolPaths.put("3", soToolPath);
        } else {
            AGCLogger.debug("ndk tool path" + subDirName);
        }
    }

    /**
     * Here the key comes from the tool file's own name prefix, with i686 mapped to key 3. Names
     * matching none of the prefixes are only logged and are not registered.
     */
    private void registerToolByFileName(String toolsPath) {
        Path soToolPath = Paths.get(toolsPath);
        String subFileName = soToolPath.getFileName().toString();
        if (subFileName.startsWith("aarch64")) {
            toolPaths.put("183", soToolPath);
        } else if (subFileName.startsWith("arm")) {
            toolPaths.put("40", soToolPath);
        } else if (subFileName.startsWith("i686")) {
            toolPaths.put("3", soToolPath);
        } else if (subFileName.startsWith("x86_64")) {
            toolPaths.put("62", soToolPath);
        } else {
            AGCLogger.debug("ndk tool file name" + subFileName);
        }
    }

    /**
     * Returns an empty list when no tool is registered for this machine value. On an IOException
     * or an early end of output it returns the entries gathered so far. Each entry is the hex
     * offset, the function and the URL-encoded location joined by tabs; for offset 4096 at
     * a/b.c:12 it reads 1000, the function, then a%2Fb.c%3A12.
     */
    public final List<String> getLineInfo(int machine, String soPath, List<Long> addresses) {
        List<String> lineInfos = new ArrayList<>();
        Path binPath = getToolPath(machine);
        if (binPath == null) {
            AGCLogger.error("Cannot find addr2line for " + machine);
            return lineInfos;
        }
        // -C demangles names, -f adds the function-name line and -e names the library. Without -f
        // each address would yield one line, and the two readLine calls below would fall out of
        // step.
        String[] command = new String[]{binPath.toString(), "-C", "-f", "-e", soPath};
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            if (process != null) {
                BufferedReader addr2lineOutput =
                        new BufferedReader(new InputStreamReader(process.getInputStream()));
                BufferedOutputStream addr2lineInput = new BufferedOutputStream(process.getOutputStream());

                // addr2line answers each address with a function name line and a file:line line
                for (Long offset : addresses) {
                    // The offset is written as bare hex with no 0x prefix; 4096 becomes 1000.
                    addr2lineInput.write(Long.toString(offset, 16).getBytes("UTF-8"));
                    addr2lineInput.write(NEWLINE);
                    // The flush is required: otherwise the buffered stream would keep the address
                    // and readLine would block waiting for an answer that never comes.
                    addr2lineInput.flush();
                    String function = addr2lineOutput.readLine();
                    String location = addr2lineOutput.readLine();
                    // Only the second line is checked; null means the process closed its output,
                    // so the remaining addresses are skipped.
                    if (location == null) {
                        AGCLogger.error("getLineInfo: addr2line ended early");
                        break;
                    }
                    String lineString = String.join("\t", Long.toHexString(offset),
                            function, URLEncoder.encode(location, "UTF-8"));
                    lineInfos.add(lineString);
                }
            }
        } catch (IOException e) {
            AGCLogger.error("getLineInfo ioexception:" + e.getMessage());
        } finally {
            // The process is destroyed on every path, including a normal run, so no addr2line
            // instance stays alive between calls.
            if (process != null) {
                process.destroy();
            }
        }
        return lineInfos;
    }

    /**
     * Returns false for a path without a separator, a last segment with no dot or a dot at index
     * 0, a major part that is not two characters, or a version below 16. For .../ndk/21.4.7075529
     * the major part is 21 and the LLVM branch runs. For 16.1.4479499 the older toolchains are
     * scanned. A segment such as 9.0 is rejected because 9 has one character.
     */
    public final boolean setNdkPath(String ndkPath) {
        Path addr2linePath = null;
        // Both separators are checked so Windows and Unix paths work. A trailing separator leaves
        // an empty segment, which then fails the dot check.
        int separatorIndex = Math.max(ndkPath.lastIndexOf("/"), ndkPath.lastIndexOf("\\"));
        if (separatorIndex != -1 && ndkPath.length() != 0) {
            String ndk_version = ndkPath.substring(separatorIndex + 1);
            if (ndk_version.indexOf(".") > 0) {
                String subVer = ndk_version.substring(0, ndk_version.indexOf("."));
                if (subVer.length() != 2) {
                    AGCLogger.error("ndk path version is error.");
                    return false;
                }
                int version = Integer.parseInt(ndk_version.substring(0, ndk_version.indexOf(".")));
                if (version < 16) {
                    AGCLogger.error("ndk version is too early, the earliest supported version is 16.");
                    return false;
                }
                if (version < 19) {
                    return scanToolchains(ndkPath);
                } else {
                    DirectoryStream<Path> dir = null;
                    try {
                        // The loop keeps the bin path of the first directory under prebuilt whose
                        // bin exists. addr2linePath stays null only when prebuilt has no
                        // subdirectory, and the method then returns false.
                        dir = Files.newDirectoryStream(Paths.get(ndkPath, "toolchains", "llvm", "prebuilt"));
                        for (Path childPath : dir) {
                            if (Files.isDirectory(childPath)) {
                                addr2linePath = Paths.get(childPath.toString(), "bin");
                                if (addr2linePath.toFile().exists()) {
                                    break;
                                }
                            }
                        }
                    } catch (IOException x) {
                        // IOException can never be thrown by the iteration.
                        // In this snippet, it can only be thrown by newDirectoryStream.
                        AGCLogger.error(String.format(Locale.ENGLISH,
                                "get %s/toolchains/llvm/prebuilt child directory failed", ndkPath));
                        return false;
                    } finally {
                        if (dir != null) {
                            try {
                                dir.close();
                            } catch (IOException e) {
                                AGCLogger.error(String.format(Locale.ENGLISH,
                                        "get %s/toolchains/llvm/prebuilt child directory failed", ndkPath));
                            }
                        }
                    }
                }
            } else {
                AGCLogger.error("ndk path is error.");
                return false;
            }
        } else {
            AGCLogger.error("ndk path is error.");
            return false;
        }

        if (addr2linePath == null) {
            return false;
        }
        SoFileScanner scanner =
                new SoFileScanner(addr2linePath.toString(), new SoFileScanner.FileFilter() {
                    public boolean filter(final File file) {
                        return isAddr2lineFile(file);
                    }
                });
        // The map is replaced before registration, so tools from an earlier call are dropped
        // rather than merged.
        toolPaths = new HashMap<String, Path>();
        scanner.findSoFiles().forEach(this::registerToolByFileName);
        return true;
    }
}
