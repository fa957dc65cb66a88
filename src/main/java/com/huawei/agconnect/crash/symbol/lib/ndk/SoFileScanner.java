/*
 * Walks a directory tree depth first and collects the path strings of entries that a filter
 * supplied by the caller accepts. findSoFiles starts the walk at the configured root and returns a
 * new list on each call. SO_FILTER is the stock filter for shared libraries, while
 * Addr2LineResolver passes one that matches addr2line tools.
 */
package com.huawei.agconnect.crash.symbol.lib.ndk;

import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class SoFileScanner {
    private String dirPath;
    private FileFilter filter;

    public static final FileFilter SO_FILTER =
            new FileFilter() {
                public boolean filter(final File file) {
                    return isSoFile(file);
                }
            };

    public SoFileScanner(String dirPath, FileFilter filter) {
        this.dirPath = dirPath;
        this.filter = filter;
    }

    /**
     * Each directory is descended into and then also offered to the filter, so a filter that
     * accepts directories gets their paths added after their contents. A failure to open one
     * directory is logged, and only that subtree is skipped; a missing root leaves the list empty.
     */
    private void collectSoFiles(List<String> list, Path path) {
        DirectoryStream<Path> stream = null;
        try {
            stream = Files.newDirectoryStream(path);
            for (Path p : stream) {
                if (Files.isDirectory(p)) {
                    collectSoFiles(list, p);
                }
                if (filter.filter(p.toFile())) {
                    list.add(p.toString());
                }
            }
        } catch (IOException x) {
            AGCLogger.error("Add SoFile failed : " + x.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException x) {
                    AGCLogger.error("Add SoFile failed : " + x.getMessage());
                }
            }
        }
    }

    /**
     * Accepts regular files only and matches the .so suffix in any case, so lib.SO also qualifies.
     */
    private static boolean isSoFile(File file) {
        return file.isFile() && file.getName().toUpperCase().endsWith(".SO");
    }

    public final List<String> findSoFiles() {
        List<String> list = new ArrayList<>();
        collectSoFiles(list, Paths.get(dirPath));
        return list;
    }

    public interface FileFilter {
        boolean filter(File file);
    }
}
