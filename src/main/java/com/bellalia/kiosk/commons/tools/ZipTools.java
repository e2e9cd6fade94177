/*
 * Builds zip archives from files and directory trees, and extracts archives into a directory.
 * ZipCreate walks each input through generateZipEntries into ZipRecords, then addToZipFile writes
 * one entry per record. Each record stores the input's parent directory as its root, and entry
 * names are the full path with that root stripped. UnZip checks each entry's canonical path
 * against the destination and throws before writing anything that resolves outside it.
 */
package com.bellalia.kiosk.commons.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipTools {
    static Logger log = LoggerFactory.getLogger(ZipTools.class);

    /**
     * The output file is opened first, so it is created or truncated even when filenames is null,
     * which leaves an empty archive. An input that fails while being collected only has its stack
     * trace printed and is left out. Errors while writing propagate after both streams are closed.
     */
    public static void ZipCreate(String strZipPath, ArrayList<String> filenames) throws IOException {
        FileOutputStream fos = new FileOutputStream(strZipPath);
        ZipOutputStream zos = new ZipOutputStream(fos);
        if (filenames == null) {
            zos.close();
            return;
        }
        ArrayList<ZipRecord> allfileseeds = new ArrayList<ZipRecord>();
        for (String f : filenames) {
            try {
                allfileseeds.addAll(generateZipEntries(f));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            addToZipFile(allfileseeds, zos);
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Closing zos writes the archive's central directory through fos, so it must happen
            // before fos is closed.
            zos.close();
            fos.close();
        }
    }

    public static void UnZip(String strZipPath, String destDirectory) throws Exception {

        destDirectory = sanitizeValidPath(destDirectory);
        byte[] buffer = new byte[1024];
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        // The trailing separator stops a sibling such as "/out2" from passing the prefix check
        // meant for "/out".
        String destCanonical = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zis = new ZipInputStream(new FileInputStream(strZipPath));
        try {

            ZipEntry ze = zis.getNextEntry();

            while (ze != null) {
                String fileName = ze.getName();
                // An entry named "../a.txt" resolves above destDirectory and fails the check
                // below, which closes the stream before throwing.
                File newFile = new File(destDirectory + File.separator + fileName);

                // reject entries that would be written outside the target directory
                if (!newFile.getCanonicalPath().startsWith(destCanonical)) {
                    zis.close();
                    throw new IOException("Entry is outside of the target dir: " + fileName);
                }

                //create directories for sub directories in zip
                new File(newFile.getParent()).mkdirs();
                if (!ze.isDirectory()) {
                    FileOutputStream fos = new FileOutputStream(newFile);
                    try {
                        int len;
                        // read returns data only from the current entry and -1 at its end, so this
                        // loop copies exactly one entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                } else {
                    CommonsHelper.normalazie(newFile).mkdir();
                }
                //close this ZipEntry
                ze = zis.getNextEntry();
            }

            zis.closeEntry();
        } finally {
            zis.close();
        }

    }

    /**
     * getCanonicalPath is called only so that a path it cannot resolve raises IOException; the
     * path is returned unchanged.
     */
    public static String sanitizeValidPath(String path) throws IOException {
        new File(path).getCanonicalPath();
        return path;
    }

    /**
     * Roots the walk at the input's absolute parent, so "/data/logs" yields entry names that begin
     * with "logs/".
     */
    private static ArrayList<ZipRecord> generateZipEntries(String fullpath) {
        return generateZipEntries(new File(fullpath).getAbsoluteFile().getParentFile().getAbsolutePath(), new File(fullpath).getAbsolutePath(), null);
    }

    /**
     * Files and empty directories become records, and a non-empty directory appears only through
     * its contents, all sharing one rootPath. If listFiles returns null, the resulting
     * NullPointerException reaches ZipCreate's catch, and that whole input is skipped because its
     * list is never added.
     */
    private static ArrayList<ZipRecord> generateZipEntries(String rootPath, String fullPath, ArrayList<ZipRecord> al) {
        if (al == null) {
            al = new ArrayList<ZipRecord>();
        }
        File f = new File(fullPath);
        if (f.isFile()) {
            al.add(new ZipRecord(rootPath, fullPath));

        } else if (f.isDirectory()) {
            if (f.listFiles().length > 0) {
                for (File fi : f.listFiles()) {
                    ZipTools.generateZipEntries(rootPath, fi.getAbsolutePath(), al);
                }
            } else {
                // Recorded so that an empty directory still gets an entry.
                al.add(new ZipRecord(rootPath, fullPath));
            }
        }
        return al;
    }

    private static void addToZipFile(ArrayList<ZipRecord> allfileseeds, ZipOutputStream zos) throws FileNotFoundException, IOException {

        for (ZipRecord e : allfileseeds) {
            File file = new File(e.getFullPath());
            /**
             * For not empty directory can't generate a directory entry.
             */
            zos.putNextEntry(new ZipEntry(e.get_entryName()));
            // The emptiness test here matches the one in get_entryName, so an entry named with a
            // trailing "/" is always closed without a body.
            if (file.isDirectory() && file.list().length <= 0) {
                zos.closeEntry();
            } else {
                FileInputStream fis = new FileInputStream(e.getFullPath());
                try {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) >= 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                } finally {
                    fis.close();
                }
            }
        }
    }

    /**
     * The root is stored ending in a separator, so stripping it leaves a relative name: root
     * "/data" and full path "/data/logs/a.txt" give "logs/a.txt".
     */
    static class ZipRecord {
        private String root;
        private String fullPath;

        public String get_root() {
            return root;
        }

        public void set_root(String root) {
            // Compares the last character with the separator. A filesystem root such as "/" is
            // kept as it is, so "/a.txt" becomes entry "a.txt". An empty root makes substring
            // throw.
            if (!root.substring(root.length() - 1).equalsIgnoreCase(File.separator)) {
                root += File.separator;
            }
            this.root = root;
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public String get_entryName() {
            File file = new File(this.fullPath);
            /**
             * For not empty directory can't generate a directory entry.
             */
            if (file.isDirectory() && file.list().length <= 0) {
                // A trailing "/" is what marks a zip entry as a directory when it is read back.
                return this.fullPath.substring(this.root.length(), this.fullPath.length()) + "/";
            } else {
                return this.fullPath.substring(this.root.length(), this.fullPath.length());
            }
        }

        public ZipRecord(String root, String fullPath) {
            this.set_root(root);
            this.fullPath = fullPath;
        }

        public ZipRecord(String fullPath) {
            this.set_root(new File(fullPath).getParentFile().getAbsolutePath());
            this.fullPath = fullPath;
        }

        @Override
        public String toString() {
            // get_entryName checks the filesystem, so the printed entry name reflects the path as
            // it is at call time.
            return "ZipRecord{" +
                    "root='" + this.root + '\'' +
                    ", fullPath='" + this.fullPath + '\'' +
                    ", entryName='" + this.get_entryName() + '\'' +
                    '}';
        }
    }
}
