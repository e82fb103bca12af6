package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Scales images down to fit a box, keeping their aspect, and encodes them as JPEG.
 */
public class BitmapUtil
{
    public static Bitmap optimizeBitmap(String path, int width, int height) {
        return optimizeBitmap(BitmapFactory.decodeFile(path), width, height);
    }

    public static Bitmap optimizeBitmap(byte[] data, int width, int height) {
        return optimizeBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), width, height);
    }

    /**
     * A bitmap that fits width x height; one that already fits, or none, comes back as it is.
     */
    public static Bitmap optimizeBitmap(Bitmap source, int width, int height) {
        if (source == null || (source.getWidth() <= width && source.getHeight() <= height)) {
            return source;
        }
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    /**
     * JPEG bytes of the bitmap at full quality; an empty array for no bitmap.
     */
    public static byte[] bitmapToJpeg(Bitmap bitmap) {
        if (bitmap == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
