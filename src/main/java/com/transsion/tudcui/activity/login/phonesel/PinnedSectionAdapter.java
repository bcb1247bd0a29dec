/*
 * Builds a flat list of rows from a map of letter to "-"-separated item names, with one header row
 * per letter before its items. Header rows have type 1 and are reported as pinned to
 * PinnedSectionListView. Entry rows have type 0. Each row records its section index and its
 * absolute list position. Subclasses receive each header through allocateSections and
 * putSectionEntry while the constructor builds the list.
 */
package com.transsion.tudcui.activity.login.phonesel;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.transsion.tudcui.R;

import java.util.HashMap;

class PinnedSectionAdapter extends ArrayAdapter<PinnedSectionListActivity.Item> implements PinnedSectionListView.PinnedSectionListAdapter {

	protected void putSectionEntry( PinnedSectionListActivity.Item sectionEntry, int position ) {
		// throw null raises a NullPointerException, and the constructor reaches this through
		// buildSections, so any adapter actually created must be a subclass that overrides it.
		throw null;
	}

	protected void allocateSections( int sections ) {
		// Same as putSectionEntry: a subclass must override this, because the constructor calls it
		// before any rows are added.
		throw null;
	}

	private HashMap<Character, String> letterToItems;

	PinnedSectionAdapter( Context context, int resource, int textViewResourceId,
						  HashMap<Character, String> letterToItems ) {
		super(context, resource, textViewResourceId);
		this.letterToItems = letterToItems;

		// Covers only 'A' to 'Z'. Keys outside that range in the map are never shown.
		buildSections('A','Z',false);
	}

	// Adds a section header per letter that has items, followed by that letter's "-"-separated items
	private void buildSections( char first, char last, boolean clearFirst ) {
		if ( clearFirst ) {
			clear();
		}
		int numLetters = last-first+1;
		int ignored = 0;
		// The first pass only counts empty or absent letters, so the section array is sized
		// exactly to the headers the second pass will add.
		for ( char letter = first; letter < last+1; letter++ ) {
			String letterItems = letterToItems.get(letter);
			if ( letterItems == null || letterItems.isEmpty() ) {
				ignored++;
			}
		}
		int sections = numLetters - ignored;

		allocateSections(sections);

		int sectionIndex = 0;
		int rowPosition = 0;
		for ( char letter = first; letter < last+1; letter++ ) {
			String letterItems = letterToItems.get(letter);
			if ( letterItems == null || letterItems.isEmpty() ) {
				continue;
			}
			// With first = 'A' this text is just the current letter.
			PinnedSectionListActivity.Item section = new PinnedSectionListActivity.Item(1,"" + (char) (65 + letter - first));

			section.sectionPosition = sectionIndex;
			// rowPosition counts every row added so far, headers included. Example: A = "x-y",
			// B = "z" gives header A at 0, items at 1 and 2, and header B at 3.
			section.listPosition = rowPosition;
			putSectionEntry(section, sectionIndex);

			add(section);

			rowPosition++;
			// Splitting on "-" makes each piece a separate row. An item name containing "-" is
			// split into several rows, and a piece between two adjacent dashes becomes an empty
			// row.
			String[] items = letterItems.split("-");

			for ( int k = 0; k < items.length; k++ ) {
				PinnedSectionListActivity.Item entry = new PinnedSectionListActivity.Item(0,items[k]);
				entry.sectionPosition = sectionIndex;
				entry.listPosition = rowPosition;
				add(entry);
				rowPosition++;
			}
			sectionIndex++;
		}
	}

	@Override
	public int getItemViewType( int position ) {
		// Type 1 marks a header and type 0 marks an entry, which matches the two types declared
		// below.
		return getItem(position).type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isItemViewTypePinned( int viewType ) {
		// Only header rows stick to the top while scrolling.
		return viewType == 1;
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent ) {
		View view = super.getView(position, convertView, parent);
		TextView textView = ((TextView)view);
		// The tag holds the row position as a string, and it is rewritten on every bind.
		textView.setTag(position + "");
		if ( getItem(position).type == 1 ) {
			// Only headers are recolored. ListView recycles views per view type, so an entry never
			// receives a header's background or text color.
			textView.setBackgroundColor(parent.getResources().getColor(R.color.country_background));
			// The header text color depends on the device brand string. The contains check already
			// covers both exact matches.
			if ( "TECNO".equals(Build.BRAND) || "tecno".equals(Build.BRAND) || Build.BRAND.toLowerCase().contains("tecno") ) {
				textView.setTextColor(parent.getResources().getColor(R.color.tecno_blue_old));
			} else {
				textView.setTextColor(parent.getResources().getColor(R.color.itel_red));
			}
		}
		return view;
	}
}
