package com.solveren.Weather.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solveren.Weather.utils.StringLocation;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the places of a search (twcSearch.getXml() in "com.solverenSEARCH_XML"); picking one
 * returns result code 3 with its index, as a string, in "results".
 */
public class twcSearchResultsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<String> names = new ArrayList<String>();
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(getIntent().getStringExtra("com.solverenSEARCH_XML")));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Only the text of each "loc" element is read as a place; other tags are passed
				// over.
				if (event == XmlPullParser.START_TAG && "loc".equals(parser.getName())) {
					// nextText moves the parser to the end tag, so the loop's next() carries on
					// after this place.
					names.add(new StringLocation(parser.nextText()).getDisplayName());
				}
			}
		} catch (Exception e) {
			// a broken list shows the places read before the fault
		}
		// A missing extra throws inside the try and leaves the list empty.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Every place read is added in document order, so the position is the place's index in the
		// XML.
		setResult(3, new Intent().putExtra("results", String.valueOf(position)));
		finish();
	}
}
