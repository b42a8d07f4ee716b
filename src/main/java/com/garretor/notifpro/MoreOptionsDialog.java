package com.garretor.notifpro;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Ongoing and priority for a list. When it closes, the choice goes to the screen that opened it:
 * 0 the list tab, 1 History.
 */
public class MoreOptionsDialog extends DialogFragment {
	CheckBox ongoing;
	Spinner priority;

	static MoreOptionsDialog newInstance(int num) {
		MoreOptionsDialog d = new MoreOptionsDialog();
		Bundle args = new Bundle();
		args.putInt("num", num);
		d.setArguments(args);
		return d;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(R.string.more_options_title);
		View v = inflater.inflate(R.layout.other_options_dialog, container, false);
		ongoing = (CheckBox) v.findViewById(R.id.checkBoxNewListOngoing);
		priority = (Spinner) v.findViewById(R.id.priorityNewListSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
				R.array.priorities, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priority.setAdapter(adapter);
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The priority is handed on as its label, such as "Maximum".
		String label = priority.getSelectedItem().toString();
		if (getArguments().getInt("num") == 0) {
			NewListFragment.getResult(ongoing.isChecked(), label);
		} else {
			History.getResult(ongoing.isChecked(), label);
		}
	}
}
