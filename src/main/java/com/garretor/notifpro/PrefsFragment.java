/*
 * Shows the app's preference screen from R.xml.preferences and manages a fixed quick notification
 * with id 999. A click on pref_quick_notif reads that key's stored value and either posts the
 * notification through createQuickNotif or cancels it. On each resume, refresh updates the summary
 * of the snooze length preference.
 */
package com.garretor.notifpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public class PrefsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener {
    Preference quickNotif;
    NotificationManager manager; SharedPreferences mySharedPreferences;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get notification manager
        manager = (NotificationManager) getActivity().getSystemService(
                Context.NOTIFICATION_SERVICE);
        mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity()); 

        addPreferencesFromResource(R.xml.preferences);

        quickNotif = findPreference("pref_quick_notif");

        quickNotif
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    	// Decides by the value stored under the same key rather than by the
                    	// clicked Preference object.
                    	boolean isChecked = mySharedPreferences.getBoolean("pref_quick_notif", false);
                    	
                    	if (isChecked == true) { // If we should start quick notif
                    			createQuickNotif();
                    		} else {
                    			// Uses the same id, 999, that createQuickNotif posts with.
                    			manager.cancel(999); // Cancel the notification
                    		}
                    	
                        // Returning false lets the preference's default click handling continue.
                        return false;
                    }
                });
    }

    public void createQuickNotif() {
        // The clear action sends a broadcast to Util.
        Intent clearBroadcast = new Intent(getActivity(), Util.class);

        Log.i("Notif", "Create QuickNotif called");
        Bitmap large = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_fox);

        // Request codes 1, 2 and 7 keep the three PendingIntents distinct from each other.
        PendingIntent openApp = PendingIntent.getActivity(getActivity(), 1,
                new Intent(getActivity(), MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent quickNotif = PendingIntent.getActivity(getActivity(), 2,
                new Intent(getActivity(), QuickNotif.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent clear = PendingIntent.getBroadcast(getActivity(), 7,
                clearBroadcast, 0);

        Notification notification = new Notification.Builder(getActivity())
                .setContentTitle(
                        getResources().getString(R.string.quick_notif_title))
                .setContentText(
                        getResources().getString(R.string.quick_notif_content))
                .setLargeIcon(large).setSmallIcon(R.drawable.ic_fox)
                .setTicker(
                        getResources().getString(
                                R.string.quick_notif_ticker))
                .setPriority(Notification.PRIORITY_MIN)
                .addAction(R.drawable.ic_fox, getResources().getString(R.string.quick_notif_open_app),
                        openApp)
                .addAction(R.drawable.ic_action_flags_dark, getResources().getString(R.string.quick_notif_action_clear),
                        clear).setContentIntent(quickNotif).build();
        // Marks the notification as ongoing, so it stays until it is cancelled with id 999.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        manager.notify(999, notification);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false would reject any change that this listener is attached to.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the snooze summary current after the preference is
        // edited.
        refresh();
    }

    @SuppressWarnings("deprecation")
    private void refresh() {
        // The cast requires this key to be declared as a SnoozeLengthDialog in the preferences
        // XML.
        SnoozeLengthDialog snoozePref = (SnoozeLengthDialog) findPreference("reminder_snooze_duration");
        snoozePref.setSummary();
    }
}
