/*
 * Shows a single image whose URL is stored in the arguments by newInstance and loaded into the
 * photo view once the view exists. The FragmentManager overload builds the same fragment and swaps
 * it into content_frame with a back-stack entry, so the back button returns to the previous
 * screen.
 */
package com.evtelio.dj_core.fragments;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evtelio.dj_core.R;

public class PhotoFragment extends ImageLoadingFragment {
    public static final String IMAGE_URL = "image_url";

    public static PhotoFragment newInstance(String url) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public static void newInstance(FragmentManager fm, String url) {
        PhotoFragment fragment = newInstance(url);
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(PhotoFragment.class.getName())
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getView() returns the view inflated by onCreateView, which has already returned at this
        // point.
        ImageView imageView = (ImageView) getView().findViewById(R.id.photo);
        loadImage(imageView, getArguments().getString(IMAGE_URL));
    }
}
