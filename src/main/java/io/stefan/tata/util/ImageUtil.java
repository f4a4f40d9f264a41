/*
 * Shrinks large photos: files of at least 1 MiB are decoded at a reduced sample size and saved
 * again as JPEG to the app image file named by the caller. Decoding takes two passes. The first
 * reads only the bounds, a sample size is then chosen from them against the requested size, and
 * the second decodes the bitmap.
 */
package io.stefan.tata.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * 1,048,576 bytes; files smaller than this are returned without compression.
     */
    private static final int HD_PHOTO_SIZE = 1024 * 1024;
    private static final int REQUEST_WIDTH = 1024;
    private static final int REQUEST_HEIGHT = 768;

    public static File compressPhoto(File oldFile) {
        // Keeps the original file name and targets 1024 by 768.
        return compressPhoto(oldFile, oldFile.getName(), REQUEST_WIDTH, REQUEST_HEIGHT);
    }

    public static File compressPhoto(File oldFile, String photoName, int requestWidth, int requestHeight) {
        ByteArrayOutputStream baos = null;
        try {
            // For small files this is the same File object, not a copy.
            if (oldFile.length() < HD_PHOTO_SIZE) return oldFile;
            File newFile = FileUtil.getAppImageFile(photoName);
            Bitmap image = decodeSampledBitmapFromFile(oldFile.getPath(), requestWidth, requestHeight);
            // An existing file of the same name is replaced; if createNewFile still fails, null is
            // returned.
            if (newFile.exists())
                newFile.delete();
            if (newFile.createNewFile()) {
                baos = new ByteArrayOutputStream();
                // JPEG quality 50 out of 100; the data is buffered in memory and then written in
                // one go. A bitmap that failed to decode throws here and is caught below, so null
                // is returned.
                image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    fos.write(baos.toByteArray());
                    fos.flush();
                }
            } else {
                return null;
            }
            return newFile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (baos != null) {
                try {
                    baos.flush();
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an exception, which is printed and turned into null.
        return null;
    }

    private static Bitmap decodeSampledBitmapFromFile(String filename) {

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(filename, options);
    }

    private static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {

        // Decode image size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    /**
     * 计算压缩倍数
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image within the requested size in both dimensions keeps sample size 1 and is decoded
        // at full size.
        if (height > reqHeight || width > reqWidth) {

            // For 4000 by 3000 against 1024 by 768, both ratios round to 4, and 12,000,000 divided
            // by 16 is 750,000, under the cap, so 4 is kept.
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // This offers some additional logic in case the image has a strange
            // aspect ratio. For example, a panorama may have a much larger
            // width than height.
            final float totalPixels = width * height;

            // Anything more than 2x the requested pixels we'll sample down further
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // For a panorama of 8000 by 1000 against 1024 by 768, the ratios round to 1 and 8, so
            // the start value is 1. The cap is 1,572,864 pixels. 8,000,000 divided by 1 and then
            // by 4 stays above it, while divided by 9 it is about 888,889, so the result is 3.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }

        }
        return inSampleSize;
    }
}
