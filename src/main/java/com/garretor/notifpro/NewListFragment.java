/*
 * Builds the form for composing a list notification, where the user enters a title and items and
 * each item goes into listItems, which is shown through an ArrayAdapter. The create button calls
 * createNoti to post an InboxStyle notification, then inserts a matching "list" row into
 * comments_table and resets the form. Static fields (iconID, pickIcon, gotOngoing, gotPriority)
 * are written by the icon and more-options dialogs through dialogFinish and getResult, and are
 * read when the notification and row are built. onCreate must run before onCreateView, since
 * mContext is set there and is used for preferences, the adapter and the dialogs.
 */
package com.garretor.notifpro;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;

public class NewListFragment extends ListFragment {
    /**
     * Static and set in onCreate, so static callers and the click handlers all use the last
     * attached MainActivity as their context.
     */
    private static MainActivity mContext;
    ArrayList<String> listItems = new ArrayList<String>();
    /**
     * Static so that the static dialogFinish can change its image after an icon is picked.
     */
    static ImageButton pickIcon;
    EditText title, item;
    ImageButton addItem, otherOptions;
    ArrayAdapter<String> adapter;
    String theme; SharedPreferences mySharedPreferences;
    SharedPreferences.Editor editor; ImageView arrow;
    ImageButton create;
    int count = 0;
    boolean notifActions;
    /**
     * Number of items past the seventh, e.g. 10 items gives 3; it is only assigned when there are
     * more than seven, and otherwise keeps its previous value.
     */
    int extra;
    /**
     * gotOngoing and gotPriority are set by getResult and reset with the form after a list is
     * created.
     */
    static boolean prefOngoing;
    static boolean gotOngoing = false;
    /**
     * Holds the display label picked in the more-options dialog; any label other than the three
     * compared below is treated as default priority.
     */
    static String gotPriority = "Default";
    /**
     * Stays null until an icon is picked or a list is created; every use first replaces null with
     * the list icon.
     */
    static Integer iconID;
    SQLiteDatabase db; DbHelper DbHelper;

    public NewListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A helper is opened for each created view and closed in onDestroyView.
        DbHelper = new DbHelper(getActivity());
        db = DbHelper.getWritableDatabase();
        mySharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext); // Get theme pref.
        editor = mySharedPreferences.edit();
        theme = mySharedPreferences.getString("theme", "light");

        // Set new theme, inflater for dark and light
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(),
                R.style.DarkTheme);
        LayoutInflater newInflater = (LayoutInflater) contextThemeWrapper
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts are inflated each time: fields come from v on the "light" theme and from
        // the DarkTheme-wrapped inflatedView on "dark", and the same view is returned at the end.
        View v = inflater.inflate(R.layout.fragment_list_new, container, false);
        View inflatedView = newInflater.inflate(R.layout.fragment_list_new, container,
                false);

        if (theme.equals("light")) { // Light theme
            item = (EditText) v.findViewById(R.id.editTextItem);
            addItem = (ImageButton) v.findViewById(R.id.addListItem);
            addItem.setImageResource(R.drawable.ic_action_add_light);
            create = (ImageButton) v.findViewById(R.id.createListNotif);
            create.setImageResource(R.drawable.dark);
            pickIcon = (ImageButton) v
                    .findViewById(R.id.imageButtonChooseIconList);
            pickIcon.setImageResource(R.drawable.ic_action_tiles_small_light);
            title = (EditText) v.findViewById(R.id.newListTitle);
            otherOptions = (ImageButton) v
                    .findViewById(R.id.imageButtonMoreOptions);
            arrow = (ImageView) v.findViewById(R.id.emptyViewIcon);
        } else if (theme.equals("dark")) { // Dark theme
            item = (EditText) inflatedView.findViewById(R.id.editTextItem);
            addItem = (ImageButton) inflatedView.findViewById(R.id.addListItem);
            addItem.setImageResource(R.drawable.ic_action_add);
            create = (ImageButton) inflatedView.findViewById(R.id.createListNotif);
            create.setImageResource(R.drawable.light);
            pickIcon = (ImageButton) inflatedView
                    .findViewById(R.id.imageButtonChooseIconList);
            pickIcon.setImageResource(R.drawable.ic_action_tiles_small);
            title = (EditText) inflatedView.findViewById(R.id.newListTitle);
            otherOptions = (ImageButton) inflatedView
                    .findViewById(R.id.imageButtonMoreOptions);
            otherOptions.setImageResource(R.drawable.ic_action_gear_dark);
            arrow = (ImageView) inflatedView.findViewById(R.id.emptyViewIcon);
            arrow.setImageResource(R.drawable.ic_action_arrow_bottom);
        }

        notifActions = mySharedPreferences
                .getBoolean("pref_notif_actions", true);

        // A LightingColorFilter with add 0 multiplies each pixel by the holo light icon color,
        // which tints pickIcon on the light theme only.
        ColorFilter colorFilter = new LightingColorFilter(getResources()
                .getColor(R.color.holo_light_icon), 0);
        if (theme.equals("light")) {
            pickIcon.setColorFilter(colorFilter);
        }

        item.addTextChangedListener(watcher);

        // Both buttons start disabled; the watcher turns on addItem when text is typed, and
        // updateCreate turns on create once listItems has an entry.
        addItem.setEnabled(false);
        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem(v);
            }
        });

        create.setEnabled(false);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createNoti runs first because it reads DbHelper.nextId() as the id of the row
                // inserted below, and passes that id into the notification's edit and delete
                // intents.
                createNoti();
                
                // Insert into database. First, insert all text as "list" type
                ContentValues cv = new ContentValues();
                cv.put("name", "list");
                cv.put("title", title.getText().toString());
                
                // Joins the items with ", ", e.g. ["Milk", "Eggs"] is stored as "Milk, Eggs".
                String[] itemArray = new String[listItems.size()]; // Extract from array to put in one string
                cv.put("content", convertArrayToString(listItems.toArray(itemArray)));
                
                if (iconID == null) {
                    iconID = R.drawable.ic_action_list; // Default icon
                }
                
                String pOngoing = "false";
                String pPriority = "default";
                
                // pinned records only the dialog choice; the pref_always_checked preference that
                // createNoti also honors is not stored here.
                if (gotOngoing == true) {
                    pOngoing = "true";
                } else {
                    pOngoing = "false";
                }
                
                cv.put("pinned", pOngoing);
                
                // Maps the dialog labels to the stored values; an unmatched label keeps "default".
                if (gotPriority.equals("Default")) { // Set new priority
                    pPriority = "default";
                } else if (gotPriority.equals("Maximum")) {
                    pPriority = "max";
                } else if (gotPriority.equals("Minimum (hides icon)")) {
                    pPriority = "min";
                }
                
                cv.put("priority", pPriority);
                cv.put("icon", iconID);
                // Marks the row as a live notification; NotifDeletedReceiver sets it to "false"
                // for this _id when the notification is dismissed.
                cv.put("ongoing", "true");
                
                cv.put("there", "on");
                db.insert("comments_table", null, cv);
                
                InputMethodManager imm = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                // Resets the form for the next list; adapter.clear() empties listItems, which
                // backs the adapter, so updateCreate then disables create again.
                title.setText(""); // Reset variables
                iconID = R.drawable.ic_action_list;
                pickIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_action_tiles_small));
                gotOngoing = false;
                gotPriority = "Default";
                adapter.clear();
                updateCreate();

                // When close_app_pref is on, the activity finishes right after the list is posted.
                boolean closeOrNot = mySharedPreferences.getBoolean(
                        "close_app_pref", false);
                if (closeOrNot == true) {
                    mContext.finish();
                }
            }
        });

        pickIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the icon picker; its choice comes back through dialogFinish.
                showDialog(4);
            }
        });

        otherOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // Create Adapter for our list
        adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_list_item_1, listItems);
        // The adapter wraps listItems itself, so changing that list and calling
        // notifyDataSetChanged updates the view.
        setListAdapter(adapter);

        if (theme.equals("light")) {
            return v;
        } else {
            return inflatedView;
        }
    }

    // Joins the array items into a single comma-separated string
    public static String convertArrayToString(String[] array) {
        // Separators go only between elements, e.g. {"a", "b", "c"} gives "a, b, c"; an empty
        // array gives "".
        String str = "";
        for (int i = 0; i < array.length; i++) {
            str = str + array[i];

            if (i < array.length - 1) {
                str = str + ", ";
            }
        }
        return str;
    }

    void showDialog() {
        /*
         * show the more options dialog
         */
        MoreOptionsDialog myDialog = MoreOptionsDialog.newInstance(0);
        // Shown on the activity's platform FragmentManager; its results return through getResult.
        myDialog.show(mContext.getFragmentManager(), "myDialogFragment");
    }

    // Grab results from onDismiss in MoreOptionsDialog
    static void getResult(boolean value, String priority) {
        // These values stay in place until the next call or until the create handler resets them.
        gotOngoing = value;
        gotPriority = priority;
    }

    /**
     * Builds and posts the notification from the current form state: an EditNewList intent
     * carrying the item data, a delete broadcast, an optional share action, and an inbox line for
     * each item.
     */
    public void createNoti() {
        if (listItems.size() > 7) {
            extra = listItems.size() - 7;
        }

        if (iconID == null) {
            iconID = R.drawable.ic_action_list;
        }

        // When this preference is on, the notification is pinned whatever the dialog chose.
        prefOngoing = mySharedPreferences.getBoolean("pref_always_checked",
                false);

        Notification.Builder builder = new Notification.Builder(mContext);
        // The stored notifID (1 when absent) becomes the bundle's "id" and the request code of all
        // three PendingIntents below; it is only read here.
        SharedPreferences settings = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        // Pass item data to the EditNewList activity
        String[] items = listItems.toArray(new String[listItems.size()]);
        Bundle bundle = new Bundle();
        bundle.putString("title", title.getText().toString());
        bundle.putStringArray("listItems", items);
        bundle.putInt("iconID", iconID);
        bundle.putInt("id", settings.getInt("notifID", 1));
        // The net result is that "ongoing" is true when either the preference or the dialog choice
        // is set.
        if (prefOngoing == true) {
            bundle.putBoolean("ongoing", prefOngoing);
        } else if (prefOngoing == false) {
            bundle.putBoolean("ongoing", gotOngoing);
        } else {
            bundle.putBoolean("ongoing", false);
        }

        if (gotPriority.equals("Default")) {
            bundle.putString("priority", "default");
        } else if (gotPriority.equals("Maximum")) {
            bundle.putString("priority", "max");
        } else if (gotPriority.equals("Minimum (hides icon)")) {
            bundle.putString("priority", "min");
        } else {
            bundle.putString("priority", "default");
        }

        Log.i("Notif", "Created list with id of "
                + settings.getInt("notifID", 1));

        Intent intent = new Intent(mContext, EditNewList.class);

        // On an empty table lastId stays 1, the first _id SQLite gives. Otherwise it is the highest
        // _id plus one, which assumes the row inserted next gets exactly that id.
        long lastId = DbHelper.nextId(); //Id to be added
    
        // The predicted row id is narrowed to int for the bundle.
        bundle.putInt("prevCid", (int) lastId);
        
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with the same request code, but
        // replaces its extras with this bundle.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                settings.getInt("notifID", 1), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Strips the brackets from List.toString(), e.g. "[Milk, Eggs]" becomes "Milk, Eggs"; an
        // empty list gives "".
        String reduced = listItems.toString().substring(1,
                listItems.toString().length() - 1);

        // Build notification
        builder.setContentIntent(contentIntent)
                .setContentTitle(title.getText().toString())
                .setContentText(reduced);

        // An empty title falls back to the default ticker text.
        if (title.getText().toString().length() > 0) {
            builder.setTicker(mContext.getResources().getString(
                    R.string.ticker_text)
                    + title.getText().toString());
        } else {
            builder.setTicker(mContext.getResources().getString(
                    R.string.ticker_text_default));
        }

        // The same resource serves as the small icon and, decoded to a bitmap, as the large icon.
        builder.setSmallIcon(iconID)
                .setLargeIcon(
                        BitmapFactory.decodeResource(getResources(), iconID));

        if (gotPriority.equals("Default")) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        } else if (gotPriority.equals("Maximum")) {
            builder.setPriority(Notification.PRIORITY_MAX);
        } else if (gotPriority.equals("Minimum (hides icon)")) {
            builder.setPriority(Notification.PRIORITY_MIN);
        } else {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
        }

        // Carries the predicted row id, so that dismissing the notification updates that row.
        Intent deleteIntent = new Intent(getActivity(),
                NotifDeletedReceiver.class);
        deleteIntent.putExtra("deleteID", (int) lastId);
        Log.i("Notif", "Delete intent id: "+lastId);
        PendingIntent deletePending = PendingIntent
                .getBroadcast(getActivity(), settings.getInt("notifID", 1),
                        deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(deletePending);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title.getText().toString());
        // The share text keeps the bracketed form, e.g. "[Milk, Eggs]".
        shareIntent.putExtra(Intent.EXTRA_TEXT, listItems.toString());
        PendingIntent share = PendingIntent.getActivity(mContext,
                settings.getInt("notifID", 1), shareIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // notifActions is read again in onResume, so a change in settings applies to the next
        // list.
        if (notifActions == true) {
            builder.addAction(R.drawable.ic_action_share, getString(R.string.share), share);
        }

        Notification.InboxStyle n = new Notification.InboxStyle(builder);
        n.setBigContentTitle(title.getText().toString());
        // Every item is added as a line; with 9 items, extra is 2, and the summary reads "+ 2
        // more".
        for (int i = 0; i < listItems.size(); i++) {
            n.addLine(listItems.get(i));
        }

        if (listItems.size() > 7) { // Notification can only handle 7 lines
            n.setSummaryText("+ " + extra + " more");
        }

        Notification no = n.build();
        if (prefOngoing == true || gotOngoing == true) { // If we should set
                                                         // pinned
            no.flags = Notification.FLAG_ONGOING_EVENT;
        }

        // Posting is left to MainActivity.
        mContext.sendNotification(no);
    }

    void showDialog(int i) {
        // mStackLevel is a local variable, so the value passed on is always 1.
        int mStackLevel = 0;
        mStackLevel++;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any earlier "dialog" fragment is removed in the same transaction, so only one picker is
        // shown at a time, and the back stack entry lets Back undo it.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        IconDialogFragment.newInstance(mStackLevel, i).show(ft, "dialog");
    }

    /**
     * Relies on pickIcon already being set by onCreateView.
     */
    static void dialogFinish(int ID) { // Running from IconDialogFragment
        iconID = ID; // We update the icon value based on user's pick
        pickIcon.setImageResource(iconID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the fragment to be hosted by MainActivity.
        mContext = (MainActivity) getActivity(); // Get activity
    }

    @Override
    public void onResume() { // Get any new updates applied (to pick up new
                             // prefs)
        super.onResume();
        // mySharedPreferences is assigned in onCreateView, which runs before onResume.
        notifActions = mySharedPreferences.getBoolean("pref_notif_actions",
                true); // Whether to show notification actions
    }

    // The database opened in onCreateView closes with the view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the helper releases the database opened in onCreateView.
        DbHelper.close();
    }

    // Enable the add and create buttons as text and items are entered
    TextWatcher watcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        // Called for each edit of the item field; besides toggling addItem it refreshes the state
        // of the create button.
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            if (s.length() > 0) { // Don't allow adding a null item
                addItem.setEnabled(true);
            } else {
                addItem.setEnabled(false);
            }

            updateCreate();
        }
    };

    // Require one item at least to submit; an empty list shows the theme's image, as at start.
    void updateCreate() {
        // With 0 items, create is disabled and shows dark.png on the light theme or light.png on
        // dark; with 1 or more items it is enabled and shows color.
        create.setEnabled(listItems.size() > 0);
        create.setImageResource(listItems.size() > 0 ? R.drawable.color
                : theme.equals("light") ? R.drawable.dark : R.drawable.light);
    }

    /**
     * Each call installs new click listeners on the list, replacing the previous ones.
     */
    public void addItem(View v) { // Add our item to the ArrayList
        // The button is disabled on empty text, so only non-empty strings are added.
        listItems.add(item.getText().toString());
        item.setText("");
        count++;
        adapter.notifyDataSetChanged();
        scrollToBottom(); // Scroll the ListView to the bottom (the new item)

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position is copied to a final variable so the dialog callback can use it.
                final int posRemove = position;
                AlertDialog.Builder e = new AlertDialog.Builder(mContext);
                e.setTitle(R.string.edit_title).setMessage(
                        getString(R.string.save_message)
                                + parent.getItemAtPosition(position));

                final EditText input = new EditText(mContext);
                input.setText(parent.getItemAtPosition(position) + "");
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE); // Start with caps!
                e.setView(input);

                e.setPositiveButton(R.string.save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                String newItem = input.getText().toString();
                                // Removing and then inserting at the same index replaces the item
                                // in place, keeping the list order.
                                listItems.remove(posRemove);
                                adapter.notifyDataSetChanged();
                                listItems.add(posRemove, newItem);
                                adapter.notifyDataSetChanged();
                            }
                        });

                e.setNegativeButton(getString(R.string.cancel), null);

                AlertDialog dialog = e.create();
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.show();
            }
        });

        // Long press asks before removing an item; returning true consumes the press so the edit
        // dialog on plain click does not also open.
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        final int posRemove = position;
                        AlertDialog.Builder b = new AlertDialog.Builder(
                                mContext);
                        b.setTitle(R.string.remove_confirm_title)
                                .setMessage(
                                        getString(R.string.remove_confirm)
                                                + parent.getItemAtPosition(
                                                        posRemove)
                                                + "?")
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(
                                        getString(R.string.confirm_remove),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                listItems.remove(posRemove);
                                                adapter.notifyDataSetChanged();
                                                // Removing the last item disables create again.
                                                updateCreate();
                                            }
                                        });
                        b.show();
                        return true;
                    }
                });
    }

    private void scrollToBottom() {
        // Posted so the selection runs after the list has laid out the new row; getCount() - 1 is
        // the last index.
        getListView().post(new Runnable() {
            @Override
            public void run() { // Go to end
                getListView().setSelection(adapter.getCount() - 1);
            }
        });
    }
}
