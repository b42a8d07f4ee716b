/*
 * Shows a help screen about notifications and icons. It reads the "theme" preference, picks the
 * matching style, and on the light theme swaps the four help images for light variants. It then
 * gives the action bar a solid color layered under a bottom drawable and applies a Roboto Light
 * font from assets to the four text views. The Up button closes the screen.
 */
package com.garretor.notifpro;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpNotifsIcons extends Activity {

	TextView helpDefault, helpBigPicture, helpList, iconKey;
	ImageView gear, flags, iconPick, cube;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A missing "theme" counts as "light"; any other stored value gets the dark style.
		String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "light");
		// setTheme must run before setContentView, or the layout inflates with the wrong theme.
		if (theme.equals("light")) {
			setTheme(R.style.OrangeTheme);
		} else {
			setTheme(R.style.DarkTheme);
		}
		
		setContentView(R.layout.help_notifs_icons);
		
		helpDefault = (TextView) findViewById(R.id.helpDefault);
		helpBigPicture = (TextView) findViewById(R.id.helpBigPicture);
		helpList = (TextView) findViewById(R.id.helpList);
		iconKey = (TextView) findViewById(R.id.iconKey);
		
		gear = (ImageView) findViewById(R.id.help_icon_gear);
		flags = (ImageView) findViewById(R.id.help_icon_flags);
		iconPick = (ImageView) findViewById(R.id.help_icon_tile_large);
		cube = (ImageView) findViewById(R.id.help_icon_cube);
		
		// Only the light theme replaces the images; the dark theme keeps the layout's own images.
		if (theme.equals("light")) {
			gear.setImageResource(R.drawable.ic_action_gear_light);
			flags.setImageResource(R.drawable.ic_action_flags_light);
			iconPick.setImageResource(R.drawable.ic_action_tiles_small_light);
			cube.setImageResource(R.drawable.dark);
		}
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.help_title_notifsicons);
		
		Drawable colorDrawable = new ColorDrawable(0xFFFA6900);
		Drawable bottomDrawable = getResources().getDrawable(R.drawable.actionbar_bottom);
		// Layers draw in array order, so the bottom drawable paints over the color.
		LayerDrawable ld = new LayerDrawable(new Drawable[] { colorDrawable, bottomDrawable });
		getActionBar().setBackgroundDrawable(ld);
		
		// set the custom font for the textview
		Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
		helpDefault.setTypeface(tf);
		helpBigPicture.setTypeface(tf);
		helpList.setTypeface(tf);
		iconKey.setTypeface(tf);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		
	    // Up ends the activity; every item, home included, returns false.
	    case android.R.id.home:
	    	finish();
	    }
		return false;
	}
	
}
