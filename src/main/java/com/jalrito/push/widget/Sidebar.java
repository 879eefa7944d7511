/*
 * Draws 27 index labels down the view. On touch it maps the finger to a label, shows it in the
 * sibling TextView floating_header, and scrolls the attached ListView to the first row of the
 * matching section. The adapter must implement SectionIndexer, possibly inside a
 * HeaderViewListAdapter. onTouchEvent drives the flow: DOWN looks up the header view once and
 * shows it, DOWN and MOVE both update the text and the scroll, and UP or CANCEL hide it again.
 */
package com.jalrito.push.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalrito.push.R;

/**
 * A-Z index bar for a ListView whose adapter is a SectionIndexer with letter sections. Touching a
 * letter scrolls the list to that letter's first row and shows the letter in the sibling
 * TextView R.id.floating_header while the finger is down.
 */
public class Sidebar extends View {

	private static final String[] SECTIONS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView mListView;
	private TextView header;

	public Sidebar(Context context) {
		super(context);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Sidebar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// One band of the height per label.
		float height = getHeight() / (float) SECTIONS.length;
		float density = getResources().getDisplayMetrics().density;
		paint.setColor(0xFF666666);
		paint.setTextSize(Math.min(height * 0.8f, 14 * density));
		// With centred alignment the x passed to drawText is the middle of the label.
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < SECTIONS.length; i++) {
			canvas.drawText(SECTIONS[i], getWidth() / 2f, height * i + height / 2 + paint.getTextSize() / 3, paint);
		}
	}

	private int sectionForPoint(float y) {
		// Ten px bands: y = 35 gives 3, "D". Positions above or below the view are clamped to "A"
		// or "#".
		int index = (int) (y / (getHeight() / (float) SECTIONS.length));
		if (index < 0) {
			index = 0;
		}
		if (index > SECTIONS.length - 1) {
			index = SECTIONS.length - 1;
		}
		return index;
	}

	private void setHeaderTextAndScroll(MotionEvent event) {
		// The header text changes even when no list is attached.
		String headerString = SECTIONS[sectionForPoint(event.getY())];
		if (header != null) {
			header.setText(headerString);
		}
		if (mListView == null || mListView.getAdapter() == null) {
			return;
		}
		ListAdapter adapter = mListView.getAdapter();
		int headers = 0;
		// ListView wraps its adapter once header or footer views are added; the wrapped adapter
		// holds the sections.
		if (adapter instanceof HeaderViewListAdapter) {
			headers = ((HeaderViewListAdapter) adapter).getHeadersCount();
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// An adapter that is not a SectionIndexer throws ClassCastException here.
		SectionIndexer sectionIndexer = (SectionIndexer) adapter;
		Object[] adapterSections = sectionIndexer.getSections();
		// The match uses equals with a String, so sections must be Strings to be found. A letter
		// with no section leaves the list where it is.
		for (int i = adapterSections.length - 1; i > -1; i--) {
			if (adapterSections[i].equals(headerString)) {
				// Section positions count only the adapter's rows, so the list's header rows are
				// added to reach the right list position.
				mListView.setSelection(headers + sectionIndexer.getPositionForSection(i));
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The header is looked up among the parent's children on the first touch and kept, so
			// later touches skip the search.
			if (header == null) {
				header = (TextView) ((View) getParent()).findViewById(R.id.floating_header);
			}
			setHeaderTextAndScroll(event);
			if (header != null) {
				header.setVisibility(View.VISIBLE);
			}
			setBackgroundColor(0x33000000);
			return true;
		case MotionEvent.ACTION_MOVE:
			setHeaderTextAndScroll(event);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (header != null) {
				header.setVisibility(View.INVISIBLE);
			}
			setBackgroundColor(Color.TRANSPARENT);
			return true;
		}
		// Only actions other than DOWN, MOVE, UP and CANCEL reach the default handling.
		return super.onTouchEvent(event);
	}
}
