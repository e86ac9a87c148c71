/*
 * Base for a contextual action mode that tracks a selection of items and offers edit and delete
 * actions. Subclasses supply the menu resource, the two item ids, and the edit and delete work.
 * The owner calls addOrRemove as items are tapped, which notifies the Listener and then either
 * finishes the mode when the selection empties or invalidates it so that onPrepareActionMode runs
 * again. The stored ActionMode is set in onCreateActionMode and cleared in onDestroyActionMode, so
 * addOrRemove needs a created, live mode.
 */
package com.dorderex.timetable.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.dorderex.timetable.data.model.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class BaseCallback<T extends Item> implements ActionMode.Callback {

	interface Listener {
		void onChange();
		void onDestroy();
	}

	private final ArrayList<T> selected;
	private final Listener listener;
	private ActionMode actionMode = null;

	BaseCallback(Listener listener, T selected) {
		this.listener = listener;
		this.selected = new ArrayList<>();
		this.selected.add(selected);
	}

	BaseCallback(Listener listener, List<T> selected) {
		this.listener = listener;
		this.selected = new ArrayList<>(selected);
	}

	@Override
	public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
		actionMode.getMenuInflater().inflate(menu(), menu);
		this.actionMode = actionMode;
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
		// Edit shows only for exactly one selected item and delete for one or more; with two items
		// selected, edit is hidden and delete stays.
		menu.findItem(editId()).setVisible(selected.size() == 1);
		menu.findItem(deleteId()).setVisible(selected.size() >= 1);
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
		int menuId = menuItem.getItemId();

		if (menuId == editId()) {
			if (selected.size() == 1) edit(selected.get(0));

		} else if (menuId == deleteId()) {
			if (selected.size() >= 1) delete(selected);
		}

		// Any tapped item ends the mode, which leads to onDestroyActionMode and the listener's
		// onDestroy.
		actionMode.finish();
		return true;
	}

	@Override
	public final void onDestroyActionMode(ActionMode actionMode) {
		this.actionMode = null;
		listener.onDestroy();
	}

	abstract int menu();
	abstract int deleteId();
	abstract int editId();

	abstract void edit(T selected);
	abstract void delete(List<T> selected);

	final boolean isSelected(T t) {
		return selected.contains(t);
	}

	final void addOrRemove(T t) {
		if (selected.contains(t)) selected.remove(t);
		else selected.add(t);

		listener.onChange();

		if (selected.size() == 0) actionMode.finish();
		else actionMode.invalidate();
	}

	final List<T> selected() {
		// The list is a read-only view over the live selection, so it reflects later addOrRemove
		// calls.
		return Collections.unmodifiableList(selected);
	}
}
