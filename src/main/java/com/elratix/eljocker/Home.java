/*
 * Lists every activity the app's manifest declares except this one and starts whichever row the
 * user taps. onCreate fills two lists in step, so a row's position picks its class name from
 * screens.
 */
package com.elratix.eljocker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The launcher: lists the audio screens the manifest declares, and opens the one tapped. */
public class Home extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names of the listed activities, in the same order as the titles shown, so a row
     * position indexes both.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();

        try {
            for (ActivityInfo activity : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Skips this launcher activity so it does not list itself.
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    titles.add(getString(activity.labelRes));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is being looked up, so this failure is not expected and is
            // raised as a crash.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An explicit intent by class name, resolved inside this app's package.
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
