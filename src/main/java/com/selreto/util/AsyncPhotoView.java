/*
 * A zoomable PhotoView that loads its picture from a URI through the app's shared Picasso
 * instance. It clears the old image before each load, cancels when the URI is blank, and cancels
 * again when the view is detached from its window.
 */
package com.selreto.util;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import uk.co.senab.photoview.PhotoView;

public class AsyncPhotoView extends PhotoView {
    private Picasso picasso;

    public AsyncPhotoView(Context context) {
        super(context);
    }

    public AsyncPhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public AsyncPhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    /**
     * Picasso is fetched in PhotoView's init hook, since none of the constructors here sets it.
     * The field has no initializer, so a value assigned while the superclass constructor runs is
     * kept afterwards.
     */
    @Override
    protected void init() {
        super.init();
        this.picasso = Selreto.get(this.getContext()).getPicasso();
    }

    public void setImageAsync(String uri) {
        this.setImageAsync(uri, 0, 0);
    }

    public void setImageAsync(String uri, int width, int height) {
        this.setImageDrawable(null);
        // A null, empty or whitespace-only URI cancels any pending load instead of starting one; a
        // 0 by 0 size means no resize.
        if ((uri == null) || (uri.trim().length() == 0)) {
            picasso.cancelRequest(this);
        } else {
            RequestCreator requestCreator = picasso.load(uri);
            if ((width != 0) || (height != 0)) {
                requestCreator.resize(width, height);
            }
            requestCreator.into(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        picasso.cancelRequest(this);
    }
}
