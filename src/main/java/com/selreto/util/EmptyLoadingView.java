/*
 * A frame that inflates a layout holding an "empty" panel (image plus message) and a "loading"
 * panel, and shows exactly one of them at a time. All three constructors share `init`, which looks
 * the child views up once and starts in the non-loading state. Callers then switch state with
 * `setLoading` and fill the empty panel through the setters.
 */
package com.selreto.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selreto.client.R;

public class EmptyLoadingView extends FrameLayout {
    private View emptyView;
    private ImageView emptyImageView;
    private TextView emptyMessageView;
    private View loadingView;

    public EmptyLoadingView(Context context) {
        super(context);
        init();
    }

    public EmptyLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmptyLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_empty_loading, this, true);

        emptyView = findViewById(R.id.empty);
        emptyImageView = (ImageView) emptyView.findViewById(R.id.image);
        emptyMessageView = (TextView) emptyView.findViewById(R.id.message);

        loadingView = findViewById(R.id.loading);

        // Starts with the empty panel visible and the loading panel gone.
        setLoading(false);
    }

    public void setLoading(boolean loading) {
        // The two panels always take opposite visibility, using GONE so the hidden one takes no
        // layout space.
        emptyView.setVisibility(loading ? GONE : VISIBLE);
        loadingView.setVisibility(loading ? VISIBLE : GONE);
    }

    public void setEmptyImage(int resId) {
        emptyImageView.setImageResource(resId);
    }

    public void setEmptyMessage(int resId) {
        emptyMessageView.setText(resId);
    }

    /**
     * Looks up the view with id `empty_loading` under the given view and casts it; the result is
     * null when no such id exists there.
     */
    public static EmptyLoadingView find(View view) {
        return (EmptyLoadingView) view.findViewById(R.id.empty_loading);
    }
}
