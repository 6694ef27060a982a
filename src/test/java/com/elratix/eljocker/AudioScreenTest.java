/*
 * Runs the same UI checks on each of thirteen screens, Audio626857 through Audio626869, opening
 * each one by clicking its title on Home. Before each test, openScreenFromHome starts the server
 * on port 8765 and builds Home. It clicks the matching title, checks the started intent and builds
 * that activity with it. The helpers click, menu, tapTrack and contextItem act on the screen, then
 * call host.run() before the test asserts. player() reads the AudioService through host. The tests
 * cover playback controls, the notification, kept settings, the track info dialog, ringtone
 * setting, sharing and the saved playlist.
 */
package com.elratix.eljocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The jobs every audio screen offers, run on each screen of the app from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private StubServer server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Both ends are included, giving thirteen runs; the name "{0}" shows each screen's name in
        // reports.
        for (int number = 626857; number <= 626869; number++) {
            screens.add(new Object[] { "Audio" + number });
        }
        return screens;
    }

    private final String screenName;
    private Host host;
    private ActivityController<Activity> controller;
    private Activity screen;
    private RecyclerView list;

    public AudioScreenTest(String screenName) {
        this.screenName = screenName;
    }

    @After
    public void stopServer() {
        // The port is fixed, so each run must free it before the next run's setUp starts the
        // server again.
        server.stop();
    }

    @Before
    public void openScreenFromHome() {
        // Port 8765 is used every time, including when a test stops and restarts the server.
        server = StubServer.start(8765);
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes Home through create, start and resume; the first child of its content view
        // is the list of screen titles.
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content))
                .getChildAt(0);
        screen = open(home, titles);
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        layoutList();
    }

    /** Lays the list out in a window of about two rows. */
    private void layoutList() {
        // RecyclerView binds views only for rows inside this window, so tapTrack and the scroll
        // checks lay the list out again after every scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
    }

    private Activity open(Activity home, ListView titles) {
        // The title resource is named screenName + "_activity_title"; if it is missing,
        // getIdentifier returns 0 and getString throws.
        String title = home.getString(home.getResources().getIdentifier(
                screenName + "_activity_title", "string", home.getPackageName()));
        // The loop does not stop at the first match, so every row with this title is clicked.
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItemAtPosition(i))) {
                titles.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        // Also takes any pending for-result record from this start, so the ringtone test's later
        // read finds its own settings intent.
        shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.elratix.eljocker." + screenName, started.getComponent().getClassName());
        // The screen is built from the recorded intent, so its extras are the ones Home set.
        controller = buildScreen(started).setup();
        host.run();
        return controller.get();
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
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out,
        // which would throw here.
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
        // Track 2's length must show as "1:00" in m:ss form.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The player's notification must open this same screen class.
        PendingIntent open = shadowOf(player()).getLastForegroundNotification().contentIntent;
        assertEquals(screen.getClass().getName(),
                shadowOf(open).getSavedIntent().getComponent().getClassName());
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
        // 30000 ms is 30 seconds, shown in m:ss form as "0:30".
        player().seekTo(30000);
        host.run();
        assertEquals("0:30", text(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
    }

    @Test
    public void leavingAfterTheServiceDisconnectedStillUnbindsIt() {
        // Acts as if the service had died, then leaving the screen must still unbind each
        // connection.
        for (ServiceConnection connection : shadowOf(screen.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        controller.pause().stop();
        assertTrue(shadowOf(screen.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        // A new instance built with the same intent must show both settings as checked in its
        // options menu.
        screen.finish();
        Activity again = buildScreen(screen.getIntent()).setup().get();
        host.run();
        // PopupMenu only supplies an empty Menu to fill through the screen's own menu callbacks.
        Menu options = new PopupMenu(again, null).getMenu();
        again.onCreateOptionsMenu(options);
        again.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingTrack() {
        menu(R.id.goto_current_track);
        // With nothing playing, the menu item must only show the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapTrack(5);
        // Scrolls back to the top so the menu item itself has to bring row 5 into view.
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

    private void contextItem(int group, int track) {
        // The group id picks the job and the item id is the track index; for example, group 4 with
        // item 0 shares Track 1.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    /**
     * Waits while the progress dialog of a fetch in the background shows, then reads a field of
     * the track-info dialog that follows; "" when it is hidden or no dialog followed.
     */
    private String trackInfo(int track, int id) throws InterruptedException {
        // Kept so the loop can tell when a new dialog has appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        contextItem(6, track);
        // Waits up to 500 rounds of 10 ms while no new dialog exists or a progress dialog is still
        // showing.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == before
                || ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            host.run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A field missing from the dialog counts as hidden and gives "".
        TextView view = (TextView) dialog.findViewById(id);
        String text = view != null && view.getVisibility() == View.VISIBLE
                ? view.getText().toString() : "";
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on
        // every show. Removing it lets the next show prepare it as Android would.
        screen.removeDialog(2);
        return text;
    }

    @Test
    public void trackInfoShowsTagsAndTheStreamStatus() throws Exception {
        // Robolectric keys metadata by DataSource; this transform turns a descriptor and offset
        // into a string, so the key built below equals the one made when the screen reads the same
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // substring(5) drops "Audio", so for Audio626857 the path is
        // "Audio626857/playlist_1073979_834511_626857/track1.mp3".
        AssetFileDescriptor asset = screen.getAssets().openFd(screenName
                + "/playlist_1073979_834511_" + screenName.substring(5) + "/track1.mp3");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "Stand-in");
        assertEquals("Stand-in", trackInfo(0, R.id.artist_text));

        // Track 3 is the live stream, so its status must start with the online text and contain
        // the bitrate text for 32.
        String status = trackInfo(3, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void aFailedStreamPageIsNotFetchedAgain() throws Exception {
        // With the server down, the first fetch of the stream page fails.
        server.stop();
        trackInfo(3, R.id.shoutcast_text);
        server = StubServer.start(8765);
        // After the restart the field must be empty, so the earlier failure is not fetched again.
        assertEquals("", trackInfo(3, R.id.shoutcast_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmAreSetFromAnAssetAfterThePermissionFlows() {
        // Serves MediaStore so the screen's inserts of ringtone entries succeed.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        int uid = screen.getApplicationInfo().uid;
        // With WRITE_SETTINGS refused, confirming the dialog must send the user to the system
        // write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The permission is then allowed and the result delivered, followed by the storage grant
        // for request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Groups 2 and 3 on the same track set the notification and alarm sounds; each of the
        // three defaults must then be set.
        contextItem(2, 0);
        contextItem(3, 0);
        host.run();
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() {
        // Storage is granted, so the refusal toast can only come from track 3 being a live stream.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackText() {
        contextItem(4, 0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Track 1"));
    }

    @Test
    public void refreshExpandsTheFeedAndTheTracksSurviveARestart() {
        // Removes the saved playlist so the refresh must write it again.
        screen.getApplicationContext().deleteFile(screenName + "_playlist.json");
        menu(R.id.refresh);
        assertTrue(screen.getFileStreamPath(screenName + "_playlist.json").exists());
        screen.finish();
        // With the server down, a new instance can still list six tracks.
        server.stop();
        Activity again = buildScreen(screen.getIntent()).setup().get();
        host.run();
        assertEquals(6, ((RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
