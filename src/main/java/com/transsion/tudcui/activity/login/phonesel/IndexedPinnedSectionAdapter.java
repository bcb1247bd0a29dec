/*
 * Adds fast-scroll section indexing to the letter-grouped list. The base constructor calls
 * allocateSections once and then putSectionEntry for each letter that has items, and this class
 * keeps those header rows in an array. That array serves as both the SectionIndexer section list
 * and the lookup from section to list row.
 */
package com.transsion.tudcui.activity.login.phonesel;

import android.content.Context;
import android.widget.SectionIndexer;

import java.util.HashMap;

class IndexedPinnedSectionAdapter extends PinnedSectionAdapter implements SectionIndexer {

	/**
	 * Filled while the superclass constructor runs, before this class's field initializers would
	 * run, so giving this field an initializer would overwrite the array built there.
	 */
	private PinnedSectionListActivity.Item[] sectionEntries;

	IndexedPinnedSectionAdapter( Context context, int resource, int textViewResourceId,
								 HashMap<Character, String> letterToItems ) {
		super(context, resource, textViewResourceId, letterToItems);
	}

	@Override
	protected void allocateSections( int sections ) {
		sectionEntries = new PinnedSectionListActivity.Item[sections];
	}

	@Override
	protected void putSectionEntry( PinnedSectionListActivity.Item sectionEntry, int position ) {
		sectionEntries[position] = sectionEntry;
	}

	@Override
	public int getPositionForSection( int section ) {
		// Sections past the end go to the last header. Example: with 3 sections, a request for 5
		// returns the row of section 2.
		if ( section >= sectionEntries.length ) {
			section = sectionEntries.length-1;
		}
		return sectionEntries[section].listPosition;
	}

	@Override
	public int getSectionForPosition( int position ) {
		// Positions past the end go to the last row, so any index at or beyond getCount() maps to
		// the section of the final row.
		if ( position >= getCount() ) {
			position = getCount()-1;
		}
		// Headers and entries both carry sectionPosition, so a header maps to its own section.
		return ((PinnedSectionListActivity.Item)getItem(position)).sectionPosition;
	}

	@Override
	public Object[] getSections() {
		return getSectionEntries();
	}

	public PinnedSectionListActivity.Item[] getSectionEntries() {
		return sectionEntries;
	}
}
