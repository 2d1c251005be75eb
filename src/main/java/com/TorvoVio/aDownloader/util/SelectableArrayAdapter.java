package com.TorvoVio.aDownloader.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose rows can be selected. Subclasses build a row from its item and its
 * selected flag; the listener hears of each change a row or a caller reports.
 */
public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {
	/**
	 * Selection is kept by item equality, not by position, so it follows an item when the list is
	 * re-sorted. Items that are equal count as one selection.
	 */
	private final List<T> mSelected = new ArrayList<T>();
	private OnSelectedChangedListenerEx mListener = null;

	public interface OnSelectedChangedListenerEx {
		public void onSelectedResultsChangedEx(int pos, boolean isChecked);
	}

	public SelectableArrayAdapter(Context context, List<T> items) {
		this(context, items, null);
	}

	public SelectableArrayAdapter(Context context, List<T> items, OnSelectedChangedListenerEx listener) {
		super(context, 0, items);
		mListener = listener;
	}

	/**
	 * Implementations must draw the row from selected and must not look the selection up again.
	 */
	public abstract View getView(int position, View convertView, ViewGroup parent, boolean selected);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The flag is looked up from the item now at position, so a recycled row shows that item's
		// state and not the state of the item it showed before.
		return getView(position, convertView, parent, isItemChecked(getItem(position)));
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id changes whenever the list changes.
		return position;
	}

	public boolean isItemChecked(T item) {
		return mSelected.contains(item);
	}

	/**
	 * The selection holds no duplicates. Unchecking an item that is not selected does nothing.
	 */
	private void select(T item, boolean checked) {
		if (!checked)
			mSelected.remove(item);
		else if (!mSelected.contains(item))
			mSelected.add(item);
	}

	/** A row's own checkbox changed: the selection follows it and the listener hears of it. */
	public void itemChecked(T item, boolean checked) {
		// Nothing is redrawn here, because the row that reported the change already shows it.
		select(item, checked);
		if (mListener != null)
			mListener.onSelectedResultsChangedEx(getPosition(item), checked);
	}

	/** Selects or clears item and redraws; the listener hears of it only with notify. */
	public void checkItem(T item, boolean checked, boolean notify) {
		select(item, checked);
		// The redraw comes before the listener is told.
		notifyDataSetChanged();
		if (notify && mListener != null)
			mListener.onSelectedResultsChangedEx(getPosition(item), checked);
	}

	public void clearSelection() {
		// The listener is not told about a cleared selection.
		mSelected.clear();
		notifyDataSetChanged();
	}

	/** The selected items, in list order. */
	public List<T> getSelected() {
		List<T> selected = new ArrayList<T>();
		// Walking the list rather than mSelected keeps list order and leaves out selected items
		// that are no longer shown.
		for (int i = 0; i < getCount(); i++)
			if (mSelected.contains(getItem(i)))
				selected.add(getItem(i));
		return selected;
	}

	public List<T> getAllItems() {
		List<T> items = new ArrayList<T>();
		for (int i = 0; i < getCount(); i++)
			items.add(getItem(i));
		return items;
	}

	/** Shows items instead of the current ones; a selected item that stays, stays selected. */
	public void replace(List<T> items) {
		// Copied first, because items may be the very list this adapter was built on, and clear()
		// would empty it before the loop ran.
		items = new ArrayList<T>(items);
		// One redraw at the end instead of one per add. ArrayAdapter's notifyDataSetChanged turns
		// notify-on-change back on.
		setNotifyOnChange(false);
		clear();
		for (T item : items)
			add(item);
		// Items that are gone lose their selection, so getSelected and isItemChecked never report
		// them.
		mSelected.retainAll(items);
		notifyDataSetChanged();
	}

	@Override
	public void remove(T item) {
		// The selection is dropped first, so it never refers to an item the list no longer holds.
		mSelected.remove(item);
		super.remove(item);
	}
}
