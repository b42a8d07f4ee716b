/*
 * Shows a dialog holding a grid of drawable icons, and hands the resource id of the tapped icon to
 * one of three screens before it closes. newInstance stores a static selector. The grid's click
 * handler reads that selector later, when a cell is tapped, so every instance shares the value and
 * the most recent newInstance call decides where the icon goes. ImageAdapter draws
 * imageIconDatabase[position] in each cell, so a grid position is also the index that the click
 * handler reads.
 */
package com.garretor.notifpro;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class IconDialogFragment extends DialogFragment {
	/**
	 * Selects the receiver of the picked icon. 0 goes to DefaultFragment, 2 to BigPictureFragment
	 * and 4 to NewListFragment. Any other value only dismisses the dialog. The field is static, so
	 * it is shared across instances.
	 */
	static int fragment;
	/**
	 * Holds the "num" argument that onCreate copies out of the arguments bundle.
	 */
	int mNum;
	ImageView iconPreview;

	/**
	 * Lists the resource ids in grid display order. A tapped position indexes this array directly,
	 * so reordering it changes which id each cell reports. Its length is the adapter's item count.
	 */
	public static Integer[] imageIconDatabase = { R.drawable.ic_action_achievement,
			R.drawable.ic_action_add, R.drawable.ic_action_alarm, R.drawable.ic_action_amazon,
			R.drawable.ic_action_anchor, R.drawable.ic_action_android, R.drawable.ic_action_armchair,
			R.drawable.ic_action_arrow_bottom, R.drawable.ic_action_arrow_left_bottom,
			R.drawable.ic_action_arrow_left_top, R.drawable.ic_action_arrow_left,
			R.drawable.ic_action_arrow_right_bottom, R.drawable.ic_action_arrow_right_top,
			R.drawable.ic_action_arrow_right, R.drawable.ic_action_attachment_2,
			R.drawable.ic_action_attachment, R.drawable.ic_action_ball, R.drawable.ic_action_barcode_1,
			R.drawable.ic_action_barcode_2, R.drawable.ic_action_bargraph, R.drawable.ic_action_bars,
			R.drawable.ic_action_basket, R.drawable.ic_action_bike, R.drawable.ic_action_blob,
			R.drawable.ic_action_bluetooth, R.drawable.ic_action_book, R.drawable.ic_action_bookmark,
			R.drawable.ic_action_brush, R.drawable.ic_action_bug, R.drawable.ic_action_bulb,
			R.drawable.ic_action_business, R.drawable.ic_action_calendar_day,
			R.drawable.ic_action_calendar_month, R.drawable.ic_action_camera,
			R.drawable.ic_action_cancel, R.drawable.ic_action_car, R.drawable.ic_action_circles,
			R.drawable.ic_action_clock, R.drawable.ic_action_cloud, R.drawable.ic_action_cloudy,
			R.drawable.ic_action_coffee, R.drawable.ic_action_coffee2go, R.drawable.ic_action_collapse,
			R.drawable.ic_action_contrast, R.drawable.ic_action_copy, R.drawable.ic_action_creditcard,
			R.drawable.ic_action_crop, R.drawable.ic_action_cut, R.drawable.ic_action_database,
			R.drawable.ic_action_dialer, R.drawable.ic_action_dialog, R.drawable.ic_action_dice,
			R.drawable.ic_action_document, R.drawable.ic_action_dontlike, R.drawable.ic_action_download,
			R.drawable.ic_action_drag, R.drawable.ic_action_drop_dark, R.drawable.ic_action_dropbox,
			R.drawable.ic_action_edit, R.drawable.ic_action_exit, R.drawable.ic_action_expand,
			R.drawable.ic_action_export, R.drawable.ic_action_facebook, R.drawable.ic_action_feed,
			R.drawable.ic_action_filter, R.drawable.ic_action_flag, R.drawable.ic_action_flags,
			R.drawable.ic_action_flash, R.drawable.ic_action_folder_closed,
			R.drawable.ic_action_folder_open, R.drawable.ic_action_folder_tabs, R.drawable.ic_fox,
			R.drawable.ic_action_gear, R.drawable.ic_action_glasses, R.drawable.ic_action_globe,
			R.drawable.ic_action_gmail, R.drawable.ic_action_goleft, R.drawable.ic_action_goright,
			R.drawable.ic_action_gplus, R.drawable.ic_action_grow, R.drawable.ic_action_guitar,
			R.drawable.ic_action_halt, R.drawable.ic_action_happy, R.drawable.ic_action_headphones,
			R.drawable.ic_action_heart, R.drawable.ic_action_help, R.drawable.ic_action_home,
			R.drawable.ic_action_import, R.drawable.ic_action_inbox, R.drawable.ic_action_info,
			R.drawable.ic_action_io, R.drawable.ic_action_joypad, R.drawable.ic_action_key,
			R.drawable.ic_action_knight, R.drawable.ic_action_lab, R.drawable.ic_action_laptop,
			R.drawable.ic_action_like, R.drawable.ic_action_link, R.drawable.ic_action_linkedin,
			R.drawable.ic_action_list_2, R.drawable.ic_action_list, R.drawable.ic_action_location,
			R.drawable.ic_action_lock_closed, R.drawable.ic_action_lock_open,
			R.drawable.ic_action_magnet, R.drawable.ic_action_mail, R.drawable.ic_action_map,
			R.drawable.ic_action_mic, R.drawable.ic_action_micoff, R.drawable.ic_action_mist,
			R.drawable.ic_action_monitor, R.drawable.ic_action_monolog, R.drawable.ic_action_more,
			R.drawable.ic_action_movie, R.drawable.ic_action_music_1, R.drawable.ic_action_music_2,
			R.drawable.ic_action_navigate, R.drawable.ic_action_overflow, R.drawable.ic_action_paste,
			R.drawable.ic_action_paypal, R.drawable.ic_action_phone_end,
			R.drawable.ic_action_phone_incoming, R.drawable.ic_action_phone_missed,
			R.drawable.ic_action_phone_outgoing, R.drawable.ic_action_phone_start,
			R.drawable.ic_action_phone, R.drawable.ic_action_picker, R.drawable.ic_action_picture,
			R.drawable.ic_action_pie_chart, R.drawable.ic_action_pill, R.drawable.ic_action_pin,
			R.drawable.ic_action_plane, R.drawable.ic_action_planet,
			R.drawable.ic_action_playback_forw, R.drawable.ic_action_playback_next,
			R.drawable.ic_action_playback_pause, R.drawable.ic_action_playback_play,
			R.drawable.ic_action_playback_prev, R.drawable.ic_action_playback_repeat_1,
			R.drawable.ic_action_playback_repeat, R.drawable.ic_action_playback_rew,
			R.drawable.ic_action_playback_schuffle, R.drawable.ic_action_playback_stop,
			R.drawable.ic_action_plusone, R.drawable.ic_action_present, R.drawable.ic_action_puzzle,
			R.drawable.ic_action_rain, R.drawable.ic_action_record, R.drawable.ic_action_redo,
			R.drawable.ic_action_reload, R.drawable.ic_action_restaurant, R.drawable.ic_action_rocket,
			R.drawable.ic_action_ruler, R.drawable.ic_action_sad, R.drawable.ic_action_search,
			R.drawable.ic_action_send, R.drawable.ic_action_settings, R.drawable.ic_action_share_2,
			R.drawable.ic_action_share, R.drawable.ic_action_shield, R.drawable.ic_action_show,
			R.drawable.ic_action_signal, R.drawable.ic_action_sms, R.drawable.ic_action_sort_1,
			R.drawable.ic_action_sort_2, R.drawable.ic_action_soundcloud, R.drawable.ic_action_star_0,
			R.drawable.ic_action_star_10, R.drawable.ic_action_star_5, R.drawable.ic_action_sun,
			R.drawable.ic_action_tablet, R.drawable.ic_action_tag, R.drawable.ic_action_tags,
			R.drawable.ic_action_temperature, R.drawable.ic_action_tick, R.drawable.ic_action_ticket,
			R.drawable.ic_action_tiles_large, R.drawable.ic_action_tiles_small,
			R.drawable.ic_action_trash, R.drawable.ic_action_tshirt, R.drawable.ic_action_tumblr,
			R.drawable.ic_action_tv, R.drawable.ic_action_twitter, R.drawable.ic_action_umbrella,
			R.drawable.ic_action_undo, R.drawable.ic_action_upload, R.drawable.ic_action_user,
			R.drawable.ic_action_users, R.drawable.ic_action_video, R.drawable.ic_action_vimeo,
			R.drawable.ic_action_volume_down, R.drawable.ic_action_volume_mute,
			R.drawable.ic_action_volume_up, R.drawable.ic_action_volume, R.drawable.ic_action_warning,
			R.drawable.ic_action_wheel, R.drawable.ic_action_wifi, R.drawable.ic_action_wizard,
			R.drawable.ic_action_yinyang, R.drawable.ic_action_youtube };

	/**
	 * Stores num in the arguments bundle, where it survives the fragment being re-created, and
	 * sets the shared selector. For example, newInstance(1, 4) makes a later tap call
	 * NewListFragment.dialogFinish.
	 */
	static IconDialogFragment newInstance(int num, int fragmentNo) {
		IconDialogFragment f = new IconDialogFragment();
		fragment = fragmentNo;
		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);
		return f;
	}

	/**
	 * Builds an instance without an arguments bundle and leaves the static selector unchanged.
	 */
	static IconDialogFragment newDialog(int num) {
		IconDialogFragment p = new IconDialogFragment();
		return p;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key must match the one newInstance writes.
		mNum = getArguments().getInt("num");

		// setStyle is called here because it must run before the fragment creates its dialog. It
		// gives a normal-style dialog with the Holo dialog theme.
		int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Holo_Dialog;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		// Inflate the layout and fill your data into appropriate views
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// attachToRoot is false because DialogFragment places the returned view into its dialog
		// itself.
		View v = inflater.inflate(R.layout.icon_dialog, container, false);

		// The icon_dialog layout must contain a GridView with id gridview, otherwise findViewById
		// returns null.
		GridView grid = (GridView) v.findViewById(R.id.gridview);
		grid.setAdapter(new ImageAdapter());
		
		getDialog().setTitle("Choose icon");

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The id passed on is imageIconDatabase[position], which is the same image the
				// adapter drew in that cell.
				switch (fragment) { 
				case 0:
					DefaultFragment.dialogFinish(imageIconDatabase[position]);
					break;
				case 4:
					NewListFragment.dialogFinish(imageIconDatabase[position]);
					break;
				case 2:
					BigPictureFragment.dialogFinish(imageIconDatabase[position]);
					break;
				}
				// Runs after the switch on every tap, so an unmatched selector still closes the
				// dialog.
				dismiss();
			}
		});
		

	    builder.setView(v);
	    
	    builder.create();

	    // This inflated view, not the builder's result, is what the DialogFragment shows.
	    return v;

	}
	

	
	/**
	 * Serves cells straight from imageIconDatabase. It is an inner class so that getView can call
	 * the enclosing fragment's getActivity for a Context.
	 */
	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter() {

		}

		@Override
		public int getCount() {
			return imageIconDatabase.length;
		}

		@Override
		public Object getItem(int position) {
			// The click handler reads icons by position, not through getItem, so no item object is
			// supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Because the id equals the position, the id passed to onItemClick is also the array
			// index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// New cells get a fixed 85 by 85 pixel size and 8 pixel padding on every side, which
			// leaves a 69 by 69 pixel image area, with center-crop scaling. Recycled cells keep
			// these settings and are reused as they are.
			if (convertView == null) {
				imageView = new ImageView(getActivity());
				imageView.setLayoutParams(new AbsListView.LayoutParams(85, 85));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}
			// The image is set on both paths, so a recycled cell never keeps the icon of its
			// earlier position.
			imageView.setImageResource(imageIconDatabase[position]);
			return imageView;
		}
	}

}
