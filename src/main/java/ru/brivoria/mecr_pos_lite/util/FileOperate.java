/*
 * Small file helpers. copyFile creates the target folder first, then streams the source file into
 * it in 8 KB chunks, replacing any file with the same name.
 */
package ru.brivoria.mecr_pos_lite.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOperate {

    /** Creates the folder and its missing parents. */
    public static void createPath(String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) dir.mkdirs();
    }

    public static void copyFile(Context ctx, String srcFile, String dstDir, String dstFileName) throws IOException {
        createPath(dstDir);
        // If the folder could not be made, opening the output stream throws IOException. Both
        // streams are closed even when reading or writing fails.
        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(new File(dstDir, dstFileName))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
}
