/*
 * Builds a ListView in code from a string array of titles and opens, by class name, the entry at
 * the same position in a parallel array of class names.
 */
package com.mivorio.dev546104.app988566;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by their titles and opens the one tapped. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must have the same length and order; a name that is not an activity
        // declared for this package makes startActivity throw.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.home_screen_classes)[position]));
    }
}
