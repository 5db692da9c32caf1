/*
 * Base adapter that shows rows grouped into sections as one flat list of positions. Subclasses
 * give the section and row counts plus (section, row) versions of the adapter callbacks. Each
 * final flat-position method turns the position into a (section, row) pair through getSectionRow
 * and calls that version. The class also serves as the list's click and long-click listener, using
 * the same mapping.
 */
package com.selreto.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class SectionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

	/**
	 * Linear scan. With row counts 3, 0 and 2, position 4 leaves 1 after section 0, skips section
	 * 1 because it has no rows, and lands at section 2, row 1. Positions at or past the total
	 * throw.
	 */
	private int[] getSectionRow(int position)
	{
		int remaining = position;
		int numSection = getSectionCount();

		for (int section = 0; section < numSection; ++section)
		{
			int rowCount = getRowCount(section);

			if (remaining < rowCount)
				return new int[]{section, remaining};

			remaining -= rowCount;
		}

		throw new IllegalStateException("Can't find position " + position);
	}

	public abstract int getSectionCount();

	public abstract int getRowCount(int section);

	@Override
	public final int getCount()
	{
		// Recomputed on every call, so the counts must not change between this call and the later
		// position lookups.
		int countTotal = 0;

		int sectionCount = getSectionCount();
		for (int i = 0; i < sectionCount; ++i)
			countTotal += getRowCount(i);

		return countTotal;
	}

	@Override
	public int getViewTypeCount()
	{
		// An adapter must report at least one view type even with no sections. By default each
		// section has its own type.
		return Math.max(1, getSectionCount());
	}

	@Override
	public final Object getItem(int position)
	{
		int[] sectionRow = getSectionRow(position);
		return getItem(sectionRow[0], sectionRow[1]);
	}

	public Object getItem(int section, int row)
	{
		return null;
	}

	@Override
	public final long getItemId(int position)
	{
		int[] sectionRow = getSectionRow(position);
		return getItemId(sectionRow[0], sectionRow[1]);
	}

	public long getItemId(int section, int row)
	{
		return 0;
	}

	@Override
	public final int getItemViewType(int position)
	{
		int[] sectionRow = getSectionRow(position);
		return getItemViewType(sectionRow[0], sectionRow[1]);
	}

	public int getItemViewType(int section, int row)
	{
		// The default type is the section index, which is always below getViewTypeCount. Sections
		// out of range get ITEM_VIEW_TYPE_IGNORE.
		return (section < 0 || section >= getSectionCount()) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : section;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		int[] sectionRow = getSectionRow(position);
		return getView(sectionRow[0], sectionRow[1], convertView, parent);
	}

	public abstract View getView(int section, int row, View convertView, ViewGroup parent);

	@Override
	public final View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		int[] sectionRow = getSectionRow(position);
		return getDropDownView(sectionRow[0], sectionRow[1], convertView, parent);
	}

	public View getDropDownView(int section, int row, View convertView, ViewGroup parent)
	{
		// Returns the recycled view as given, which is null when the list has none to reuse.
		return convertView;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		int[] sectionRow = getSectionRow(position);
		onItemClick(parent, view, sectionRow[0], sectionRow[1], id);
	}

	public void onItemClick(AdapterView<?> parent, View view, int section, int row, long id)
	{
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		int[] sectionRow = getSectionRow(position);
		return onItemLongClick(parent, view, sectionRow[0], sectionRow[1], id);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int section, int row, long id)
	{
		return false;
	}

	@Override
	public final boolean isEnabled(int position)
	{
		int[] sectionRow = getSectionRow(position);
		return isEnabled(sectionRow[0], sectionRow[1]);
	}

	public boolean isEnabled(int section, int row)
	{
		return true;
	}

}
