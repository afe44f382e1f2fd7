package com.weather.Weather.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.solveren.Weather.R;

/**
 * A list whose items stand side by side and scroll sideways. Every item of the adapter is made at
 * once; when the adapter's data change, each item is made again from the view it had, when that
 * view is of the item's type.
 */
public class HorizontialListView extends HorizontalScrollView {

	private final LinearLayout row;
	private ListAdapter adapter;
	private int maxX = Integer.MAX_VALUE;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		// The adapter must not be null; it is registered before fill so later changes rebuild the
		// row.
		adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		final int count = adapter.getCount();
		if (row.getChildCount() > count) {
			// Views past the new count are dropped first so that child i always matches adapter
			// position i.
			row.removeViews(count, row.getChildCount() - count);
		}
		for (int i = 0; i < count; i++) {
			final View old = i < row.getChildCount() ? row.getChildAt(i) : null;
			final Integer type = adapter.getItemViewType(i);
			// An old view is reused only when the type tagged on it equals this item's type;
			// otherwise the adapter makes a new one.
			final View view = adapter.getView(i, old != null && type.equals(old.getTag(R.id.forecast_detail_adapter_view_landscape)) ? old : null, row);
			view.setTag(R.id.forecast_detail_adapter_view_landscape, type);
			// A view the adapter handed back stays in place; a new one replaces the old one at i.
			if (view != old) {
				if (old != null) {
					row.removeViewAt(i);
				}
				row.addView(view, i);
			}
		}
	}

	/** The farthest the list may be scrolled, in pixels. */
	public void setMaxX(int maxX) {
		this.maxX = maxX;
	}

	/** Scrolls to the position once the items are laid out. */
	public void setInitialX(final int x) {
		// Posted so it runs after layout, when the row has a width to scroll into.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(x, 0);
			}
		});
	}

	@Override
	public void scrollTo(int x, int y) {
		// Only the upper limit is applied here.
		super.scrollTo(Math.min(x, maxX), y);
	}
}
