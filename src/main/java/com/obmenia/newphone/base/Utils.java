/*
 * Two file helpers: the app's external files directory, and a stream copy that reports failure as
 * false.
 */
package com.obmenia.newphone.base;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    /**
     * 应用在外部存储上的文件目录
     */
    public static String getFilePath(Context context) {
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * 复制文件，源文件不存在或复制失败时返回false
     */
    public static boolean copyFile(String oldPath, String newPath) {
        // Both streams are closed even on failure; newPath is created or overwritten, and a failed
        // copy can leave a partial file.
        try (InputStream in = new FileInputStream(oldPath); OutputStream out = new FileOutputStream(newPath)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // An empty source still counts as success and produces an empty target.
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
