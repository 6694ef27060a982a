/*
 * Launches the app from its launch intent as Android would, and prints the home screen's title and
 * the entries of its list. When `-Dscreen` names a screen whose title string matches an entry, it
 * clicks that entry. It then opens the activity that was started, runs the services it started
 * through `Host`, and prints the adapter's tracks. A `StubServer` stands in for the outside
 * servers during the run and is stopped in `finally`, even if a step throws.
 */
package com.elratix.eljocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/**
 * The README's start: launches the app as Android would and prints the home screen, and the track
 * list of the screen named by -Dscreen. Run only on request (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // `Integer.getInteger` reads the stub.port system property, falling back to 8765.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 8765));
        try {
            Host host = new Host();
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity home = launch(launch);
            // Expects the first child of the content view to be a `ListView` whose items are
            // strings.
            ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content))
                    .getChildAt(0);
            String screen = System.getProperty("screen", "");

            System.out.println(home.getTitle());
            for (int i = 0; i < titles.getCount(); i++) {
                String title = (String) titles.getItemAtPosition(i);
                System.out.println("  " + title);
                // The string looked up is named screen + "_activity_title". An unknown screen
                // makes `getIdentifier` return 0, and `getString` then fails.
                if (screen.length() > 0 && title.equals(home.getString(app.getResources()
                        .getIdentifier(screen + "_activity_title", "string", app.getPackageName())))) {
                    // The click starts an activity, which the shadow records rather than opening.
                    titles.performItemClick(null, i, i);
                }
            }
            // Null when no entry was clicked, and then only the home screen is printed.
            Intent opened = shadowOf(home).getNextStartedActivity();
            if (opened != null) {
                Activity activity = launch(opened);
                // Runs the services the opened screen started, and delivers their broadcasts,
                // before the adapter is read.
                host.run();
                PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) activity
                        .findViewById(R.id.recycler)).getAdapter();
                System.out.println(activity.getTitle());
                for (int i = 0; tracks != null && i < tracks.getItemCount(); i++) {
                    AudioItem item = tracks.getItem(i);
                    System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Builds the activity named by the intent's component and takes it through `setup`, which
     * creates, starts and resumes it.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }
}
