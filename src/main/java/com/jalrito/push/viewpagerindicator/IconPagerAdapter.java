package com.jalrito.push.viewpagerindicator;

/**
 * Page data for an icon indicator: an icon and a numeric value per page index.
 */
public interface IconPagerAdapter {

	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);

	/**
	 * Get resources value representing the page at {@code index} in the adapter
	 */
	long getTotalValue( int index ) ;
	
	// From PagerAdapter
	int getCount();

}
