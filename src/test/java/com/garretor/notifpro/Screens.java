package com.garretor.notifpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests do on the app's screens and read back from its table and notifications. */
class Screens {

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Cursor rows(Context context) {
		return new DbHelper(context).getReadableDatabase()
				.rawQuery("SELECT * FROM comments_table ORDER BY _id", null);
	}

	static String column(Cursor c, String name) {
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	static CharSequence[] lines(Notification n) {
		return n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
	}

	/** The view of the main screen's tab at that position, shown first. */
	static View tab(MainActivity main, int position) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position);
		idle();
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	/** Answers the latest dialog: types into its text field, if any, and confirms. */
	static void confirm(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Creates a text notification on the text tab. */
	static void postText(String title, String content, int priority, boolean ongoing) {
		View tab = tab(Robolectric.setupActivity(MainActivity.class), 0);
		((EditText) tab.findViewById(R.id.autoCompleteDefaultTitle)).setText(title);
		((EditText) tab.findViewById(R.id.editTextDefaultContent)).setText(content);
		((Spinner) tab.findViewById(R.id.prioritySpinner)).setSelection(priority);
		idle();
		((CheckBox) tab.findViewById(R.id.checkBoxOngoing)).setChecked(ongoing);
		tab.findViewById(R.id.newCreateDefaultNotif).performClick();
	}

	/** Creates a list notification on the list tab. */
	static void postList(String title, String... items) {
		View tab = tab(Robolectric.setupActivity(MainActivity.class), 2);
		((EditText) tab.findViewById(R.id.newListTitle)).setText(title);
		for (String item : items) {
			((EditText) tab.findViewById(R.id.editTextItem)).setText(item);
			tab.findViewById(R.id.addListItem).performClick();
		}
		tab.findViewById(R.id.createListNotif).performClick();
	}

	/** Fills and creates the quick notification form, which then closes. */
	static QuickNotif postQuick(String title, String content, int priority, boolean ongoing) {
		QuickNotif form = Robolectric.setupActivity(QuickNotif.class);
		((EditText) form.findViewById(R.id.quickNotifTitle)).setText(title);
		((EditText) form.findViewById(R.id.quickNotifContent)).setText(content);
		((Spinner) form.findViewById(R.id.prioritySpinnerQuickNotif)).setSelection(priority);
		idle();
		((CheckBox) form.findViewById(R.id.quickNotifCheckbox)).setChecked(ongoing);
		form.findViewById(R.id.QuickNotifCreate).performClick();
		return form;
	}

	/** The NDEF_DISCOVERED intent that a beam of this payload delivers. */
	static Intent beam(String payload) {
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.garretor.notifpro")
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { new NdefMessage(
						NdefRecord.createMime("application/com.garretor.notifpro", payload.getBytes())) });
	}
}
