/*
 * Displays a track list as plain text passed in the arguments. newInstance swaps it into
 * content_frame and adds a back-stack entry, so the back button returns to the player. When the
 * text is null or empty, the no_tracklist string resource is shown instead.
 */
package com.evtelio.dj_core.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtelio.dj_core.R;

public class TrackListFragment extends Fragment {

    private static final String TRACKLIST = "tracklist";

    public static void newInstance(FragmentManager fm, String tracklist) {
        Fragment fragment = new TrackListFragment();
        Bundle args = new Bundle();
        args.putString(TRACKLIST, tracklist);
        fragment.setArguments(args);
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(TrackListFragment.class.getName())
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracklist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String tracklist = getArguments().getString(TRACKLIST);

        // A null or empty description falls back to the no_tracklist message, so the text view
        // never shows blank content.
        if(tracklist == null || tracklist.isEmpty()) {
            tracklist = getString(R.string.no_tracklist);
        }

        TextView trackView = (TextView) view.findViewById(R.id.tracklist);
        trackView.setText(tracklist);
    }
}
