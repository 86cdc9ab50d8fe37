package com.torrovik.common.utils;

import android.content.Context;
import android.os.Environment;

import com.torrovik.common.ConfigFiles;
import com.torrovik.utils.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers over the app's private files folder. A "dir" argument is a path relative to
 * Context.getFilesDir(), e.g. "conffiles" or "conffiles/unzip".
 */
public final class FilesUtils {

    private static final String TAG = FilesUtils.class.getCanonicalName();
    private static final String CONF_DIR = "conffiles";
    // The list of files whose digests make the configuration hash (see FileDigester).
    private static final String HASH_FILE = "filelist.txt";

    private FilesUtils() {
    }

    /** The file dir/name under the files folder; it need not exist. */
    public static File getFile(Context context, String dir, String name) {
        return new File(new File(context.getFilesDir(), dir), name);
    }

    public static File getFile(Context context, String dir, ConfigFiles.ConfigFile file) {
        return getFile(context, dir, file.fileName());
    }

    /** Deletes the file, or the folder with all it holds; true when nothing is left. */
    public static boolean deleteFile(Context context, String dir, String name) {
        return deleteRecursively(getFile(context, dir, name));
    }

    public static boolean renameFile(Context context, String dir, String oldName, String newName) {
        File from = getFile(context, dir, oldName);
        boolean renamed = from.renameTo(getFile(context, dir, newName));
        if (!renamed) {
            Logger.instance().e(TAG, "Can't rename " + from + " to " + newName);
        }
        return renamed;
    }

    /** A reader of dir/name, or null when the file can't be opened. */
    public static FileReader getFileReader(Context context, String dir, String name) {
        try {
            return new FileReader(getFile(context, dir, name));
        } catch (FileNotFoundException e) {
            Logger.instance().d(TAG, "No file " + dir + "/" + name);
            return null;
        }
    }

    /** A writer of dir/name (folder made when missing), or null when it can't be opened. */
    public static Writer getFileWriter(Context context, String dir, String name, boolean append) {
        File file = getFile(context, dir, name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Logger.instance().e(TAG, "Can't create " + parent);
            return null;
        }
        try {
            return new FileWriter(file, append);
        } catch (IOException e) {
            Logger.instance().e(TAG, "Can't write " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** All bytes of the file; an empty array when it can't be read. */
    public static byte[] readFile(File file) {
        if (file == null || !file.isFile()) {
            Logger.instance().e(TAG, "No file " + file);
            return new byte[0];
        }
        byte[] data = new byte[(int) file.length()];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int total = 0;
            int read;
            while (total < data.length && (read = in.read(data, total, data.length - total)) > 0) {
                total += read;
            }
            if (total < data.length) {
                byte[] shorter = new byte[total];
                System.arraycopy(data, 0, shorter, 0, total);
                return shorter;
            }
            return data;
        } catch (IOException e) {
            Logger.instance().e(TAG, "Can't read " + file + ": " + e.getMessage());
            return new byte[0];
        } finally {
            closeQuietly(in);
        }
    }

    /** All bytes of a file of the config folder; an empty array when it can't be read. */
    public static byte[] readBytesFromFile(Context context, String name) {
        return readFile(getFile(context, CONF_DIR, name));
    }

    /**
     * Unpacks the zip into dir (made when missing), keeping the entries' sub-folders. Entries
     * that would land outside dir are refused. False on any error.
     */
    public static boolean unzip(Context context, File zip, String dir) {
        if (zip == null || !zip.isFile()) {
            Logger.instance().e(TAG, "No archive " + zip);
            return false;
        }
        File target = new File(context.getFilesDir(), dir);
        if (!target.exists() && !target.mkdirs()) {
            Logger.instance().e(TAG, "Can't create " + target);
            return false;
        }
        ZipInputStream in = null;
        try {
            String targetPath = target.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    Logger.instance().e(TAG, "Entry outside target: " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    if (!out.exists() && !out.mkdirs()) {
                        return false;
                    }
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    return false;
                }
                OutputStream os = new FileOutputStream(out);
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            Logger.instance().e(TAG, "Can't unzip " + zip + ": " + e.getMessage());
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Moves the file into the folder (made when missing), replacing a file of the same name,
     * and returns its new place. Falls back to copy and delete across file systems.
     */
    public static File moveFile(File file, File dir) throws IOException {
        if (file == null || !file.isFile()) {
            throw new IOException("No file " + file);
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File dest = new File(dir, file.getName());
        if (dest.getCanonicalPath().equals(file.getCanonicalPath())) {
            return dest;
        }
        if (dest.exists() && !dest.delete()) {
            throw new IOException("Can't replace " + dest);
        }
        if (file.renameTo(dest)) {
            return dest;
        }
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!file.delete()) {
            Logger.instance().w(TAG, "Copied but can't delete " + file);
        }
        return dest;
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Deletes the list of files behind the configuration hash, so the hash is empty until the
     * host checks the files again.
     */
    public static boolean removeHashFile(Context context) {
        return deleteFile(context, CONF_DIR, HASH_FILE);
    }

    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            Logger.instance().e(TAG, "Can't delete " + file);
        }
        return deleted;
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            Logger.instance().w(TAG, "Close failed: " + e.getMessage());
        }
    }
}
