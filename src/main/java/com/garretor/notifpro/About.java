/*
 * An about screen. It applies the theme saved in default preferences, layers the action bar
 * background and sets a bundled font on the app name and description. It also wires the feedback
 * and rate buttons and shows the version name read from the package manager. The options menu
 * offers help plus three social links; their ACTION_VIEW intents are built in onCreate and stored
 * in fields that onOptionsItemSelected later starts, so those fields must be set before any menu
 * item is chosen.
 */
package com.garretor.notifpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class About extends Activity {
	TextView milosLink;
	TextView iconsLink;
	ImageView highResIcon;
	TextView version;
	TextView appName;
	TextView description;
	/**
	 * These three URLs become ACTION_VIEW intents in onCreate and are opened from the options
	 * menu.
	 */
	String twitterURL = "http://www.twitter.com/exampleapp";
	String facebookURL = "http://www.facebook.com/exampleapp";
	String gplusURL = "http://www.gplus.to/exampleapp";
	Intent twitter;
	Intent facebook;
	Intent gplus;
	Button sendFeedbackButton;
	Button rateAppButton;
	String app_ver;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// theme
		String theme = pref.getString("theme", "light");
		// setTheme has to run before setContentView so the layout inflates with the chosen style;
		// any stored value other than "light" or "dark" keeps the theme declared for the activity.
		if (theme.equals("light")) {
			setTheme(R.style.OrangeTheme);
		} else if (theme.equals("dark")) {
			setTheme(R.style.DarkTheme);
		}
		setContentView(R.layout.about);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		

		// An opaque color (alpha byte 0xff) under the actionbar_bottom drawable; LayerDrawable
		// paints in array order, so d1 is drawn on top of d.
		Drawable d = new ColorDrawable(0xfffa6900);
        Drawable d1 = getResources().getDrawable(R.drawable.actionbar_bottom);
          
        LayerDrawable ld = new LayerDrawable(new Drawable[] { d, d1 } );           

        getActionBar().setBackgroundDrawable(ld);
        
		
		twitter = new Intent(Intent.ACTION_VIEW);
		twitter.setData(Uri.parse(twitterURL));
		facebook = new Intent(Intent.ACTION_VIEW);
		facebook.setData(Uri.parse(facebookURL));
		gplus = new Intent(Intent.ACTION_VIEW);
		gplus.setData(Uri.parse(gplusURL));
		
		version = (TextView) findViewById(R.id.about_version);
		sendFeedbackButton = (Button) findViewById(R.id.sendFeedbackButton);
		rateAppButton = (Button) findViewById(R.id.rateAppButton);
		iconsLink = (TextView) findViewById(R.id.textViewIconsLink);
		// LinkMovementMethod makes links in this text clickable; without it they render but do
		// nothing on tap.
		iconsLink.setMovementMethod(LinkMovementMethod.getInstance());
		milosLink = (TextView) findViewById(R.id.milos_link);
		milosLink.setMovementMethod(LinkMovementMethod.getInstance());

		highResIcon = (ImageView) findViewById(R.id.imageViewAboutIcon);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		appName = (TextView) findViewById(R.id.aboutAppName);
		description = (TextView) findViewById(R.id.aboutTextDescription);

		appName.setTypeface(tf);
		description.setTypeface(tf);
		
		
		// The intent is final so the anonymous listener can capture it; wrapping it in a chooser
		// makes the user pick the sending app on each tap.
		final Intent sendFeedback = new Intent(Intent.ACTION_SEND);
		sendFeedback.setType("text/plain");
		sendFeedback.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@exampleapp.example" });
		sendFeedback.putExtra(Intent.EXTRA_SUBJECT, "Notif Feedback");
		sendFeedbackButton.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				startActivity(Intent.createChooser(sendFeedback, "Send feedback using..."));
			}
		});
		
		// create "rate app" intent
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		// The market scheme URI carries this app's own package name, so the store page opened is
		// this app's.
		final Intent rateApp = new Intent(Intent.ACTION_VIEW, uri);
		rateAppButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// startActivity throws when no installed app handles the market scheme; the catch
				// shows a Crouton alert on this activity instead of letting the exception end the
				// activity.
				try {
					startActivity(rateApp);
				} catch(Exception e) {
					Crouton.makeText(About.this, "Couldn't launch the Play Store", Style.ALERT).show();
				}
			}
		});
		
    // get app version from manifest
		try {
			// If the package lookup fails, app_ver keeps its null default and the label below
			// reads "Version null".
			app_ver = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText("Version " + app_ver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about_menu, menu);
		
		MenuItem helpMenuItem = menu.findItem(R.id.about_menu_help);
	    MenuItem twitterMenuItem = menu.findItem(R.id.about_menu_twitter);
	    MenuItem facebookMenuItem = menu.findItem(R.id.about_menu_facebook);
	    MenuItem gplusMenuItem = menu.findItem(R.id.about_menu_gplus);
	    
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
      // theme
    String theme = pref.getString("theme", "light");
      // The dark icon variants are set here whatever the theme value is.
      helpMenuItem.setIcon(R.drawable.ic_action_help_dark);
      twitterMenuItem.setIcon(R.drawable.ic_action_twitter_dark);
      facebookMenuItem.setIcon(R.drawable.ic_action_facebook_dark);
      gplusMenuItem.setIcon(R.drawable.ic_action_gplus_dark);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate; finish() returns to the calling
		// activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.about_menu_help:
			Intent toHelp = new Intent(About.this, Help.class);
            About.this.startActivity(toHelp);
			break;
		case R.id.about_menu_twitter:
			startActivity(twitter);
			break;
		case R.id.about_menu_facebook:
			startActivity(facebook);
			break;
		case R.id.about_menu_gplus:
			startActivity(gplus);
			break;
		}
		return false;
	}
}
