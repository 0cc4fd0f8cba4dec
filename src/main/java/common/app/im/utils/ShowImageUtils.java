/*
 * Fetches an image URL and shows it: the download and decode run on RxJava's io scheduler, and the
 * Bitmap is then posted back to the ImageView's thread.
 */
package common.app.im.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import common.app.utils.LogUtil;

import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.net.URL;

public class ShowImageUtils {
    public static void loadAvatar(Context context, String url, ImageView imageView) {
        Schedulers.io().scheduleDirect(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Views may only be changed on their UI thread, hence post; a stream that cannot
                // be decoded gives a null Bitmap, which clears the image.
                imageView.post(() -> imageView.setImageBitmap(bitmap));
            } catch (Exception e) {
                // Any failure is only logged and leaves the image as it was.
                LogUtil.d("ShowImageUtils", url + ": " + e);
            }
        });
    }
}
