/*
 * A one-row list screen: tapping its single row opens HelpNotifsIcons, and the action bar's up
 * arrow closes the screen.
 */
package com.garretor.notifpro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the help topics that have a screen; each tap opens that screen.
 */
public class Help extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.help_title_notifsicons) }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Any position opens the same screen, which holds only while the adapter has one row.
		startActivity(new Intent(this, HelpNotifsIcons.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Finishing returns to the screen that started this one, without starting a parent
			// activity.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
