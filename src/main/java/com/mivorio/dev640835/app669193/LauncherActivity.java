/*
 * Lists the titles in R.array.launcher_titles and, on a tap, starts the activity named at the same
 * position in R.array.launcher_classes, so the two arrays must stay index-aligned.
 */
package com.mivorio.dev640835.app669193;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its screens by title and opens the tapped one.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getTextArray(R.array.launcher_titles)));
        // The activity itself handles the taps, through onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String className = getResources().getStringArray(R.array.launcher_classes)[position];
        // The entry naming Market133488 is run through its own runIntent instead of being started
        // as an activity.
        if (className.equals(Market133488.class.getName()))
            new Market133488().runIntent(this);
        else
            startActivity(new Intent().setClassName(this, className));
    }
}
