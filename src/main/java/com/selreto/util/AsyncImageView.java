/*
 * An ImageView that loads its picture from a URI through the app's shared Picasso instance. Each
 * call clears the current image first, and the pending load is cancelled when the URI is blank or
 * the view leaves the window.
 */
package com.selreto.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class AsyncImageView extends ImageView {
    private Picasso picasso;

    public AsyncImageView(Context context) {
        super(context);
        init();
    }

    public AsyncImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public AsyncImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        picasso = Selreto.get(getContext()).getPicasso();
    }

    public void setImageAsync(String uri) {
        this.setImageAsync(uri, 0, 0);
    }

    public void setImageAsync(String uri, int width, int height) {
        // Clearing first keeps the previous picture from showing while a new one loads, for
        // example when the view is reused in a list.
        setImageDrawable(null);
        // A null, empty or whitespace-only URI cancels any load still aimed at this view instead
        // of starting one.
        if ((uri == null) || (uri.trim().length() == 0)) {
            picasso.cancelRequest(this);
        } else {
            RequestCreator requestCreator = picasso.load(uri);
            // Passing 0 by 0 means no resize. Otherwise the pair is handed to Picasso, where a
            // zero side, as in 200 by 0, is scaled to keep the aspect ratio.
            if ((width != 0) || (height != 0)) {
                requestCreator.resize(width, height);
            }
            requestCreator.into(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels an in-flight load so it does not complete into a view that is no longer shown.
        picasso.cancelRequest(this);
    }
}
