/*
 * Hosts the drawer navigation and the options menu for every section. onCreate builds the drawer
 * from MenuAdapter and, on first creation only, shows the first section and opens the player if
 * the starting intent asks for it. Later intents reach onNewIntent because of SINGLE_TOP. A drawer
 * row position maps to the MenuItem enum by ordinal, and FragmentProvider turns that into the
 * fragment placed in content_frame. The refresh and now-playing flags are set through
 * setRefreshAvailable and setPlaying, and onPrepareOptionsMenu reads them each time
 * invalidateOptionsMenu rebuilds the menu.
 */
package com.evtelio.dj_core.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.adapters.MenuAdapter;
import com.evtelio.dj_core.fragments.MusicFragment;
import com.evtelio.dj_core.interfaces.RefreshableFragment;
import com.evtelio.dj_core.providers.FragmentProvider;

/**
 * The app's one activity: a drawer of sections beside the content frame that shows the chosen
 * section's fragment.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra key read by resumePlayer; when the extra is absent it counts as false.
     */
    private static final String IS_RESUMING_PLAYER = "is_resuming_player";

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private MenuAdapter menuAdapter;
    /**
     * Read by onPrepareOptionsMenu to show or hide the refresh action.
     */
    private boolean isRefreshAvailable;
    /**
     * Read by onPrepareOptionsMenu to show or hide the now-playing action.
     */
    private boolean isPlaying;

    /**
     * Starts the activity from any context, or brings the running one back; with
     * isResumingPlayer true it opens the player.
     */
    public static void newInstance(Context context, boolean isResumingPlayer) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(IS_RESUMING_PLAYER, isResumingPlayer);
        // NEW_TASK lets a context that is not an activity start this one. SINGLE_TOP hands the
        // intent to a running instance at the top through onNewIntent instead of stacking a second
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        menuAdapter = new MenuAdapter(this);
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation. After a recreation the FragmentManager restores the shown
        // fragment, and replaying selectItem would replace it; the kept intent would also reopen
        // the player a second time.
        if (savedInstanceState == null) {
            selectItem(0);
            resumePlayer(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, later getIntent calls would still return the intent that first started the
        // activity.
        setIntent(intent);
        resumePlayer(intent);
    }

    private void resumePlayer(Intent intent) {
        if (intent.getBooleanExtra(IS_RESUMING_PLAYER, false)) {
            MusicFragment.newInstance(getFragmentManager(), true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem(position);
    }

    private void selectItem(int position) {
        // The drawer position is used as the ordinal of MenuItem, so the adapter's rows must
        // follow the enum order; for example, position 3 gives DOWNLOADS. A position past the
        // enum's last value throws ArrayIndexOutOfBoundsException.
        Fragment fragment = FragmentProvider.getFragment(com.evtelio.dj_core.enums.MenuItem.values()[position]);
        // No back stack entry is added, so Back from a section does not return to the previously
        // chosen section.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
        drawerLayout.closeDrawer(drawerList);
    }

    public void setRefreshAvailable(boolean refreshAvailable) {
        isRefreshAvailable = refreshAvailable;
        // Makes the system call onPrepareOptionsMenu again, so the refresh action follows the new
        // flag.
        invalidateOptionsMenu();
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
        invalidateOptionsMenu();
    }

    /**
     * Counts the drawer's rows again, as the signed-in user decides the last one, and rebuilds
     * the options menu.
     */
    public void updateMenu() {
        menuAdapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items must exist in R.menu.main, because findItem would otherwise return null.
        menu.findItem(R.id.action_refresh).setVisible(isRefreshAvailable);
        menu.findItem(R.id.action_now_playing).setVisible(isPlaying);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button is the up arrow enabled in onCreate; here it toggles the drawer instead
        // of navigating up.
        if (id == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerList)) {
                drawerLayout.closeDrawer(drawerList);
            } else {
                drawerLayout.openDrawer(drawerList);
            }
            return true;
        }
        if (id == R.id.action_refresh) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
            // Only a fragment that implements RefreshableFragment reacts. With any other fragment
            // the tap is still consumed and nothing happens.
            if (fragment instanceof RefreshableFragment) {
                ((RefreshableFragment) fragment).refresh();
            }
            return true;
        }
        if (id == R.id.action_now_playing) {
            MusicFragment.newInstance(getFragmentManager(), true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
