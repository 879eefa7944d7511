/*
 * Shows a grid of categories with icons, marks the caller's current choice and returns the chosen
 * index to the caller as the "category_position" extra. onCreate builds the GridItem list from the
 * intent's extras. GridAdapter renders that same list, so GridItemClick only flips the checked
 * flags on the items and calls notifyDataSetChanged to redraw. A tap on an unchecked item returns
 * at once. The confirm button returns whatever index is held when it is pressed, including -1.
 */
package com.jalrito.push.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrito.push.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends Activity{
	/**
	 * Filled in onCreate from R.array.category_title_array; the title at index i is paired with
	 * mImgIds[i].
	 */
	String[] mTitles;  
	
	/**
	 * One icon per title, in the same order as the title array, so both arrays must be kept in
	 * step.
	 */
	private int[] mImgIds = new int[] { R.drawable.icon_skirt,
			R.drawable.icon_shoes, R.drawable.icon_suit, R.drawable.icon_bag,
			R.drawable.icon_makeup, R.drawable.icon_furniture,
			R.drawable.icon_baby, R.drawable.icon_food,
			R.drawable.icon_jewellery, R.drawable.icon_health,
			R.drawable.icon_money, R.drawable.icon_more, R.drawable.icon_all };
	private ImageView doBack;
	private TextView doConfirm;
	private GridView mGridView;
	private GridAdapter mGridAdapter;
	private List<GridItem> mGridItem = new ArrayList<GridItem>();
	/**
	 * Index of the checked item in mGridItem, or -1 when none is checked; it is the value sent
	 * back as "category_position".
	 */
	private int mCategotyPosition = -1;
	/**
	 * Read from the "bQuery" extra, default true; when it is false the grid leaves out the last
	 * title.
	 */
	private boolean bQuery = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		bQuery=getIntent().getBooleanExtra("bQuery", true);
		mCategotyPosition=getIntent().getIntExtra("categoryPosition", -1);
		String currentCategory=getIntent().getStringExtra("currentCategory");
		mTitles= this.getResources().getStringArray(R.array.category_title_array);
		// Title list parallel to mGridItem, used only to look up currentCategory by its text.
		ArrayList<String> list = new ArrayList<String>();
		if(bQuery){
			for (int i = 0; i < mTitles.length; i++) {
				GridItem item = new GridItem(mTitles[i], mImgIds[i],
						R.drawable.btn_checked, false);
				mGridItem.add(item);
				list.add(mTitles[i]);
			}
		}else{
			// the last entry is only offered when querying
			for (int i = 0; i < mTitles.length-1; i++) {
				GridItem item = new GridItem(mTitles[i], mImgIds[i],
						R.drawable.btn_checked, false);
				mGridItem.add(item);
				list.add(mTitles[i]);
			}
		}
		// The bounds check skips a missing extra (-1) and an index beyond the grid, such as the
		// last index when bQuery is false.
		if(mCategotyPosition>-1&&mCategotyPosition<mGridItem.size()){
			mGridItem.get(mCategotyPosition).setChecked(true);
		}
		if(currentCategory!=null){
			// A non-null currentCategory takes over mCategotyPosition. If its text matches no
			// title, indexOf gives -1 and the position is cleared even when categoryPosition was
			// passed, while the item checked from categoryPosition stays checked.
			mCategotyPosition=list.indexOf(currentCategory);
			if(mCategotyPosition>-1)
			mGridItem.get(mCategotyPosition).setChecked(true);
		}
		
		doBack = (ImageView) findViewById(R.id.category_back);
		doConfirm = (TextView) findViewById(R.id.category_confirm);
		OnTopButtonClick btnClick = new OnTopButtonClick();
		doBack.setOnClickListener(btnClick);
		doConfirm.setOnClickListener(btnClick);
		
		mGridView = (GridView) findViewById(R.id.category_grid);
		// The adapter holds a reference to mGridItem itself, so later setChecked calls on these
		// items show up after notifyDataSetChanged.
		mGridAdapter=new GridAdapter(getApplicationContext(),mGridItem);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(new GridItemClick());
	}
	
	/**
	 * Caches the three child views of a grid cell so that recycled cells skip findViewById.
	 */
	private class ViewHolder {
		public TextView title;
		public ImageView image;
		public ImageView check;
	}

	private class GridAdapter extends BaseAdapter {
		private Context mContext;
		private List<GridItem> mListItem;

		public GridAdapter(Context ctx, List<GridItem> gridItem) {
			this.mContext = ctx;
			this.mListItem =  gridItem;
		}

		@Override
		public int getCount() {
			return mListItem.size();
		}

		@Override
		public Object getItem(int position) {
			return mListItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a cell only when no recycled view is given and stores the ViewHolder as its
		 * tag. Every call then rebinds the icon, title and check mark from the item at position,
		 * so a recycled cell never keeps the previous item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.category_grid_item, parent,false);
				
				viewHolder = new ViewHolder();
				
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.category_item_image);
				viewHolder.check = (ImageView) convertView.findViewById(R.id.category_item_checkbox);
				viewHolder.title = (TextView) convertView.findViewById(R.id.category_grid_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			int res = mListItem.get(position).getImageId();
			viewHolder.image.setImageResource(res);
			viewHolder.title.setText(mListItem.get(position).getTitle());
			boolean isChecked = mListItem.get(position).isChecked();
			if(isChecked){
				viewHolder.check.setVisibility(View.VISIBLE);
			}else{
				viewHolder.check.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Data for one grid cell: title, icon resource, check-mark resource and checked flag.
	 */
	class GridItem{
		private String title;
		private int imageId;
		private int checkId;
		private boolean isChecked;
		public GridItem(String title,int imageId,int checkId,boolean isChecked){
			this.title=title;
			this.imageId=imageId;
			this.checkId=checkId;
			this.isChecked=isChecked;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public int getImageId() {
			return imageId;
		}
		public void setImageId(int imageId) {
			this.imageId = imageId;
		}
		public int getCheckId() {
			return checkId;
		}
		public void setCheckId(int checkId) {
			this.checkId = checkId;
		}
		public boolean isChecked() {
			return isChecked;
		}
		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
		
	}
	
	private class GridItemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Tapping the checked item unchecks it and clears mCategotyPosition; tapping any
			// other item moves the check there and returns that index at once.
			if(mGridItem.get(position).isChecked()){
				mGridItem.get(position).setChecked(false);
				mCategotyPosition=-1;
			}else{
				// Clears the previous check first; the bounds test skips this when nothing was
				// checked (-1).
				if(mCategotyPosition>-1&&mCategotyPosition<mGridItem.size())
				mGridItem.get(mCategotyPosition).setChecked(false);
				mCategotyPosition=position;
				mGridItem.get(position).setChecked(true);
				Intent intent = new Intent();
				intent.putExtra("category_position", mCategotyPosition);
				CategoryActivity.this.setResult(RESULT_OK, intent);
				CategoryActivity.this.finish();
				
			}
			// Redraws the grid after an uncheck; after a new pick the activity is already
			// finishing.
			mGridAdapter.notifyDataSetChanged();
		}
	}
	private class OnTopButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.category_back:
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
				CategoryActivity.this.finish();
				break;
			case R.id.category_confirm:
				Intent intent = new Intent();
				// Sends mCategotyPosition as it is, which is -1 after the picked item was
				// unchecked.
				intent.putExtra("category_position", mCategotyPosition);
				CategoryActivity.this.setResult(RESULT_OK, intent);
				CategoryActivity.this.finish();
				break;
			}
		}
	}
}
