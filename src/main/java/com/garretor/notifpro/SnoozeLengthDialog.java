package com.garretor.notifpro;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Settings entry for the snooze length in minutes. The value is stored as a String because
 * SnoozeTrigger reads it with getString.
 */
public class SnoozeLengthDialog extends DialogPreference {
	NumberPicker picker;

	public SnoozeLengthDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.snooze_length_picker);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		picker = (NumberPicker) view.findViewById(R.id.number_picker);
		picker.setMinValue(1);
		picker.setMaxValue(60);
		picker.setValue(Integer.parseInt(getPersistedString(null)));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String minutes = String.valueOf(picker.getValue());
		if (positiveResult && callChangeListener(minutes)) {
			persistString(minutes);
			setSummary();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	/**
	 * Stores the default when the preference first attaches, so the first snooze has a length.
	 */
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (!restorePersistedValue) {
			persistString((String) defaultValue);
		}
	}

	public void setSummary() {
		int minutes = Integer.parseInt(getPersistedString(null));
		setSummary(getContext().getResources().getQuantityString(R.plurals.snooze_duration, minutes, minutes));
	}
}
