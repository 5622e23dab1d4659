/*
 * Loads image files at reduced resolution and resizes bitmaps to a target box, either cropping the
 * image to fill the box exactly (CROP) or shrinking it to fit inside the box (FIT).
 * loadScaledBitmap reads only the file's dimensions first, then decodes it with a subsampling
 * factor from calculateSampleSize. scaleBitmap draws the region from calculateSourceRect into a
 * new bitmap sized by calculateDestRect. The three calculate methods use only their arguments and
 * can be called on their own.
 */
package net.zalvodex.easysmb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapScaler {

    public enum ScaleMode { CROP, FIT }

    public static Bitmap loadScaledBitmap(String path, int width, int height, ScaleMode mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills outWidth and outHeight without allocating
        // pixels, so the sample size can be chosen before the full decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // This must be reset, or the second decodeFile would again return no pixels. The result is
        // null if the file cannot be decoded.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height, mode);
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        return bmp;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, ScaleMode mode) {
        Rect src = calculateSourceRect(bitmap.getWidth(), bitmap.getHeight(), width, height, mode);
        Rect dst = calculateDestRect(bitmap.getWidth(), bitmap.getHeight(), width, height, mode);

        Bitmap newBitmap = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));

        return newBitmap;
    }

    /**
     * Dividing by a zero desired size throws ArithmeticException. A desired size larger than the
     * source gives 0, which the decoder treats as 1 (full size). For example, a 4000x3000 source
     * with a 400x400 target has aspect 1.33 > 1, so FIT gives 4000/400 = 10 and CROP gives
     * 3000/400 = 7.
     */
    public static int calculateSampleSize(int sourceWidth, int sourceHeight, int desiredWidth, int desiredHeight, ScaleMode mode) {
        int sampleSize;
        if (mode == ScaleMode.FIT) {
            if ((float)sourceWidth / (float)sourceHeight > (float)desiredWidth / (float)desiredHeight) {
                sampleSize = sourceWidth / desiredWidth;
            } else {
                sampleSize = sourceHeight / desiredHeight;
            }
        } else {
            if ((float)sourceWidth / (float)sourceHeight > (float)desiredWidth / (float)desiredHeight) {
                sampleSize = sourceHeight / desiredHeight;
            } else {
                sampleSize = sourceWidth / desiredWidth;
            }
        }
        return sampleSize;
    }

    public static Rect calculateSourceRect(int sourceWidth, int sourceHeight, int desiredWidth, int desiredHeight, ScaleMode mode) {
        Rect src;
        // CROP takes a centred slice with the target's aspect ratio. For example, 4000x3000 into
        // 400x400 gives w = 3000 and x = 500, so the slice is (500,0)-(3500,3000). FIT keeps the
        // whole image.
        if (mode == ScaleMode.CROP) {
            float targetRatio = (float)desiredWidth / (float)desiredHeight;
            if ((float)sourceWidth / (float)sourceHeight > targetRatio) {
                int w = (int)((float)sourceHeight * targetRatio);
                int x = (sourceWidth - w) / 2;
                src = new Rect(x, 0, w + x, sourceHeight);
            } else {
                int h = (int)((float)sourceWidth / targetRatio);
                int y = (sourceHeight - h) / 2;
                src = new Rect(0, y, sourceWidth, h + y);
            }
        } else {
            src = new Rect(0, 0, sourceWidth, sourceHeight);
        }
        return src;
    }

    public static Rect calculateDestRect(int sourceWidth, int sourceHeight, int desiredWidth, int desiredHeight, ScaleMode mode) {
        Rect dst;
        // FIT keeps the image's aspect ratio inside the target, so 4000x3000 into 400x400 gives a
        // 400x300 rect. The rect always starts at 0,0, which lets scaleBitmap size the new bitmap
        // from it.
        if (mode == ScaleMode.FIT) {
            float imageRatio = (float)sourceWidth / (float)sourceHeight;
            float targetRatio = (float)desiredWidth / (float)desiredHeight;
            if (imageRatio > targetRatio) {
                dst = new Rect(0, 0, desiredWidth, (int)((float)desiredWidth / imageRatio));
            } else {
                dst = new Rect(0, 0, (int)(imageRatio * (float)desiredHeight), desiredHeight);
            }
        } else {
            dst = new Rect(0, 0, desiredWidth, desiredHeight);
        }
        return dst;
    }

}
