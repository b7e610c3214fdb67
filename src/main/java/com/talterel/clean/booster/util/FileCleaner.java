/*
 * Finds, measures, counts and deletes files and folder trees by recursing through File.listFiles,
 * and asks the package manager to free cache storage. Only findLargeFiles and getTotalSize need an
 * instance. The constructor reads the size threshold from the prefs once, so a changed pref takes
 * effect only on the next instance. The static helpers share no state and work on paths or File
 * objects alone. Sizes come back in bytes, except from getTotalSize, which gives kilobytes that
 * convertSize turns back into bytes.
 */
package com.talterel.clean.booster.util;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;

import com.talterel.clean.booster.model.FileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's file helper: sizes, counts and deletes of files and folder trees, clearing the app
 * caches, and the large-file finder, whose threshold is the "largesize" pref ("5M" to "100M").
 */
public class FileCleaner {

    /**
     * Threshold in bytes; a file must be strictly larger than this to be listed.
     */
    private long minSize;

    public FileCleaner(Context context) {
        String size = PrefHelper.getStringPrefOrDefault(context, "largesize", "10M");
        // The last character, the unit letter, is dropped and the rest is read as mebibytes: "10M"
        // gives 10 * 1024 * 1024 = 10,485,760 bytes.
        minSize = Long.parseLong(size.substring(0, size.length() - 1)) * 1024 * 1024;
    }

    /**
     * Every file under root that is larger than the threshold. The shown size goes into
     * sizeText, which the list shows in its size column.
     */
    public ArrayList<FileEntry> findLargeFiles(File root) {
        ArrayList<FileEntry> found = new ArrayList<FileEntry>();
        // listFiles returns null for a path that is not a readable folder, so such a root yields
        // an empty list.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Folders never become entries themselves; their large files are gathered
                    // recursively into the same flat list.
                    found.addAll(findLargeFiles(child));
                } else if (child.length() > minSize) {
                    FileEntry entry = new FileEntry();
                    entry.setName(child.getName());
                    entry.setSizeText(FileSizeUtils.formatSizeShort(child.length()));
                    entry.setFile(child);
                    found.add(entry);
                }
            }
        }
        return found;
    }

    /**
     * Total size of the entries' files in kilobytes.
     */
    public long getTotalSize(List<FileEntry> entries) {
        long total = 0;
        for (FileEntry entry : entries) {
            total += entry.getFile().length();
        }
        // Bytes are summed first and divided once, so the remainder is lost only once: files of
        // 1,500 and 1,000 bytes give 2,500 / 1,024 = 2 KB.
        return total / 1024;
    }

    /**
     * Kilobytes to bytes.
     */
    public static long convertSize(long kiloBytes) {
        return kiloBytes * 1024;
    }

    /**
     * Adds up file lengths in the whole tree. A missing path counts as 0.
     */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            // File.length is 0 for a path that does not exist, and this is also where plain files
            // end the recursion.
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    public static long sumFileSizes(List<String> paths) {
        long size = 0;
        for (String path : paths) {
            // Each path may be a file or a folder; the total is in bytes.
            size += getFileSize(new File(path));
        }
        return size;
    }

    /**
     * Number of files in the whole tree, folders not counted.
     */
    public static int getFileCount(File file) {
        if (!file.isDirectory()) {
            // A path that is neither a folder nor a file, such as a missing one, counts 0.
            return file.isFile() ? 1 : 0;
        }
        int count = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                count += getFileCount(child);
            }
        }
        return count;
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // For a plain file listFiles is null, so only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete removes a folder only once it is empty.
                deleteFile(child.getPath());
            }
        }
        file.delete();
    }

    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            deleteFile(path);
        }
    }

    /**
     * Asks the system to free all the cache it can, which empties every app's cache folder.
     * freeStorageAndNotify is hidden, so it is called through reflection.
     */
    public static void clearAppCaches(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The method is looked up on the manager's runtime class. If it is absent or the call
            // is refused, the exception is caught and printed and nothing else happens.
            // Long.MAX_VALUE asks for as much space as possible, and the null observer means no
            // callback follows.
            pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
                    .invoke(pm, Long.MAX_VALUE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
