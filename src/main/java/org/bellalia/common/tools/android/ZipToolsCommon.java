package org.bellalia.common.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipToolsCommon {
    static Logger log = LoggerFactory.getLogger(ZipToolsCommon.class);

    /**
     * Create a zip file.
     * @param path1
     *            A full path of a zip file.
     * @param srcPathList
     *            Paths of source files.
     * @throws IOException
     */
    public static void ZipCreate(String path1, ArrayList<String> srcPathList) throws IOException {
        ArrayList<String> tmpSrcPathList = srcPathList;
        if (tmpSrcPathList == null) {
            return;
        }
        // Define a zip file
        FileOutputStream fileOutputStream = new FileOutputStream(path1);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
        // Generate zip entries and get paths of all files
        ArrayList<ZipRecord> pathList = new ArrayList<>();
        // A source that fails to scan is printed and skipped; the remaining sources are still
        // zipped.
        for (String aTmpSrcPathList: tmpSrcPathList)
            try {
                pathList.addAll(generateZipEntries(aTmpSrcPathList));
            } catch (Exception e) {
                e.printStackTrace();
            }
        try {
            addToZipFile(pathList, zipOutputStream);
        } catch (Exception e) {
            throw e;
        } finally {
            // The zip stream is closed before the file stream so the archive's trailing directory
            // is written into the file first.
            zipOutputStream.close();
            fileOutputStream.close();
        }
    }

    public static void UnZip(String sUnzipFilePath, String sDestPath) throws Exception {

        sDestPath = SecurityTools.sanitizeValidPath(sDestPath);

        String szName = "";
        byte[] buffer = new byte[1024];

        // Make a directory to contain all unziped files
        File destDirFile = new File(sDestPath);

        // mkdir creates only the last level, so the parent of sDestPath must already exist.
        if (!destDirFile.exists())
            destDirFile.mkdir();

        String destCanonicalPath = destDirFile.getCanonicalPath();
        // The trailing separator keeps a sibling from passing the prefix test: with a destination
        // of "/out", "/outside/a" must not match "/out".
        String destCanonicalPrefix = destCanonicalPath.endsWith(File.separator) ? destCanonicalPath
                : destCanonicalPath + File.separator;

        ZipInputStream inZip = new ZipInputStream(new FileInputStream(sUnzipFilePath));

        try {
            ZipEntry zipEntry = inZip.getNextEntry();
            while (zipEntry != null) {
                szName = zipEntry.getName();
                File realFile = new File(sDestPath + File.separator + szName);
                String realCanonicalPath = realFile.getCanonicalPath();
                // Each entry's canonical path must be the destination itself or lie beneath it;
                // otherwise extraction stops, and files already written stay on disk.
                if (!realCanonicalPath.equals(destCanonicalPath)
                        && !realCanonicalPath.startsWith(destCanonicalPrefix)) {
                    inZip.close();
                    throw new IOException("Zip entry is outside of the target directory: " + szName);
                }
                // Parents are created per entry because a file entry may come before any entry for its
                // directory.
                File rDestDir = new File(realFile.getParent());
                rDestDir.mkdirs();
                if (!zipEntry.isDirectory()) {
                    // Create a file
                    FileOutputStream fos = new FileOutputStream(realFile);
                    try {
                        int len = 0;
                        while ((len = inZip.read(buffer)) > 0)
                            fos.write(buffer, 0, len);
                    } finally {
                        fos.close();
                    }
                } else
                    ProcessTools.normalazie(realFile).mkdir();

                zipEntry = inZip.getNextEntry();
            }
            inZip.closeEntry();
        } finally {
            inZip.close();
        }
    }

    /**
     * A zip record: a root directory and the full path of a file to be zipped
     */
    static class ZipRecord {
        // The root directory
        private String root;
        // File full path which will be zipped
        private String fullPath;

        public String get_root() {
            return this.root;
        }

        public void set_root(String root) {
            // Ensures the root ends with a separator, so cutting root.length() characters off
            // fullPath leaves a relative name. Example: root "/data/in" becomes "/data/in/", and
            // fullPath "/data/in/a/b.txt" gives the entry "a/b.txt".
            this.root = root.substring(root.length() - 1).equalsIgnoreCase(File.separator) ? root
                    : (root + File.separator);
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public String get_entryName() {
            File tmpFile = new File(fullPath);
            // Only an empty directory gets a trailing "/", which marks it as a directory entry;
            // files and non-empty directories keep the bare relative path.
            return tmpFile.isDirectory()
                    && tmpFile.list().length <= 0 ? fullPath
                    .substring(root.length(), fullPath.length()) + "/" : fullPath
                    .substring(root.length(), fullPath.length());
        }

        public ZipRecord(String root, String fullPath) {
            set_root(root);
            this.fullPath = fullPath;
        }

        public ZipRecord(String fullPath) {
            // With the parent as root, the entry name is just the file's own name.
            set_root(new File(fullPath).getParentFile()
                    .getAbsolutePath());
            this.fullPath = fullPath;
        }

        @Override
        public String toString() {
            return "ZipRecord{" +
                    "root='" + root + '\'' +
                    ", fullPath='" + fullPath + '\'' +
                    ", entryName='" + get_entryName() + '\'' +
                    '}';
        }
    }

    /**
     * Generate zip entry paths
     *
     * @param sourcePath
     *            A source path
     * @return Returns a list of all paths
     */
    private static ArrayList<ZipRecord> generateZipEntries(String sourcePath) {
        // The parent of sourcePath is the root, so the source's own name heads every entry.
        // "/tmp/docs" yields entries such as "docs/x.txt".
        return generateZipEntries(new File(sourcePath).getAbsoluteFile().getParentFile()
                .getAbsolutePath(), new File(sourcePath).getAbsolutePath(), null);
    }

    /**
     * Collect zip records for a source path, recursing into directories
     *
     * @param root
     *            root path
     * @param sourcePath
     *            Source path to be zipped
     * @param pathList
     *            Full path of pathList
     * @return an arraylist of record
     */
    private static ArrayList<ZipRecord> generateZipEntries(String root, String sourcePath,
            ArrayList<ZipRecord> pathList) {
        if (pathList == null)
            pathList = new ArrayList<ZipRecord>();
        File sourceFile = new File(sourcePath);
        if (sourceFile.isFile()) {
            pathList.add(new ZipRecord(root, sourcePath));
            return pathList;
        } else if (sourceFile.isDirectory()) {
            // Non-empty directories add no record of their own; their contents imply them.
            if (sourceFile.listFiles().length > 0) {
                for (File nextFile : sourceFile.listFiles()) {
                    generateZipEntries(root, nextFile.getAbsolutePath(), pathList);
                }
            } else {
                // For an empty directory, also need to create a one
                pathList.add(new ZipRecord(root, sourcePath));
            }
        }
        return pathList;
    }

    /**
     * Write all records into the zip stream
     *
     * @param pathList
     *            All source files
     * @param zipOutputStream
     *            An object of ZipOutputStream
     * @throws FileNotFoundException
     *             File is not found
     * @throws IOException
     *             Input/output exception
     */
    private static void addToZipFile(ArrayList<ZipRecord> pathList,
            ZipOutputStream zipOutputStream) throws FileNotFoundException, IOException {
        for (ZipRecord tmpPath : pathList) {
            File file = new File(tmpPath.fullPath);
            zipOutputStream.putNextEntry(new ZipEntry(tmpPath
                    .get_entryName()));
            // Empty directories are written as entries with no data, matching the "/" name from
            // get_entryName.
            if (file.isDirectory() && file.list().length <= 0) {
                zipOutputStream.closeEntry();
                continue;
            }
            FileInputStream fileInputStream = new FileInputStream(tmpPath.fullPath);
            try {
                byte[] buffer = new byte[1024];
                int r = 0;
                while ((r = fileInputStream.read(buffer)) >= 0) {
                    zipOutputStream.write(buffer, 0, r);
                }
                zipOutputStream.closeEntry();
            } finally {
                fileInputStream.close();
            }
        }
    }

    /**
     * Extraction is left to zip4j; unlike UnZip, this method neither passes destDir through
     * sanitizeValidPath nor checks entry paths itself.
     */
    public static void UnZip2(String sUnzipFilePath, String destDir) throws Exception {
        ZipFile zipFile = new ZipFile(sUnzipFilePath);
        zipFile.extractAll(destDir);
    }

}
