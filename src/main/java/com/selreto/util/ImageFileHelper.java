/*
 * Shrinks an image file in place so it fits within a maximum width and height. load reads only the
 * bounds first and, if the image is too large, decodes it subsampled. resize then scales it to fit
 * exactly while keeping the aspect ratio, and save overwrites the original file with the
 * compressed result. resizeFileAsync runs the same steps on the thread pool and reports the
 * outcome on the main thread.
 */
package com.selreto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageFileHelper {
    public interface Callback {
        void onResized(Exception exception);
    }

    public static void resizeFile(File inFile, int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality) throws IOException {
        Bitmap inBitmap;

        // Load the image
        inBitmap = load(inFile, maxWidth, maxHeight);

        // A null bitmap means the image already fits, so the file is left untouched.
        if (inBitmap != null) {
            // Resize the image (recycles the loaded bitmap)
            Bitmap outBitmap = resize(inBitmap, maxWidth, maxHeight);

            // Save the image
            save(inFile, outBitmap, format, quality);

            outBitmap.recycle();
        }
    }

    private static Bitmap load(File file, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = null;

        // Needs to read bitmap size
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapFactoryOptions);

        // Both sizes at 0 mean the bounds decode failed.
        if (bitmapFactoryOptions.outWidth == 0 && bitmapFactoryOptions.outHeight == 0) {
            throw new IOException(String.format("Unable to read image size from %s", file.getAbsolutePath()));
        }

        // Needs to resize image?
        if (bitmapFactoryOptions.outWidth > maxWidth || bitmapFactoryOptions.outHeight > maxHeight) {
            // Yes
            int scaleFactor = Math.max(bitmapFactoryOptions.outWidth / maxWidth, bitmapFactoryOptions.outHeight / maxHeight);

            // Decode scaled image
            bitmapFactoryOptions.inJustDecodeBounds = false;
            // For 4000x3000 with a 1024x768 limit, both quotients are 3, so inSampleSize is 3;
            // because at least one side exceeds its limit, the factor is at least 1. The decoder
            // may round it to a power of two, so the decoded bitmap can still exceed the limit,
            // and resize corrects that.
            bitmapFactoryOptions.inSampleSize = scaleFactor;

            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapFactoryOptions);

            if (bitmap == null) {
                throw new IOException(String.format("Unable to load image from %s", file.getAbsolutePath()));
            }
        }

        // Returns null only when the image already fits; a failed decode throws instead.
        return bitmap;
    }

    private static Bitmap resize(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Ratios
        float bitmapRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        float screenRatio = (float)maxWidth / (float)maxHeight;

        // Final size
        int width;
        int height;

        // A bitmap wider than the target box gets its width fixed, otherwise its height: 2000x1000
        // in 1024x768 has ratio 2 > 1.33, which gives 1024x512.
        if (bitmapRatio > screenRatio) {
            width = maxWidth;
            height = (int)((float) width / bitmapRatio);
        } else {
            height = maxHeight;
            width = (int)((float)height * bitmapRatio);
        }

        // Final image
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the same bitmap when the size is unchanged, and recycling
        // it then would break the returned bitmap.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return scaledBitmap;
    }

    private static void save(File file, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) throws IOException {
        // Writes over the source file, and the stream is closed even when compress fails.
        OutputStream outputStream = new FileOutputStream(file);

        try {
            if (!bitmap.compress(compressFormat, quality, outputStream)) {
                throw new IOException(String.format("Unable to save image to %s", file));
            }
        } finally {
            outputStream.close();
        }
    }

    public static void resizeFileAsync(final File file, final int maxWidth, final int maxHeight, final Bitmap.CompressFormat format, final int quality, final Callback callback) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                Exception exception = null;

                try {
                    resizeFile(file, maxWidth, maxHeight, format, quality);
                } catch (Exception e) {
                    exception = e;
                }

                // Any exception, including runtime ones from decoding, is handed to the callback;
                // null means success.
                return exception;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);
                // Runs on the main thread.
                callback.onResized(exception);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
