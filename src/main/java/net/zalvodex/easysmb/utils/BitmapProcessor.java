/*
 * Decodes image files scaled down to a requested size and rotated upright by their EXIF
 * orientation. decodeSampledBitmap reads only the bounds first, picks a power-of-two sample size
 * with calculateInSampleSize, decodes, and then passes the bitmap to fixOrientation.
 * RotateImageTask rotates a bitmap on a background thread and shows the result in an ImageView.
 */
package net.zalvodex.easysmb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BitmapProcessor {

    private static String TAG = "BitmapProcessor";

    public Bitmap decodeSampledBitmap(String imgPath, int reqWidth, int reqHeight) throws IOException {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;

        Log.i(TAG, "@Req Width: " + reqWidth);
        Log.i(TAG, "@Req Height: " + reqHeight);
        Log.i(TAG, "@Actual Width: " + actualWidth);
        Log.i(TAG, "@Actual Height: " + actualHeight);

        int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;

        Bitmap bmp = BitmapFactory.decodeFile(imgPath, options);

        if (bmp != null) {
            int modifiedWidth = bmp.getWidth();
            int modifiedHeight = bmp.getHeight();

            Log.i(TAG, "@inSample:" + inSampleSize);
            Log.i(TAG, "@Modified Width: " + modifiedWidth);
            Log.i(TAG, "@Modified Height: " + modifiedHeight);
        }

        // Returns null when decoding fails. fixOrientation rethrows EXIF read errors unchecked, so
        // they surface here even though the method also declares IOException.
        return bmp != null ? fixOrientation(imgPath, bmp) : null;
    }

    /**
     * Doubles the sample size while both halved dimensions still exceed the request. For 4000x3000
     * with 500x500 requested, the halves are 2000x1500: 1 gives 2000 and 1500, so it becomes 2; 2
     * gives 1000 and 750, so it becomes 4; 4 gives 500, which is not over 500, so the result is 4
     * and the decoded size is 1000x750.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Only the 90, 180 and 270 degree tags rotate the bitmap; normal, mirrored and missing
     * orientations return it unchanged.
     */
    public static Bitmap fixOrientation(String fileName, Bitmap bmp) {

        try {
            ExifInterface exif = new ExifInterface(fileName);
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Log.i(TAG, "BITMAP_ORIENTATION: " + exifOrientation + " -> " + fileName);

            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmp = rotateBitmap(bmp, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmp = rotateBitmap(bmp, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bmp = rotateBitmap(bmp, 270);
                    break;
            }

            return bmp;

        } catch (IOException e) {
            // Read errors propagate unchecked to the caller
            throw BitmapProcessor.<RuntimeException>sneakyThrow(e);
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // Creates a new bitmap rotated about the full source area with filtering on; 90 and 270
        // degrees swap width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The cast to the type variable is erased, so a checked exception passes the compiler. T is
     * inferred as RuntimeException at the call site, and the declared return type only lets
     * callers write "throw"; the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the view and bitmap through weak references so a pending task does not keep them
     * alive. The rotation runs in doInBackground, and the result is shown in onPostExecute on the
     * UI thread.
     */
    public static class RotateImageTask extends AsyncTask<Void, Void, Bitmap> {

        private WeakReference<ImageView> imageView;
        private WeakReference<Bitmap> bitmapRef;
        private int degrees;

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return rotate(voids);
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            showBitmap(bmp);
        }

        @Override
        protected void onPreExecute() {

        }

        public RotateImageTask(ImageView imgView, Bitmap bmp, int doDegrees) {
            imageView = new WeakReference<>(imgView);
            bitmapRef = new WeakReference<>(bmp);
            degrees = doDegrees;
        }

        protected Bitmap rotate(Void... voids) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap bmp = bitmapRef.get();
            // The source is held weakly, so it may already be gone.
            if (bmp == null) return null;
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // From here on the task refers weakly to the rotated result instead of the source.
            bitmapRef = new WeakReference<>(rotated);
            return rotated;
        }

        protected void showBitmap(Bitmap bmp) {
            // The view is gone when its screen was left while the rotation ran; with no rotated
            // bitmap the view keeps what it shows.
            ImageView view = imageView.get();
            if (view != null && bmp != null)
                view.setImageBitmap(bmp);
        }

    }
}
