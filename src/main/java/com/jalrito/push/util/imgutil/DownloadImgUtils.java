/*
 * Downloads an image over HTTP, either as a Bitmap scaled down for an ImageView or as raw bytes
 * saved to a file. The Bitmap path reads the stream twice, once for dimensions and once to decode,
 * and rewinds a marked buffered stream between the passes. Both methods print a failure's stack
 * trace and report it only through the return value: null for the Bitmap and false for the file.
 */
package com.jalrito.push.util.imgutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImgUtils {
    public static Bitmap downloadImgByUrl(String urlStr, ImageView imageView) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            is = new BufferedInputStream(conn.getInputStream());
            // Marking with the largest possible read limit keeps every byte read during the bounds
            // pass in the buffer, so reset() below can rewind to the start even for a large image.
            is.mark(Integer.MAX_VALUE);

            // 直接压缩
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
            // allocates no pixels; the sample-size helper reads those fields.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opt);
            ImageSizeUtil.ImageSize imageViewSize = ImageSizeUtil.getImageViewSize(imageView);
            // BitmapFactory divides each side by the sample size, so a value of 4 on a 2000x1500
            // image decodes to 500x375.
            opt.inSampleSize = ImageSizeUtil.caculateInSampleSize(opt, imageViewSize.width, imageViewSize.height);
            opt.inJustDecodeBounds = false;
            is.reset();
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
            conn.disconnect();

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                }
        }
        return null;
    }

    /**
     * Copies the response in 512-byte chunks. On any exception it deletes the partly written file
     * and returns false; the success path returns before the delete is reached.
     */
    public static boolean downloadImgByUrl(String urlStr, File file) {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            is = conn.getInputStream();
            fos = new FileOutputStream(file);
            byte[] buf = new byte[512];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                }
        }
        file.delete();
        return false;
    }
}
