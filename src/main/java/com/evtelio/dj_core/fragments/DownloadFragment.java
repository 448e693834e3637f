/*
 * Lists the tracks stored through CachedMusicProvider and lets the user play or delete them.
 * loadTracks reads every row into the tracks array, and the adapter and both click handlers index
 * that array by row position. In edit mode the adapter's checkboxes report to onCheckedChanged,
 * which updates the checkedPositions set shared with the adapter. Delete sends the chosen tracks
 * to CleanupService; when its ACTION_FILES_DELETED local broadcast arrives, edit mode ends and the
 * list reloads. The receiver lives from onViewCreated to onDestroyView.
 */
package com.evtelio.dj_core.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.adapters.DownloadTracksAdapter;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.providers.CachedMusicProvider;
import com.evtelio.dj_core.services.CleanupService;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The downloaded tracks. A tap plays the list from that track; Edit shows checkboxes and Delete
 * removes the checked tracks through CleanupService.
 */
public class DownloadFragment extends ImageLoadingFragment
        implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    private DownloadTracksAdapter adapter;
    /**
     * Holds the tracks in the same order as the adapter's rows, so click and checkbox positions
     * index into it directly.
     */
    private StandardTrack[] tracks;
    /**
     * This set is the same object passed to the adapter. A TreeSet keeps positions ascending and
     * without repeats, so the tracks sent for deletion follow list order.
     */
    private final TreeSet<Integer> checkedPositions = new TreeSet<Integer>();
    private boolean isEditMode;

    private BroadcastReceiver filesDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Edit mode ends before the reload, because the checked positions refer to the old
            // list.
            setEditMode(false);
            loadTracks();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView tracksView = (ListView) view.findViewById(R.id.tracks);
        adapter = new DownloadTracksAdapter(getImageLoader(), this, checkedPositions);
        tracksView.setAdapter(adapter);
        tracksView.setOnItemClickListener(this);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(filesDeletedReceiver,
                new IntentFilter(CleanupService.ACTION_FILES_DELETED));
        // First load of the list. Later loads happen only when the deletion broadcast arrives.
        loadTracks();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(filesDeletedReceiver);
    }

    private void loadTracks() {
        List<StandardTrack> list = new ArrayList<StandardTrack>();
        // A null projection returns every column. Columns are read by name, so their order in the
        // table does not matter; file_path is not read.
        Cursor c = getActivity().getContentResolver().query(
                CachedMusicProvider.getContentUri(getActivity()), null, null, null, null);
        while (c.moveToNext()) {
            list.add(new StandardTrack(
                    c.getString(c.getColumnIndexOrThrow("track_id")),
                    c.getString(c.getColumnIndexOrThrow("track_name")),
                    c.getString(c.getColumnIndexOrThrow("description")),
                    c.getString(c.getColumnIndexOrThrow("track_url")),
                    c.getString(c.getColumnIndexOrThrow("image_url"))));
        }
        c.close();
        // The array is replaced whole, and the adapter gets the same array, so positions stay
        // aligned between the two.
        tracks = list.toArray(new StandardTrack[list.size()]);
        adapter.updateData(tracks);
    }

    private void setEditMode(boolean editMode) {
        isEditMode = editMode;
        // The set is cleared on every switch, entering or leaving, so each edit session starts
        // with nothing checked.
        checkedPositions.clear();
        adapter.setEditMode(editMode);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicFragment.newInstance(getFragmentManager(), tracks, position, true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox's tag must hold its row position as an Integer.
        Integer position = (Integer) buttonView.getTag();
        if (isChecked) {
            // Adding or removing a position twice changes nothing, so a checkbox that is rebound
            // while scrolling does not count a row twice.
            checkedPositions.add(position);
        } else {
            checkedPositions.remove(position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.downloads, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            setEditMode(!isEditMode);
            return true;
        }
        if (id == R.id.action_delete) {
            // Copies the checked rows in ascending order; for example, checking rows 4 then 1
            // sends tracks[1] and then tracks[4]. With nothing checked, an empty array is still
            // sent.
            StandardTrack[] checked = new StandardTrack[checkedPositions.size()];
            int i = 0;
            for (Integer position : checkedPositions) {
                checked[i++] = tracks[position];
            }
            // Deletion runs in the service, apart from this fragment. The list here changes only
            // when the service's broadcast arrives.
            Intent intent = new Intent(getActivity(), CleanupService.class);
            intent.putExtra(CleanupService.TRACKS, checked);
            getActivity().startService(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
