/*
 * Zips one file or a whole directory tree into a single archive file. zipFolder checks its
 * arguments, creates the target directory, replaces any archive of the same name and opens a
 * ZipOutputStream over it. addToZip then walks the source recursively and writes one entry per
 * regular file, named relative to a root path. For a single file the root is its parent directory,
 * so the archive holds just the file name; for a directory the root is the directory itself, so
 * its own name is not part of any entry.
 */
package com.mf.mpos.pub;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Only regular files become entries, so a directory adds no entry of its own and an empty
     * directory leaves nothing in the archive. Each file is opened with putNextEntry and finished
     * with closeEntry after its bytes are copied.
     */
    private static void addToZip(String rootPath, File file, ZipOutputStream zos)
            throws Exception {
        if (file == null)
            return;


        int length = 1024;
        byte[] buffer = new byte[length];

        if (file.isFile()) {
            String filePath = file.getAbsolutePath();
            String zipEntryName = filePath;

            // Entry names are relative to rootPath when the file lies below it
            if (filePath.indexOf(rootPath) != -1) {
                // With rootPath "/data/logs" and file "/data/logs/a/b.txt", the root has no
                // trailing separator, so one more character is skipped and the entry is "a/b.txt".
                // The match is by containment, not by prefix.
                zipEntryName = rootPath.endsWith(File.separator) ?

                        filePath.substring(rootPath.length()) : filePath.substring(rootPath.length()
                        + File.separator.length());

            }

            ZipEntry zp = new ZipEntry(zipEntryName);
            zos.putNextEntry(zp);
            BufferedInputStream is = new BufferedInputStream(
                    new FileInputStream(file));
            int offset = 0;
            try {
                while ((offset = is.read(buffer, 0, length)) != -1) {
                    zos.write(buffer, 0, offset);
                }
            } finally {
                is.close();
            }
            zos.closeEntry();
        } else {
            File[] children = file.listFiles();
            int index = 0;
            while (index < children.length) {
                String filePath = children[index].getAbsolutePath();

                if (filePath.indexOf(file.getAbsolutePath()) != -1) {

                }
                addToZip(rootPath, children[index++], zos);
            }

        }

    }

    static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }

    public static void zipFolder(String srcPath, String zipPath, String zipName)
            throws Exception {
        if (isBlank(srcPath) || isBlank(zipPath) || isBlank(zipName))
            throw new Exception("PARAMETER_IS_NULL");

        ZipOutputStream zos = null;
        try {
            File srcFile = new File(srcPath);
            // An archive written inside the directory being zipped would land in the tree that the
            // walk reads, so this layout is refused before anything is created.
            if (srcFile.isDirectory() && zipPath.indexOf(srcPath) != -1) {
                throw new Exception("zipPath must not be the child directory of srcPath.");
            }

            File zipDir = new File(zipPath);
            if (!(zipDir.exists() && zipDir.isDirectory())) {
                zipDir.mkdirs();
            }

            String zipFilePath = zipPath + File.separator + zipName;
            File zipFile = new File(zipFilePath);
            if (zipFile.exists()) {
                SecurityManager sm = new SecurityManager();
                sm.checkDelete(zipFilePath);
                zipFile.delete();
            }

            CheckedOutputStream cos = new CheckedOutputStream(
                    new FileOutputStream(zipFile), new CRC32());
            zos = new ZipOutputStream(cos);

            // For a source file "/sd/x/log.txt" the root becomes "/sd/x", which gives the single
            // entry "log.txt".
            srcPath = srcFile.getAbsolutePath();
            if (srcFile.isFile()) {
                int slashIdx = srcPath
                        .lastIndexOf(File.separator);
                if (slashIdx != -1) {
                    srcPath = srcPath.substring(0, slashIdx);
                }
            }

            addToZip(srcPath, srcFile, zos);
            zos.flush();
            // Closing here writes the end of the archive before the method returns. A failure at
            // this point is thrown to the caller, unlike a failure in the finally block.
            zos.close();

        } catch (Exception e) {
            throw e;
        } finally {
            // Closing finishes the archive; on the error path a failure here is only printed, not thrown.
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
