/*
 * ImageView that renders a barcode bitmap at its content size. setBarcode stores the data and
 * format, and onSizeChanged reacts to layout; both call update, so whichever comes last produces
 * the image. Before layout the size is zero and nothing is drawn, and encoding errors are logged
 * and clear the image.
 */
package com.selreto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Shows a barcode drawn by ZXing at the view's size, redrawn when the size changes. A null format,
 * or data the format cannot encode, shows nothing.
 */
public class ZXingBarcodeView extends ImageView {
    private String data;
    private BarcodeFormat format;

    public ZXingBarcodeView(Context context) {
        super(context);
    }

    public ZXingBarcodeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ZXingBarcodeView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setBarcode(String data, BarcodeFormat format) {
        this.data = data;
        this.format = format;
        update();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        update();
    }

    private void update() {
        // Padding is subtracted so that the barcode fills the content area; for example, a width
        // of 300 with 16 padding on each side gives 268.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = null;
        if (data != null && format != null && width > 0 && height > 0) {
            try {
                bitmap = toBitmap(new MultiFormatWriter().encode(data, format, width, height));
            } catch (WriterException | IllegalArgumentException e) {
                Log.e(e);
            }
        }
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            // Clearing the drawable keeps an old barcode from staying on screen after a failed or
            // impossible update.
            setImageDrawable(null);
        }
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major layout: pixel (x, y) sits at index y * width + x, with set modules
                // black and the rest white.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
