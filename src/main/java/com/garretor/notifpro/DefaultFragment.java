/*
 * Builds a notification from the title, content, icon, priority and ongoing choice entered on one
 * screen. It either posts the notification at once through the hosting activity or schedules it
 * for a picked date and time with AlarmManager. In both cases it writes a row describing the
 * notification to comments_table. getDefaultNotification first works out the _id that row should
 * receive, and the edit, delete and alarm intents carry that same id. The time picker, date
 * picker, icon dialog and priority spinner fill shared fields before the create button reads them,
 * and the database opened when the view is built is closed when the view is destroyed.
 */
package com.garretor.notifpro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.timepicker.TimePickerBuilder;
import com.doomonafireball.betterpickers.timepicker.TimePickerDialogFragment;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The time picker built in onCreateView targets this fragment, so the chosen time comes back
 * through onDialogTimeSet.
 */
public class DefaultFragment extends BaseFragment implements TimePickerDialogFragment.TimePickerDialogHandler {

    /**
     * Static so the static dialogFinish can reach it without an instance; it points at the button
     * of whichever view was bound most recently.
     */
    static ImageButton chooseIcon;
    Button create;
    /**
     * Stays null until the icon dialog calls dialogFinish; while null, every use falls back to the
     * bookmark drawable.
     */
    static Integer iconID;
    TextView datePickerText, timePickerText;
    /**
     * Filled with the current moment in onCreateView, then overwritten by the pickers; the month
     * is zero based as in Calendar, so March is 2.
     */
    static int pickedDay, pickedHour, pickedMinute, pickedMonth, pickedYear;
    private Animation animFadeIn, animFadeOut;
    Switch reminderSwitch;
    LinearLayout reminderLayout;
    /**
     * Mirrors the reminder switch; the create listener reads it to choose between scheduling and
     * posting now.
     */
    public boolean isReminder;
    Spinner prioritySpinner;
    ImageView icon;
    private EditText editTextDefaultContent, defaultTitleAutoCompleteTextView;
    public static Notification.Builder builder;
    private CheckBox isOngoing;
    static final int RQS_1 = 1;
    boolean ongoing;
    SharedPreferences mySharedPreferences;
    boolean notifActions;
    int cYear, cMonth, cDay;
    private MainActivity mContext;
    /**
     * Text of the selected spinner entry, compared below against literal labels, so those literals
     * must match entries of R.array.priorities to select anything but the default.
     */
    static String item;
    ImageButton createDefaultNotif;
    String theme;
    DbHelper DbHelper;
    /**
     * Overwritten by getDefaultNotification with the highest _id plus one, e.g. 7 gives 8; it
     * keeps its previous value when the table is empty.
     */
    long lastId = 1;
    SQLiteDatabase db;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("NOTIF", "onCreateView()");

        DbHelper = new DbHelper(getActivity());
        db = DbHelper.getWritableDatabase();

        // Two copies of the layout are inflated: this one through a DarkTheme wrapper, and v below
        // with the host's inflater; the theme preference picks which copy is bound and returned.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DarkTheme);
        LayoutInflater myInflater = (LayoutInflater) contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = myInflater.inflate(R.layout.fragment_default_new, container, false);


        View v = inflater.inflate(R.layout.fragment_default_new, container, false);
        // mContext is assigned in onCreate, which the fragment lifecycle runs before onCreateView,
        // so it is set by now.
        mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        theme = mySharedPreferences.getString("theme", "light");
        // Controls whether getDefaultNotification adds the share action; reread in onResume so a
        // changed setting applies on return.
        notifActions =  mySharedPreferences.getBoolean("pref_notif_actions", true);

        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(final View v) {

                // A fresh builder per click keeps actions added by earlier clicks from
                // accumulating, since addAction appends to the builder.
                builder = new Notification.Builder(mContext);

                v.getId();

                // Besides building the notification, this refreshes lastId, which the alarm and
                // the row insert below rely on.
                Notification notif = getDefaultNotification(builder);

                // Plain assignment, so the notification's flags become exactly FLAG_ONGOING_EVENT
                // rather than gaining it alongside those set by build.
                if (isOngoing.isChecked())
                    notif.flags = Notification.FLAG_ONGOING_EVENT;

                if (isReminder) {

                    Calendar current = Calendar.getInstance();
                    Calendar cal = Calendar.getInstance();
                    // Seconds are zeroed but milliseconds are left from getInstance, so the target
                    // lies within the picked minute.
                    cal.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute, 0);

                    // Equal times are refused too; picking the current minute, e.g. 14:05 at
                    // 14:05:30, gives 14:05:00, which is earlier, so a same-minute reminder is
                    // rejected.
                    if (cal.compareTo(current) <= 0) {
                        //The set Date/Time already passed
                        Toast.makeText(getActivity(),
                                "Time has already passed",
                                Toast.LENGTH_SHORT).show();
                    } else {

                        // lastId was just set by getDefaultNotification above, to the highest _id
                        // in comments_table plus one, so the alarm's cid is meant to match the _id
                        // of the row inserted below. Keep getDefaultNotification before both
                        // setAlarm and the insert. On an empty table lastId keeps its last value,
                        // which starts at 1, the _id SQLite gives the first row.
                        setAlarm(cal, lastId);

                        // Hour and minute are joined without padding and reparsed as 24-hour time;
                        // for hour 21 and minute 5, "21:5" parses and is shown as "9:05 PM".
                        String _24HourTime = pickedHour + ":" + pickedMinute;
                        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
                        Date _24HourDt = null;
                        try {
                            _24HourDt = _24HourSDF.parse(_24HourTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a");

                        // pickedMonth is zero based, so one is added for display; month 0 shows as
                        // 1.
                        Crouton.makeText(getActivity(), getResources().getString(R.string.reminder_crouton) + (pickedMonth + 1) + "/" + pickedDay + "/" + pickedYear + getResources().getString(R.string.reminder_extra) + _12HourSDF.format(_24HourDt), Style.CONFIRM).show();
                        // setChecked(false) below also fires the switch listener, which repeats
                        // this hide and clears isReminder again.
                        reminderLayout.setVisibility(View.INVISIBLE);
                        reminderLayout.startAnimation(animFadeOut);
                        isReminder = false;
                        reminderSwitch.setChecked(false);

                        // The row mirrors what was scheduled so it can be found later under the id
                        // the alarm carries.
                        ContentValues cv = new ContentValues();
                        cv.put("name", "text");
                        cv.put("title", defaultTitleAutoCompleteTextView.getText().toString());
                        cv.put("content", editTextDefaultContent.getText().toString());

                        // Storing the fallback back into iconID means later code in this click
                        // sees a non-null id.
                        if (iconID == null)
                            iconID =  R.drawable.ic_action_bookmark;

                        String onGoing= "false";

                        if (isOngoing.isChecked())
                            onGoing = "true";

                        cv.put("icon", iconID);
                        cv.put("ongoing", "true");
                        cv.put("there", "on");
                        // The checkbox state goes into "pinned" as "true" or "false", while
                        // "ongoing" is written as "true" on every row.
                        cv.put("pinned", onGoing);

                        // "Default", "Maximum" and "Minimum (hides icon)" map to default, max and
                        // min; any other label, and any label the spinner has not set, leaves
                        // "default".
                        String priority = "default";

                        if (item.equals("Default")) {

                            priority = "default";

                        } else if (item.equals("Maximum")) {

                            priority = "max";

                        } else if (item.equals("Minimum (hides icon)")) {

                            priority = "min";
                        }

                        cv.put("priority", priority);

                        // SQLite assigns the _id here; it is expected to equal the lastId the
                        // alarm was given above.
                        db.insert("comments_table", null, cv);

                        // finish() only asks the activity to close, so the rest of this method
                        // still runs.
                        boolean closeOrNot = mySharedPreferences.getBoolean("close_app_pref", false);
                        if (closeOrNot)
                            mContext.finish();

                        // Hides the keyboard opened for the text fields before clearing them for
                        // the next notification.
                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextDefaultContent.getWindowToken(), 0);

                        defaultTitleAutoCompleteTextView.setText("");
                        editTextDefaultContent.setText("");

                        // Resets the icon choice to the bookmark and puts the placeholder image
                        // back on the chooser button.
                        iconID = R.drawable.ic_action_bookmark;
                        chooseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tiles_small));

                    }

                } else {

                    // Posted at once, with no time check; here the close preference is read before
                    // the row is inserted, and finish() still lets the insert below run.
                    mContext.sendNotification(notif);
                    boolean closeOrNot = mySharedPreferences.getBoolean("close_app_pref", false);
                    if (closeOrNot)
                        mContext.finish();

                    // Same row layout as in the reminder branch, so rows from both paths can be
                    // read the same way.
                    ContentValues cv = new ContentValues();
                    cv.put("name", "text");
                    cv.put("title", defaultTitleAutoCompleteTextView.getText().toString());
                    cv.put("content", editTextDefaultContent.getText().toString());

                    if (iconID == null)
                        iconID =  R.drawable.ic_action_bookmark;

                    String onGoing= "false";

                    if (isOngoing.isChecked())
                        onGoing = "true";

                    cv.put("icon", iconID);
                    cv.put("ongoing", "true");
                    cv.put("there", "on");
                    cv.put("pinned", onGoing);

                    String priority = "default";

                    if (item.equals("Default")) {

                        priority = "default";

                    } else if (item.equals("Maximum")) {

                        priority = "max";

                    } else if (item.equals("Minimum (hides icon)")) {

                        priority = "min";
                    }

                    cv.put("priority", priority);

                    db.insert("comments_table", null, cv);

                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextDefaultContent.getWindowToken(), 0);

                    defaultTitleAutoCompleteTextView.setText("");
                    editTextDefaultContent.setText("");

                    iconID = R.drawable.ic_action_bookmark;
                    chooseIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_tiles_small));


                }


            }
        };

        // Binds views from v for the light theme and from the dark-wrapped rootView for the dark
        // one; the returned view at the end follows the same choice.
        if (theme.equals("light")) {
            datePickerText = (TextView) v.findViewById(R.id.viewDatePicker);
            timePickerText = (TextView) v.findViewById(R.id.viewTimePicker);
            chooseIcon = (ImageButton) v.findViewById(R.id.imageButtonChooseIcon);
            editTextDefaultContent = (EditText) v.findViewById(R.id.editTextDefaultContent);
            defaultTitleAutoCompleteTextView= (EditText) v.findViewById(R.id.autoCompleteDefaultTitle);
            reminderSwitch = (Switch) v.findViewById(R.id.switchReminder);
            reminderLayout = (LinearLayout) v.findViewById(R.id.layout_reminders);
            isOngoing = (CheckBox) v.findViewById(R.id.checkBoxOngoing);
            create = (Button) v.findViewById(R.id.newCreateDefaultNotif);
            prioritySpinner = (Spinner) v.findViewById(R.id.prioritySpinner);
            icon = (ImageView) v.findViewById(R.id.imageViewTextIcon);
            // Placeholder icon that contrasts with the theme; the text watcher switches it to the
            // colored image once text is present.
            icon.setImageResource(R.drawable.dark);
        }
        else if (theme.equals("dark")) {
            datePickerText = (TextView) rootView.findViewById(R.id.viewDatePicker);
            timePickerText = (TextView) rootView.findViewById(R.id.viewTimePicker);
            chooseIcon = (ImageButton) rootView.findViewById(R.id.imageButtonChooseIcon);
            reminderSwitch = (Switch) rootView.findViewById(R.id.switchReminder);
            reminderLayout = (LinearLayout) rootView.findViewById(R.id.layout_reminders);
            editTextDefaultContent = (EditText) rootView.findViewById(R.id.editTextDefaultContent);
            defaultTitleAutoCompleteTextView = (EditText) rootView.findViewById(R.id.autoCompleteDefaultTitle);
            isOngoing = (CheckBox) rootView.findViewById(R.id.checkBoxOngoing);
            create = (Button) rootView.findViewById(R.id.newCreateDefaultNotif);
            prioritySpinner = (Spinner) rootView.findViewById(R.id.prioritySpinner);
            icon = (ImageView) rootView.findViewById(R.id.imageViewTextIcon);
            icon.setImageResource(R.drawable.light);
        }


        animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);

        // One watcher serves both fields and checks only the field being edited, so the create
        // button follows whichever field changed last.
        defaultTitleAutoCompleteTextView.addTextChangedListener(watcher);
        editTextDefaultContent.addTextChangedListener(watcher);

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(mContext,
                R.array.priorities, android.R.layout.simple_spinner_item);

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prioritySpinner.setAdapter(spinnerAdapter);
        // The spinner reports its initial selection after layout, so item normally holds the first
        // entry's label before any click.
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                item = parent.getItemAtPosition(pos).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        
        // When this preference is set, the ongoing box starts checked on every fresh view.
        ongoing = mySharedPreferences.getBoolean("pref_always_checked", false);
        
        if (ongoing)
        	isOngoing.setChecked(true);
        
        // LightingColorFilter with an add value of 0 multiplies each channel of the icon by this
        // color, tinting it; only the light theme applies it.
        int color = getResources().getColor(R.color.holo_light_icon);
        
        ColorFilter colorFilter = new LightingColorFilter(color, 0);
        
        if (theme.equals("light"))
            chooseIcon.setColorFilter(colorFilter);
        

        Calendar c = Calendar.getInstance();
        cYear = c.get(Calendar.YEAR);
        cMonth = c.get(Calendar.MONTH);
        cDay = c.get(Calendar.DAY_OF_MONTH);

        // The initial date uses a two-digit day, while the date listener below writes the day
        // unpadded, e.g. "07" at first and "7" after a pick.
        SimpleDateFormat dateFormat = new SimpleDateFormat("M-dd-yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

        String currentDate = dateFormat.format(c.getTime());
        String currentTime = timeFormat.format(c.getTime());

        datePickerText.setText(currentDate);
        timePickerText.setText(currentTime);

        // With these defaults an untouched reminder targets the current minute, which the create
        // listener refuses as already passed.
        pickedYear = cYear;
        pickedMonth = cMonth;
        pickedDay = cDay;

        pickedHour = c.get(Calendar.HOUR_OF_DAY);
        pickedMinute = c.get(Calendar.MINUTE);

        // Showing or hiding the reminder controls also sets isReminder, which decides the create
        // button's branch.
        reminderSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            reminderLayout.setVisibility(View.VISIBLE);
                            reminderLayout.startAnimation(animFadeIn);
                            isReminder = true;
                        } else {
                            reminderLayout.setVisibility(View.INVISIBLE);
                            reminderLayout.startAnimation(animFadeOut);
                            isReminder = false;
                        }
                    }
                });

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                // Calendar keeps months zero based
                pickedMonth = month;
                month += 1; //Months are zero based, so add one
                // The label shows month-day-year with a one-based month, while pickedMonth keeps
                // the zero-based value.
                datePickerText.setText(month + "-" + day + "-" + year);
                pickedYear = year;
                pickedDay = day;
            }
        };

        final DatePickerDialog datePickerDialog = new DatePickerDialog();
        // The dialog is built once per view and opens at the date the view was created, not at the
        // last picked date.
        datePickerDialog.initialize(dateSetListener, cYear, cMonth, cDay, true);

        datePickerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                datePickerDialog.setYearRange(1970, 2036);
                datePickerDialog.show(getFragmentManager(), "datepicker");

            }
        });


        timePickerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // setTargetFragment routes the picked time back to onDialogTimeSet on this
                // fragment.
                TimePickerBuilder tpb = new TimePickerBuilder()
                        .setFragmentManager(getFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setTargetFragment(DefaultFragment.this);
                tpb.show();


                Log.i("Notif", "TimePicker show() called");

            }


        });


        create.setOnClickListener (listener);

        chooseIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Type 0 is handed on to IconDialogFragment; the chosen icon comes back through
                // dialogFinish.
                showDialog(0);
            }
        });


        // The dark branch returns rootView, whose views were bound above, instead of v.
        if (!theme.equals("light")) {
            chooseIcon.setImageResource(R.drawable.ic_action_tiles_small);
            v = rootView;
        }

        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onResume() {
        super.onResume();
        
        // Picks up a share-action setting changed while the fragment was paused.
        notifActions =  mySharedPreferences.getBoolean("pref_notif_actions", true);
    }

    // The database opened in onCreateView closes with the view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DbHelper.close();
    }

    /**
     * Removes any fragment tagged "dialog" in the same transaction before showing the new one, and
     * adds it to the back stack so Back dismisses it; mStackLevel is a local, so it is always 1
     * here.
     */
    void showDialog(int type) {
        int mStackLevel = 0;
        mStackLevel++;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        IconDialogFragment.newInstance(mStackLevel, type).show(ft, "dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mContext = (MainActivity) getActivity();

        loadPref();	

    }

    /**
     * Called from the icon dialog; it stores the chosen resource id and shows it on the button of
     * the most recently bound view.
     */
    static void dialogFinish(int ID) {
        iconID = ID;
        chooseIcon.setImageResource(iconID);
    }

    /**
     * Builds the notification from the current field values, sets its priority from item, and
     * updates lastId from the table; the intents it attaches carry lastId and the stored notifID.
     */
    private Notification getDefaultNotification(Notification.Builder builder) {

        // The large icon is decoded from the same resource as the small icon, falling back to the
        // bookmark when none was chosen.
        Bitmap large = null;
        if (iconID != null)
            large = BitmapFactory
                    .decodeResource(getResources(), iconID);
        else if (iconID == null)
            large = BitmapFactory
                    .decodeResource(getResources(), R.drawable.ic_action_bookmark);


        builder.setWhen(System.currentTimeMillis())
                .setContentTitle(defaultTitleAutoCompleteTextView.getText().toString())
                .setContentText(editTextDefaultContent.getText().toString());

        if (iconID != null)
            builder.setSmallIcon(iconID);
        else if (iconID == null)
            builder.setSmallIcon(R.drawable.ic_action_bookmark);

        builder.setLargeIcon(large);

        // The ticker uses the title if present, else the content, else a default string.
        if (defaultTitleAutoCompleteTextView.getText().toString().length() > 0)
            builder.setTicker(getResources().getString(R.string.ticker_text) + defaultTitleAutoCompleteTextView.getText().toString());
        else if (editTextDefaultContent.getText().toString().length() > 0)
            builder.setTicker(getResources().getString(R.string.ticker_text) + editTextDefaultContent.getText().toString());
        else
            builder.setTicker(getResources().getString(R.string.ticker_text_default));

        // Extras handed to EditNotification when the notification is tapped.
        Bundle bundle = new Bundle();
        bundle.putString("title", defaultTitleAutoCompleteTextView.getText().toString());
        bundle.putString("content", editTextDefaultContent.getText().toString());
        SharedPreferences settings = mContext.getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        if (iconID == null)
            bundle.putInt("icon", R.drawable.ic_action_bookmark);
        else
            bundle.putInt("icon", iconID);
        // notifID from MyPrefsFile defaults to 1 here and serves as the request code of all three
        // PendingIntents; matching PendingIntents share that code, and FLAG_UPDATE_CURRENT
        // replaces their extras with this notification's.
        bundle.putInt("id", settings.getInt("notifID", 1));

        if (isOngoing.isChecked())
            bundle.putBoolean("ongoing", true);
        else
            bundle.putBoolean("ongoing", false);

        // Here the default label is "Normal"; any label other than "Maximum" or "Minimum (hides
        // icon)" ends with default priority, and on that last branch no priority string is put in
        // the bundle.
        if (item.equals("Normal")) {

            builder.setPriority(Notification.PRIORITY_DEFAULT);

            bundle.putString("priority", "default");

        } else if (item.equals("Maximum")) {

            builder.setPriority(Notification.PRIORITY_MAX);

            bundle.putString("priority", "max");

        } else if (item.equals("Minimum (hides icon)")) {

            builder.setPriority(Notification.PRIORITY_MIN);

            bundle.putString("priority", "min");

        } else {

            builder.setPriority(Notification.PRIORITY_DEFAULT);

        }

        // Only the largest _id is read; the row about to be inserted is expected to get that value
        // plus one.
        String query = "SELECT _id from comments_table order by _id DESC limit 1";
        Cursor c = db.rawQuery(query, null);

        // On an empty table moveToFirst fails and lastId keeps its previous value.
        if (c != null && c.moveToFirst()) {
            lastId = c.getLong(0) + 1; //The 0 is the column index, we only have 1 column, so the index is 0
        }
        c.close();

        // The long id is narrowed to int for the extras.
        bundle.putInt("prevCid",(int)lastId);

        Intent notificationIntent = new Intent(mContext, EditNotification.class);
        notificationIntent.putExtras(bundle);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, settings.getInt("notifID", 1), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        // The delete broadcast carries the same id as the row, so dismissing the notification can
        // be matched to it.
        Intent deleteIntent = new Intent(getActivity(), NotifDeletedReceiver.class);
        deleteIntent.putExtra("deleteID", (int)lastId);
        Log.i("Notif", "Delete intent id: " + lastId);
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(getActivity(), settings.getInt("notifID", 1), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(pendingDeleteIntent);

        // A plain-text share of the title as subject and the content as body, offered as an action
        // button.
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, defaultTitleAutoCompleteTextView.getText().toString());
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, editTextDefaultContent.getText().toString());

        PendingIntent shareIntent = PendingIntent.getActivity(mContext, settings.getInt("notifID", 1), sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        if (notifActions) {
            builder.addAction(R.drawable.ic_action_share, getString(R.string.share), shareIntent);
        }

        // BigTextStyle shows the full content and title when the notification is expanded.
        Notification n = new Notification.BigTextStyle(builder)
                .bigText(editTextDefaultContent.getText().toString())
                .setBigContentTitle(defaultTitleAutoCompleteTextView.getText().toString()).build();

        return n;
    }

    /**
     * Reads the same notifID, but its default here is 0, not the 1 used in getDefaultNotification.
     */
    private int getID() {

        SharedPreferences settings = mContext.getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        return settings.getInt("notifID", 0);

    }

    private void loadPref() {
        PreferenceManager
                .getDefaultSharedPreferences(mContext);

    }


    TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Non-empty text shows the colored icon and enables create; emptying the edited field
            // restores the theme placeholder and disables it.
            if (s.length() > 0) {
                icon.setImageResource(R.drawable.color);
                create.setEnabled(true);
            }
            else {

                if (theme.equals("light"))
                    icon.setImageResource(R.drawable.dark);
                else if (theme.equals("dark"))
                    icon.setImageResource(R.drawable.light);

                create.setEnabled(false);
            }

        }
    };

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {

        // Same reformatting as in the create listener; hour 7 and minute 3 give "7:3", shown as
        // "7:03 AM".
        String _24HourTime = hourOfDay + ":" + minute;
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
        Date _24HourDt = null;
        try {
            _24HourDt = _24HourSDF.parse(_24HourTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a");
        timePickerText.setText(_12HourSDF.format(_24HourDt));

        // Kept in 24-hour form for the Calendar set in the create listener.
        pickedHour = hourOfDay;
        pickedMinute = minute;

    }

    /**
     * Schedules a broadcast to AlarmReceiver carrying cid; RTC_WAKEUP uses wall-clock time and
     * wakes the device when it fires.
     */
    private void setAlarm(Calendar targetCal, long cid) {

        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        intent.putExtra("cid", (int)cid);
        Log.i("Notif", "ID sent to service: " + cid);
        // The request code is lastId rather than cid; both are the same value when called from the
        // create listener, so each row gets its own PendingIntent, while a repeated id would
        // replace the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), (int) lastId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) getActivity().getSystemService(
                Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, targetCal.getTimeInMillis(),
                pendingIntent);

    }

}
