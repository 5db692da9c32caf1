/*
 * Shows a single zoomable photo whose address comes from the "uri" argument, loaded into an
 * AsyncPhotoView. A tap on the photo or on the empty area around it is forwarded to the host
 * activity through Listener.
 */
package com.selreto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selreto.client.R;
import com.selreto.fragment.base.SelretoFragment;
import com.selreto.util.AsyncPhotoView;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoFragment extends SelretoFragment {

    private Listener listener;

    public static Bundle createArguments(String uri) {
        Bundle arguments = new Bundle();
        arguments.putString("uri", uri);
        return arguments;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements Listener. Otherwise taps are ignored.
        if (context instanceof PhotoFragment.Listener) {
            listener = (PhotoFragment.Listener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AsyncPhotoView asyncPhotoView = (AsyncPhotoView) view.findViewById(R.id.photo);
        // Two listeners are needed because a tap on the image and a tap on the area around it are
        // reported separately. Both lead to the same callback.
        asyncPhotoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                onPhotoClick();
            }
        });
        asyncPhotoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                onPhotoClick();
            }
        });
        // Loads the image asynchronously from the address passed to createArguments.
        asyncPhotoView.setImageAsync(getArguments().getString("uri"));
    }

    private void onPhotoClick() {
        if (listener != null) {
            listener.onPhotoClick();
        }
    }

    /**
     * Implemented by the host activity to react when the photo is tapped.
     */
    public interface Listener {

        void onPhotoClick();
    }
}
