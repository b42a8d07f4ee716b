/*
 * Tests the picture tab, pager page 1, and the big-picture editor. A small ContentProvider acts as
 * the gallery, handing back a file path from a static field, and answer replays the result of the
 * gallery or camera activity into the main activity. Tests then check the picture shown, the
 * posted big-picture notification, and the editor that its content intent opens for saving,
 * deleting or cancelling. setUp resets the tab's static icon because statics outlive each
 * activity.
 */
package com.garretor.notifpro;

import static com.garretor.notifpro.Screens.idle;
import static com.garretor.notifpro.Screens.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The picture tab and the big-picture editor. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	private MainActivity main;
	private BigPictureFragment tab;
	private NotificationManager manager;

	/** Stands in for the gallery in these tests: one image row whose DATA column names a file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; the test sets the path before
		 * registering it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		BigPictureFragment.iconID = null;
		main = Robolectric.setupActivity(MainActivity.class);
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
		// The idle lets the pager add the page-1 fragment before the tag lookup.
		idle();
		tab = (BigPictureFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private <T> T view(int id) {
		return (T) tab.getView().findViewById(id);
	}

	private ImageView picture() {
		return view(R.id.imageViewBigPicture);
	}

	/** Taps the button and answers the activity it starts, as the gallery or camera would. */
	private void answer(int button, String action, int resultCode, Intent data) {
		((ImageView) view(button)).performClick();
		// The click must have started an activity for a result with the expected action;
		// receiveResult then feeds the result back to the main activity's onActivityResult.
		ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(action, sent.intent.getAction());
		shadowOf(main).receiveResult(sent.intent, resultCode, data);
	}

	private Notification create(String title, String content) {
		((EditText) view(R.id.autoCompleteBigPictureDefaultTitle)).setText(title);
		((EditText) view(R.id.editTextBigPictureDefaultContent)).setText(content);
		((Button) view(R.id.newCreateBigPicNotif)).performClick();
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void aGalleryPictureIsScaledShownAndPostedAsABigPictureNotification() throws Exception {
		File file = new File(main.getCacheDir(), "beach.png");
		// An 800 x 400 PNG is written to the cache directory. Registering the provider under
		// "gallery.test" makes the picked content URI resolve to it.
		Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(file));
		Gallery.path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");

		answer(R.id.picture_from_source, Intent.ACTION_PICK, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://gallery.test/images/1")));
		Bitmap shown = ((BitmapDrawable) picture().getDrawable()).getBitmap();
		// The 800 x 400 picture is shown scaled to 500 x 250, keeping its 2:1 shape.
		assertEquals(500, shown.getWidth());
		assertEquals(250, shown.getHeight());

		// Create stays off until a title and content are entered.
		assertFalse(((Button) view(R.id.newCreateBigPicNotif)).isEnabled());
		BigPictureFragment.dialogFinish(R.drawable.ic_action_sun);
		Notification n = create("Beach", "Sunny day");

		assertEquals("Beach", title(n));
		// On a big-picture notification the content text is carried as its summary text.
		assertEquals("Sunny day", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals(R.drawable.ic_action_sun, n.getSmallIcon().getResId());
		assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("", ((EditText) view(R.id.autoCompleteBigPictureDefaultTitle)).getText().toString());
		// After a post, the tab's static icon is set to the picture icon rather than cleared to
		// null.
		assertEquals(Integer.valueOf(R.drawable.ic_action_picture), BigPictureFragment.iconID);
	}

	@Test
	public void aCameraPhotoIsShownAsReturnedAndACancelledPickKeepsIt() {
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		answer(R.id.picture_from_camera, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		// A camera photo is shown as the same bitmap object from the "data" extra, unscaled.
		assertSame(photo, ((BitmapDrawable) picture().getDrawable()).getBitmap());

		// A cancelled pick with no data leaves the earlier photo in place.
		answer(R.id.picture_from_source, Intent.ACTION_PICK, Activity.RESULT_CANCELED, null);
		assertSame(photo, ((BitmapDrawable) picture().getDrawable()).getBitmap());
	}

	@Test
	public void withNoIconPickedThePictureIconIsUsedAndTheEditorGetsTheBookmark() {
		((android.widget.CheckBox) view(R.id.checkBoxOngoing3)).setChecked(true);
		Notification n = create("Plain", "No icon");
		// With no icon picked, the notification uses the picture icon, but the edit intent carries
		// the bookmark icon.
		assertEquals(R.drawable.ic_action_picture, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		Intent edit = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(R.drawable.ic_action_bookmark, edit.getIntExtra("icon", 0));
	}

	@Test
	public void theEditorShowsTheNotificationSavesItUnderTheSameIdAndDeletesIt() {
		Notification posted = create("Party", "At eight");
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(EditBigPictureNotification.class.getName(), tap.getComponent().getClassName());
		EditBigPictureNotification editor = Robolectric.buildActivity(EditBigPictureNotification.class, tap)
				.setup().get();

		EditText title = (EditText) editor.findViewById(R.id.editBigTextNotifTitle);
		EditText content = (EditText) editor.findViewById(R.id.editBigTextNotifContent);
		assertEquals("Party", title.getText().toString());
		assertEquals("At eight", content.getText().toString());
		title.setText("Party moved");
		content.setText("At nine");
		((EditText) editor.findViewById(R.id.editBigTextNotifExpandedTitle)).setText("Moved!");
		// Saving reposts under the same id 1: the edited content becomes the big text and the
		// expanded title becomes the big title.
		editor.findViewById(R.id.editDefaultSave).performClick();

		Notification saved = shadowOf(manager).getNotification(1);
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Party moved", title(saved));
		assertEquals("At nine", saved.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("Moved!", saved.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertTrue(editor.isFinishing());

		EditBigPictureNotification again = Robolectric.buildActivity(EditBigPictureNotification.class, tap)
				.setup().get();
		again.findViewById(R.id.editDefaultDelete).performClick();
		// Delete first shows a warning and cancels nothing until the positive button is clicked
		// and the looper runs.
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.warning_dialog_single_notif), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, shadowOf(manager).size());
		assertTrue(again.isFinishing());

		EditBigPictureNotification third = Robolectric.buildActivity(EditBigPictureNotification.class, tap)
				.setup().get();
		// Cancel finishes the editor.
		third.findViewById(R.id.editDefaultCancel).performClick();
		assertTrue(third.isFinishing());
	}
}
