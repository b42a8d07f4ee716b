/*
 * Builds and posts a big-picture notification from a form. onCreateView reads the "theme"
 * preference and inflates the layout twice, once with the fragment's inflater and once with a
 * DarkTheme-wrapped one. It binds the widgets from the copy that matches the theme and returns
 * that copy. The picture comes from a camera thumbnail or from a gallery pick that
 * onActivityResult decodes and scales. getBigPictureStyle reads it back from the ImageView's
 * drawing cache when create is pressed. The static fields iconID, item and chooseIcon link the
 * instance to the icon dialog and the priority spinner, so onCreate must set mContext and
 * onCreateView must bind the widgets before any of them is used.
 */
package com.garretor.notifpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Suppresses lint's API-level warnings for calls such as Notification.Builder and BigPictureStyle
 * made throughout the class.
 */
@SuppressLint("NewApi")
public class BigPictureFragment extends BaseFragment {

	public final static String EXTRA_IMAGE_PATH = "extraImagePath";

	private EditText editTextBigPictureDefaultContent, 
	autoCompleteBigPictureDefaultTitle;

	private CheckBox isOngoing;

	/**
	 * The host activity, cast to MainActivity in onCreate; it serves as the Context and receives
	 * sendNotification and finish.
	 */
	private MainActivity mContext;

	ImageView imageView, icon;

	/**
	 * Absolute path set by createImageFile; handleBigCameraPhoto acts only while it is non-null
	 * and clears it afterwards.
	 */
	String mCurrentPhotoPath;

	String theme;

	Button create;

	private final static String PICTURES_DIR = "Pictures/";

	private ImageButton buttonTakePhoto;
	private ImageButton buttonChoosePhoto;

	private final static String CAPTURE_TITLE = "Notif.jpg";

	private final static String JPEG_FILE_PREFIX = "IMG_";
	private final static String JPEG_FILE_SUFFIX = ".jpg";

	/**
	 * Request code that onActivityResult switches on to tell a camera capture from a gallery pick.
	 */
	private final static int TAKE_PHOTO = 7;
	private File mImage;

	private static final int SELECT_PICTURE = 69;
	private String selectedImagePath;
	private Uri selectedImageUri;

	Spinner prioritySpinner;
	/**
	 * Text of the selected priority row, written by the spinner listener and mapped to a priority
	 * in getBigPictureStyle.
	 */
	static String item;

	private static final int PICTURE_QUALITY = 90;

	/**
	 * Static so the static dialogFinish can reach it; it holds the button bound by the latest
	 * onCreateView.
	 */
	private static ImageButton chooseIcon;
	/**
	 * Icon resource chosen in the dialog; while it is null, getBigPictureStyle falls back to
	 * default drawables.
	 */
	static Integer iconID;

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {

		// Two copies of the layout are inflated, one plain and one DarkTheme-styled; only the copy
		// matching the theme preference is bound and returned.
		View v = inflater.inflate(R.layout.fragment_picture, 
				container, false);

		final SharedPreferences mySharedPreferences = PreferenceManager.
				getDefaultSharedPreferences(mContext);

		// Defaults to "light" when the preference was never stored.
		theme = mySharedPreferences.getString("theme", 
				"light");

		// Wrapping the activity in DarkTheme makes views inflated through this inflater take the
		// dark style attributes.
		LayoutInflater newInflater = 
				(LayoutInflater) new ContextThemeWrapper(getActivity(), 
						R.style.DarkTheme).getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		View inflatedView = newInflater.inflate(R.layout.fragment_picture, container, false);

		OnClickListener listener = 
				new OnClickListener() {

			@Override
			public void onClick(View v) {
				Notification notif = null;

				Notification.Builder builder = new Notification.Builder(mContext);

				// Only the create button gets this listener, so this case always builds the
				// big-picture notification.
				switch (v.getId()) {
				case R.id.newCreateBigPicNotif:
					notif = getBigPictureStyle(builder);
					break;
				}

				// Assigning the flag, not OR-ing it, leaves FLAG_ONGOING_EVENT as the only flag,
				// so the user cannot clear the notification.
				if (isOngoing.isChecked()) {
					notif.flags = Notification.FLAG_ONGOING_EVENT; // Keep the 
					//notification from being cleared
				}

				mContext.sendNotification(notif);

				boolean closeOrNot = mySharedPreferences.
						getBoolean("close_app_pref", false);

				// When the preference is set, the activity finishes right after posting; the reset
				// steps below still run on its views.
				if (closeOrNot == true) {
					mContext.finish();
				}

				InputMethodManager imm =  (InputMethodManager) mContext.
						getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow
				(editTextBigPictureDefaultContent.getWindowToken(),0); 

				// Clearing both fields fires the watcher, which disables create and restores the
				// empty-state icon; iconID and the button image return to their defaults for the
				// next notification.
				autoCompleteBigPictureDefaultTitle.setText("");
				editTextBigPictureDefaultContent.setText("");
				iconID = R.drawable.ic_action_picture;
				chooseIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_action_tiles_small));
			}

		};

		//<!------APPLY THEME-----!>
		if (theme.equals("light")) {
			isOngoing = (CheckBox) v.
					findViewById(R.id.checkBoxOngoing3);
			
			editTextBigPictureDefaultContent = (EditText) v.
					findViewById(R.id.editTextBigPictureDefaultContent);
			
			autoCompleteBigPictureDefaultTitle = (EditText) v.
					findViewById(R.id.autoCompleteBigPictureDefaultTitle);
			
			buttonTakePhoto = (ImageButton) v.
					findViewById(R.id.picture_from_camera);
			
			buttonChoosePhoto = (ImageButton) v.
					findViewById(R.id.picture_from_source);
			
			buttonChoosePhoto.
			setImageResource(R.drawable.ic_action_picture_light);
			
			buttonTakePhoto.
			setImageResource(R.drawable.ic_action_camera_light);
			
			chooseIcon = (ImageButton) v.
					findViewById(R.id.imageButtonChooseIconBigPicture);
			
			create = (Button) v.
					findViewById(R.id.newCreateBigPicNotif);

			imageView = (ImageView) v.
					findViewById(R.id.imageViewBigPicture);
			
			prioritySpinner = (Spinner) v.
					findViewById(R.id.prioritySpinnerBigPic);
			
			icon = (ImageView) v.
					findViewById(R.id.imageViewPictureIcon);
			
			// The dark glyph marks an empty form on the light theme; the watcher swaps it for the
			// color glyph once text is typed.
			icon.setImageResource(R.drawable.dark);
		} else if (theme.equals("dark")) {
			isOngoing = (CheckBox) inflatedView.
					findViewById(R.id.checkBoxOngoing3);
			
			editTextBigPictureDefaultContent = (EditText) inflatedView
					.findViewById(R.id.editTextBigPictureDefaultContent);
			
			autoCompleteBigPictureDefaultTitle = (EditText) inflatedView.
					findViewById(R.id.autoCompleteBigPictureDefaultTitle);

			buttonTakePhoto = (ImageButton) inflatedView.
					findViewById(R.id.picture_from_camera);
			
			buttonChoosePhoto = (ImageButton) inflatedView.
					findViewById(R.id.picture_from_source);
			
			create = (Button) inflatedView.
					findViewById(R.id.newCreateBigPicNotif);
			
			chooseIcon = (ImageButton) inflatedView.
					findViewById(R.id.imageButtonChooseIconBigPicture);

			imageView = (ImageView) inflatedView.
					findViewById(R.id.imageViewBigPicture);
			
			prioritySpinner = (Spinner) inflatedView.
					findViewById(R.id.prioritySpinnerBigPic);
			
			icon = (ImageView) inflatedView.
					findViewById(R.id.imageViewPictureIcon);
			
			icon.setImageResource(R.drawable.light);
		}
		//<!------APPLY THEME-----!>
		
		autoCompleteBigPictureDefaultTitle.addTextChangedListener(watcher);
		// One watcher serves both fields and reacts to whichever field changed last.
		editTextBigPictureDefaultContent.addTextChangedListener(watcher);

		// LightingColorFilter multiplies each channel by the holo_light_icon color and adds 0; the
		// tint is applied on the light theme only.
		final ColorFilter colorFilter = new LightingColorFilter(getResources().
				getColor(R.color.holo_light_icon), 0);

		if (theme.equals("light")) {

			chooseIcon.setColorFilter(colorFilter);

		}

		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.
				createFromResource(mContext,
						R.array.priorities, android.R.layout.simple_spinner_item);

		spinnerAdapter.setDropDownViewResource(android.R.layout.
				simple_spinner_dropdown_item);

		prioritySpinner.setAdapter(spinnerAdapter);

		prioritySpinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Stores the row's text in the static item, which is read when a notification is
				// built.
				item = parent.getItemAtPosition(pos).toString();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		boolean alwaysChecked = mySharedPreferences. //SETTINGS: SHOULD ONGOING CB BE ALWAYS CHECKED?
				getBoolean("pref_always_checked", false);

		if (alwaysChecked == true) {
			isOngoing.setChecked(true);
		}

		final View parent = (View) buttonChoosePhoto.getParent();
		final View xParent = (View) buttonTakePhoto.getParent();
		parent.post(new Runnable() {
			// Post in the parent's message queue to make sure the
			// parent lays out its children first
			@Override
			public void run() {
				// Hit rects are in each button's parent coordinates, which is what a TouchDelegate
				// set on that parent expects.
				Rect first = new Rect();
				Rect second = new Rect();
				buttonChoosePhoto.getHitRect(first);
				buttonTakePhoto.getHitRect(second);
				// Give the view a little more room to be touched
				first.right += 480;
				// Only the right edge grows, by 480 pixels rather than dp, so each touch area
				// reaches rightward along its row.
				second.right += 480;

				// Set the delegate using the view that should actually
				// be touched (and NOT the parent)
				parent.setTouchDelegate(new TouchDelegate(first, 
						buttonChoosePhoto));
				xParent.setTouchDelegate(new TouchDelegate(second, 
						buttonTakePhoto));
			}
		});

		buttonTakePhoto.setOnClickListener(
				new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without EXTRA_OUTPUT, the camera returns only a small thumbnail Bitmap in the
				// result's "data" extra.
				Intent camera = new Intent(android.provider.
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(camera, TAKE_PHOTO);
			}

		});

		buttonChoosePhoto.setOnClickListener(
				new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_PICK on the external images URI returns a content URI for the chosen
				// image, which getPath turns into a file path.
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.
						EXTERNAL_CONTENT_URI);

				startActivityForResult(intent, SELECT_PICTURE);
			}

		});

		create.setOnClickListener(listener); 

		chooseIcon.setOnClickListener(
				new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The 2 is passed through to IconDialogFragment.newInstance as the dialog kind.
				showDialog(2); //2 AS  ARGUEMENT
			}

		});

		if (!theme.equals("light")) {
			chooseIcon.setImageResource(R.drawable.ic_action_tiles_small);
			return inflatedView;
		} else {
			return v;
		}
		//<!------APPLY THEME-----!>
	}

	void showDialog(int dialog) {	
		// mStackLevel is local and starts at 0, so newInstance always receives 1.
		int mStackLevel = 0;
		mStackLevel++;

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Adding to the back stack lets Back dismiss the new dialog and restore any removed one.
		ft.addToBackStack(null);

		// Create and show the dialog.
		IconDialogFragment newFragment = IconDialogFragment.
				newInstance( mStackLevel, dialog); 
		newFragment.show(ft, "dialog");
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView in the fragment lifecycle, so mContext is ready when the view
		// reads preferences and builds adapters.
		mContext = (MainActivity) getActivity();
	}

	/**
	 * Static callback for the icon dialog; it relies on onCreateView having already bound
	 * chooseIcon.
	 */
	static void dialogFinish(int ID){

		iconID = ID;
		chooseIcon. //SET RESOURCE IS APPROPRIATE
		setImageResource(iconID);

	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
			// Any text in the edited field enables create; an empty field disables it and shows
			// the theme's empty-state icon.
			if(s.length() > 0) { //IF THERE IS TEXT
				icon.setImageResource(R.drawable.color);
				create.setEnabled(true);
			} else { 
				//CHANGE THE ICON COLOR DEPENDING ON THE THEME THAT 
				//IS USED
				if (theme.equals("light")) {
					icon.setImageResource(R.drawable.dark);
				} else if (theme.equals("dark")) {
					icon.setImageResource(R.drawable.light);
				}

				create.setEnabled(false);
			}
		}


	};

	private Notification getBigPictureStyle(Notification.Builder builder) {
		// The drawing cache holds what the ImageView last drew; that Bitmap becomes both the large
		// icon and the big picture.
		imageView.buildDrawingCache();

		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		Bitmap source = imageView.getDrawingCache();

		Bitmap smallIcon = null;

		// smallIcon decodes the chosen icon, or ic_action_picture when none was chosen, and is
		// shown as the large icon in the expanded view.
		if (iconID != null) {
			smallIcon = BitmapFactory.decodeResource(getResources(), iconID);
		} else if (iconID == null) {
			smallIcon = BitmapFactory.decodeResource(getResources(), 
					R.drawable.ic_action_picture);
		}


		builder.setContentTitle(autoCompleteBigPictureDefaultTitle.getText().toString()).
		setContentText(editTextBigPictureDefaultContent.getText().toString());

		if (iconID != null) {
			builder.setSmallIcon(iconID);
		} else if (iconID == null) {
			builder.setSmallIcon(R.drawable.ic_action_picture);
		}

		builder.setLargeIcon(source);

		//TICKER CAN NOT BE NULL
		if (autoCompleteBigPictureDefaultTitle.getText().toString().length() > 0) {
			builder.setTicker(getResources().getString(R.string.ticker_text) + 
					autoCompleteBigPictureDefaultTitle.getText().toString());
		} else if (editTextBigPictureDefaultContent.getText().toString().length() > 0) {
			builder.setTicker(getResources().getString(R.string.ticker_text) + 
					editTextBigPictureDefaultContent.getText().toString());
		} else {
			builder.setTicker(
					getResources().getString(R.string.ticker_text_default));
		}


		SharedPreferences settings = mContext.
				getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);  //SHARED PREF KEEPS TRACK OF NOTIF IDs

		Bundle bigPicBundle = new Bundle();

		// item must already have been set by the spinner; unmatched text keeps default priority
		// but adds no "priority" key to the bundle.
		if (item.equals("Normal")) {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			bigPicBundle.putString("priority", "default");
		} else if (item.equals("Maximum")) { 
			builder.setPriority(Notification.PRIORITY_MAX);
			bigPicBundle.putString("priority", "max");
		} else if (item.equals("Minimum (hides icon)")) { 
			builder.setPriority(Notification.PRIORITY_MIN);
			bigPicBundle.putString("priority", "min");
		} else {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
		}

		// notifID, which defaults to 1 when never stored, is both the "id" extra and the
		// PendingIntent request code below.
		bigPicBundle.putInt("id", settings.getInt("notifID", 1));

		bigPicBundle.putString("title", autoCompleteBigPictureDefaultTitle.getText().
				toString());

		bigPicBundle.putString("content", editTextBigPictureDefaultContent.
				getText().toString());

		if (iconID == null) {
			// The bundle falls back to ic_action_bookmark, while the notification itself falls
			// back to ic_action_picture.
			bigPicBundle.putInt("icon", R.drawable.ic_action_bookmark);
		} else {
			bigPicBundle.putInt("icon", iconID);
		}

		// Tapping the notification opens EditBigPictureNotification with the bundle's values as
		// extras.
		Intent notificationIntent = new Intent(mContext, 
				EditBigPictureNotification.class);
		notificationIntent.putExtras(bigPicBundle);

		// With FLAG_UPDATE_CURRENT and notifID as request code, a later notification with the same
		// id replaces the extras of the existing PendingIntent instead of creating a second one.
		PendingIntent contentIntent = PendingIntent.
				getActivity(mContext, settings.
						getInt("notifID", 1), 
						notificationIntent, 
						PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		// BigPictureStyle wraps the builder, and its big title and summary repeat the title and
		// content for the expanded view.
		Notification notif = new Notification.BigPictureStyle(builder)
		.bigPicture(source).bigLargeIcon(smallIcon)
		.setBigContentTitle(autoCompleteBigPictureDefaultTitle.
				getText().toString())
				.setSummaryText(editTextBigPictureDefaultContent.
						getText().toString())
						.build();

		return notif;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("Notif", "onActivityResult");
		// A cancelled pick or capture leaves the image unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_PHOTO:
				Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
				imageView.setImageBitmap(thumbnail);
				break;
			case SELECT_PICTURE:
				selectedImageUri = data.getData();
				selectedImagePath = getPath(selectedImageUri);
				System.out.println("Image path: " + selectedImagePath);
				// A large photo is decoded subsampled, no smaller than the 500dp it is scaled to.
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(selectedImagePath, bounds);
				// BitmapFactory rounds inSampleSize down to a power of 2 and treats values below 1
				// as 1. At density 2 the target is 1000 px, so a 4000x3000 photo gets 4 and
				// decodes at 1000x750. A 600x400 photo gets 0 and decodes at full size.
				bounds.inSampleSize = Math.max(bounds.outWidth, bounds.outHeight) / dpToPx(500);
				bounds.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.
				decodeFile(selectedImagePath, bounds); //DECODE BITMAP
				// A row with no file, or a file that is no image, keeps the picture shown.
				if (bitmap == null) break;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int newWidth = dpToPx(500);
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newWidth) / height;
				// Taking the smaller ratio fits the longer side to newWidth. A 2000x3000 photo
				// samples by 2 to 1000x1500, giving ratios 1.0 and 0.667; both become 0.667, and
				// the result is 667x1000.
				if (scaleWidth <= scaleHeight) { //SCALE ACCORDING TO WHATEVER 
					//FITS THE IMAGE
					scaleHeight = scaleWidth;
				} else {
					scaleWidth = scaleHeight;
				}		
				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth, scaleHeight);

				// "RECREATE" THE NEW BITMAP
				Bitmap resizedBitmap = Bitmap.createBitmap(
						bitmap, 0, 0, width, height, matrix, true);
				resizedBitmap.getWidth();
				resizedBitmap.getHeight();
				// Passing the activity's Resources sets the drawable's density to the display's.
				BitmapDrawable b = new BitmapDrawable(
						mContext.getResources(), resizedBitmap);
				imageView.setImageDrawable(b);
				break;
			}
		}
	}

	/**
	 * Runs setPic and then galleryAddPic, both of which read mCurrentPhotoPath, and then clears
	 * the path so a second call does nothing.
	 */
	private void handleBigCameraPhoto() {
		if (mCurrentPhotoPath != null) {
			setPic();
			galleryAddPic();
			mCurrentPhotoPath = null;
		}

	}

	/* Photo album for this application */
	private String getAlbumName() {
		return "notif";
	}


	/**
	 * Returns the Notif folder under the public Pictures directory. It returns null when external
	 * storage is not mounted or the folder cannot be made.
	 */
	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.
				equals(Environment.getExternalStorageState())) {

			storageDir = new File(Environment.
					getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES
							), "Notif");


			if (storageDir != null) {
				// mkdirs also returns false when the folder already exists, so failure is only a
				// false result with no folder present.
				if (! storageDir.mkdirs()) {
					if (! storageDir.exists()){
						Log.d("Notif", "Failed to create directory");
						return null;
					}
				}
			}

		} else {
			Log.v("Notif", "External storage is not mounted READ/WRITE");
		}
		return storageDir;
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = 
				new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = getAlbumDir();
		// Names come out as IMG_, the timestamp, an underscore, a random part from createTempFile,
		// then .jpg; a null album directory makes createTempFile use the system temporary
		// directory.
		File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, albumF);
		mCurrentPhotoPath = imageF.getAbsolutePath();
		return imageF;
	}

	public File setUpPhotoFile() throws IOException {

		File f = createImageFile();
		// createImageFile has already set mCurrentPhotoPath to this same path.
		mCurrentPhotoPath = f.getAbsolutePath();

		return f;
	}

	private void galleryAddPic() {
		// The media scanner broadcast asks the system to index the file so it appears in
		// galleries.
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(mCurrentPhotoPath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		mContext.sendBroadcast(mediaScanIntent);
	}

	private void setPic() {

		/* There isn't enough memory to open up more than a few camera photos 
		 * so pre-scale the target bitmap into which the file is decoded */

		/* Get the size of the ImageView */
		int targetW = imageView.getWidth();
		int targetH = imageView.getHeight();

		/* Get the size of the image */
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		/* Figure out which way needs to be reduced less */
		int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

		/* Set bitmap options to scale the image decode target */
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		// inPurgeable lets the system reclaim the decoded pixels under memory pressure and decode
		// them again when needed.
		bmOptions.inPurgeable = true;

		/* Decode the JPEG file into a Bitmap */
		Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

		/* Set take photo ImageView as bitmap */
		imageView.setImageBitmap(bitmap);

	}

	/**
	 * Converts dp to pixels using the display density, rounded; 500 dp at density 1.5 gives 750
	 * px.
	 */
	private int dpToPx(int dp) {
		float density = mContext.getResources().
				getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Shows the same save-error text as a Crouton alert on the activity;
	 * showSavingPictureErrorToast shows it as a short Toast.
	 */
	private void showCrouton() {
		Crouton.makeText(mContext, "Error saving picture", 
				Style.ALERT).show(); 
	}

	private void showSavingPictureErrorToast() {
		Toast.makeText(mContext, "Error saving picture", 
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the DATA column, the image's file path, from the first row the content resolver
	 * returns for the URI; the cursor is closed before the path is returned.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = mContext.getContentResolver().
				query(uri, projection, null, null, null);
		int column_index = cursor.
				getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

}
