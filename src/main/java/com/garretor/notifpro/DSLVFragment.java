package com.garretor.notifpro;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drag-sort list of EditNewList. A drop moves the item and a remove takes it out; after
 * either, EditNewList gets the new list through getNewList.
 */
public class DSLVFragment extends ListFragment {
	ArrayAdapter<String> adapter;
	ArrayList<String> list;
	// Set by EditNewList before the fragment is added; they configure the DragSortController.
	int removeMode, dragStartMode;
	boolean removeEnabled, sortEnabled, dragEnabled;

	DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			list.add(to, list.remove(from));
			changed();
		}
	};

	DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			list.remove(which);
			changed();
		}
	};

	static DSLVFragment newInstance(String[] items) {
		DSLVFragment f = new DSLVFragment();
		Bundle args = new Bundle();
		args.putStringArray("items", items);
		f.setArguments(args);
		// Kept across a rotation, so the options EditNewList set on it stay.
		f.setRetainInstance(true);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DragSortListView dslv = (DragSortListView) inflater.inflate(R.layout.edit_new_list_dslv,
				container, false);
		DragSortController controller = new DragSortController(dslv);
		// Only the handle starts a sort drag, so a sideways fling elsewhere on the row can remove it.
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveMode(removeMode);
		controller.setRemoveEnabled(removeEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setSortEnabled(sortEnabled);
		dslv.setFloatViewManager(controller);
		dslv.setOnTouchListener(controller);
		dslv.setDragEnabled(dragEnabled);
		dslv.setDropListener(onDrop);
		dslv.setRemoveListener(onRemove);
		return dslv;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list = new ArrayList<String>(Arrays.asList(getArguments().getStringArray("items")));
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.my_list_item, R.id.text, list);
		setListAdapter(adapter);
	}

	/**
	 * Hands on a copy: EditNewList adds a new item both to this adapter and to its own list.
	 */
	private void changed() {
		adapter.notifyDataSetChanged();
		EditNewList.getNewList(new ArrayList<String>(list));
	}
}
