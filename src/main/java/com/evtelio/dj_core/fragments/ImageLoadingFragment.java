package com.evtelio.dj_core.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.ImageView;

import com.xtremelabs.imageutils.ImageLoader;

/**
 * A fragment that owns one image loader for its whole life: made in onCreate and destroyed,
 * with its pending loads, in onDestroy.
 */
public abstract class ImageLoadingFragment extends Fragment {

    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here, so getImageLoader returns null before onCreate; subclasses use it in
        // onViewCreated, which runs after.
        imageLoader = new ImageLoader(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageLoader.destroy();
    }

    protected ImageLoader getImageLoader() {
        return imageLoader;
    }

    protected void loadImage(ImageView imageView, String url) {
        imageLoader.loadImage(imageView, url);
    }
}
