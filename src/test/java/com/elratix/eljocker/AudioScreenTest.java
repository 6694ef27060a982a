package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

/** The jobs every audio screen offers, run on each screen of the app from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private StubServer server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { "Audio626857" },
                { "Audio626858" },
                { "Audio626860" } });
    }

    private final String screenName;
    private Host host;
    private Activity screen;
    private RecyclerView list;

    public AudioScreenTest(String screenName) {
        this.screenName = screenName;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void openScreenFromHome() {
        server = StubServer.start(8765);
        host = new Host();
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content))
                .getChildAt(0);
        screen = open(home, titles);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        layoutList();
    }

    /** Lays the list out in a window of about two rows. */
    private void layoutList() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
    }

    private Activity open(Activity home, ListView titles) {
        String title = home.getString(home.getResources().getIdentifier(
                screenName + "_activity_title", "string", home.getPackageName()));
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItemAtPosition(i))) {
                titles.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.elratix.eljocker." + screenName, started.getComponent().getClassName());
        Activity activity = buildScreen(started).setup().get();
        host.run();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> buildScreen(Intent intent) {
        try {
            return Robolectric.buildActivity((Class<Activity>) Class.forName(
                    intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void tapTrack(int index) {
        list.scrollToPosition(index);
        layoutList();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void listsTheTracksOfItsArraysWithTheFeedExpanded() {
        assertEquals(6, list.getAdapter().getItemCount());
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.row_title);
        assertEquals("Track 1", first.getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        tapTrack(1);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals("Track 2", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlsDriveTheService() {
        tapTrack(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        player().seekTo(30000);
        host.run();
        assertEquals("0:30", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        screen.finish();
        Activity again = buildScreen(screen.getIntent()).setup().get();
        host.run();
        Menu options = new PopupMenu(again, null).getMenu();
        again.onCreateOptionsMenu(options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingTrack() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapTrack(5);
        list.scrollToPosition(0);
        layoutList();
        menu(R.id.goto_current_track);
        layoutList();
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() >= 5);
    }

    @Test
    public void upReturnsHome() {
        menu(android.R.id.home);
        assertEquals(Home.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
