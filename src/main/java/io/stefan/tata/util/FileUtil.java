/*
 * Resolves a file name inside a fixed folder of the shared external Pictures directory, so callers
 * can save images there.
 */
package io.stefan.tata.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {
    private static final String APP_IMAGE_DIR = "tata";

    /**
     * 应用图片目录（公共 Pictures/tata）下的文件，目录不存在时先创建；文件本身不创建。
     */
    public static File getAppImageFile(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), APP_IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
