/*
 * Drives the province and city pickers and the fans filter screen under Robolectric, using the
 * city database that setUp opens. Each picker is built straight from an intent made by
 * pickerIntent. Its five extras are the current province and city codes, their names and
 * sourceType. Going by the test comments, sourceType 1 is the fans-tab entry that offers a
 * nationwide row, and 0 is the profile entry that hides it. ScreenTestSupport helpers walk from
 * the province list into the city list, find rows by name and poll until asynchronous text
 * appears. Assertions read result intents, broadcasts and spinner adapters.
 */
package com.jalrito.push.activity;

import static com.jalrito.push.activity.ScreenTestSupport.addressPosition;
import static com.jalrito.push.activity.ScreenTestSupport.idle;
import static com.jalrito.push.activity.ScreenTestSupport.openCityDb;
import static com.jalrito.push.activity.ScreenTestSupport.pickProvinceThenCity;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.util.PushConst;
import com.jalrito.push.view.BetterSpinner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The address pickers (AddressProvinceActivity, AddressCityActivity) on the shipped city database with the Baidu
 * location stand-in, and the find-fans filter screen (FindFansActivity). The age bracket picker
 * (SelectAgeActivity) is covered by PickerActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressPickerTest {

	/**
	 * Runs before every test. PushMainActivity.context is a static field; each test puts a fresh
	 * FragmentActivity in it, because no test here launches PushMainActivity to set it.
	 */
	@Before
	public void setUp() throws Exception {
		// Must come before any picker is built, since the province and city lists and the code
		// lookups read this database.
		openCityDb();
		PushMainActivity.context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	/**
	 * Covers three ways out of the province picker: a list pick, the current-city row and the
	 * nationwide row.
	 */
	@Test
	public void provinceThenCityAndCurrentCityAndNationwide() throws Exception {
		// Nothing is preselected: both codes and both names are empty. sourceType 1 makes the
		// nationwide row available.
		Intent in = pickerIntent("", "", "", "", 1);
		// Taps the province row, then the city row, and returns the intent handed back. The city
		// code 440100 shares its leading 44 with the province code 440000.
		Intent result = pickProvinceThenCity(in, "广东省", "广州市");
		assertEquals("440000", result.getStringExtra("provinceCode"));
		assertEquals("440100", result.getStringExtra("cityCode"));
		assertEquals("广东省", result.getStringExtra("province"));
		assertEquals("广州市", result.getStringExtra("city"));

		// Current city, from the location stand-in, with its codes looked up in the city database.
		AddressProvinceActivity province = Robolectric.buildActivity(AddressProvinceActivity.class, in).setup().get();
		// The location text is filled in later, so clicking it at once would act on an empty row.
		TextView location = province.findViewById(R.id.location_info);
		// waitUntil polls until the country, province and city appear joined by single spaces.
		waitUntil("the location", () -> location.getText().toString().equals("中国 广东省 广州市"));
		// Tapping the located row finishes the picker at once with RESULT_OK, with no city screen
		// in between, so the codes must come from the database lookup.
		location.performClick();
		assertTrue(province.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(province).getResultCode());
		Intent here = shadowOf(province).getResultIntent();
		assertEquals("广东省", here.getStringExtra("province"));
		assertEquals("广州市", here.getStringExtra("city"));
		assertEquals("440000", here.getStringExtra("provinceCode"));
		assertEquals("440100", here.getStringExtra("cityCode"));

		// Nationwide (offered to the fans tab, sourceType 1): four empty strings.
		province = Robolectric.buildActivity(AddressProvinceActivity.class, in).setup().get();
		// A fresh picker is needed because the previous one has finished. The nationwide row
		// answers RESULT_OK with empty strings, not with null extras.
		province.findViewById(R.id.all_location).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(province).getResultCode());
		assertEquals("", shadowOf(province).getResultIntent().getStringExtra("city"));
		assertEquals("", shadowOf(province).getResultIntent().getStringExtra("cityCode"));
	}

	/**
	 * A profile entry (sourceType 0) with Guangdong and Guangzhou already chosen.
	 */
	@Test
	public void chosenProvinceAndCityShowApartAndTheCityRowBroadcasts() throws Exception {
		// From the profile (sourceType 0): no nationwide row; the chosen province stands apart from the list.
		AddressProvinceActivity province = Robolectric
				.buildActivity(AddressProvinceActivity.class, pickerIntent("440000", "440100", "广东省", "广州市", 0))
				.setup().get();
		// With sourceType 0 the nationwide row is GONE, and the chosen province gets its own row
		// above the list.
		assertEquals(View.GONE, province.findViewById(R.id.all_location).getVisibility());
		assertEquals(View.VISIBLE, province.findViewById(R.id.province_layout).getVisibility());
		assertEquals("广东省", ((TextView) province.findViewById(R.id.provinceTextView)).getText().toString());
		ListView provinces = province.findViewById(R.id.provinceListView);
		// addressPosition gives -1 when no row matches, so the chosen province is left out of the
		// list. Another province is still there at a non-negative position.
		assertEquals(-1, addressPosition(provinces, "广东省"));
		assertTrue(addressPosition(provinces, "浙江省") >= 0);

		// Tapping the chosen-province row opens the city picker. getNextStartedActivity then gives
		// back the intent it was started with.
		province.findViewById(R.id.province_layout).performClick();
		Intent cityIntent = shadowOf(province).getNextStartedActivity();
		assertEquals("440000", cityIntent.getStringExtra("provinceCode"));
		assertEquals("440100", cityIntent.getStringExtra("cityCode"));
		// The city screen follows the same rule: the chosen city sits in city_layout and is
		// missing from cityListView.
		AddressCityActivity city = Robolectric.buildActivity(AddressCityActivity.class, cityIntent).setup().get();
		assertEquals(View.VISIBLE, city.findViewById(R.id.city_layout).getVisibility());
		assertEquals("广州市", ((TextView) city.findViewById(R.id.cityTextView)).getText().toString());
		ListView cities = city.findViewById(R.id.cityListView);
		assertEquals(-1, addressPosition(cities, "广州市"));
		assertTrue(addressPosition(cities, "深圳市") >= 0);

		// The current-city row answers by broadcast, not as a result.
		city.findViewById(R.id.city_layout).performClick();
		// The chosen-city row closes the screen and does not set a result.
		assertTrue(city.isFinishing());
		// The list holds every broadcast sent so far in this test, newest last, so only the final
		// entry is checked.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals("com.jalrito.push.pushbroadcast", update.getAction());
		assertEquals(PushConst.PUSH_TYPE_CODE.ADDRESSUPDATE_TYPE, update.getSerializableExtra("PUSH_TYPE"));
		assertEquals("440100", update.getStringExtra("cityCode"));
		assertEquals("广州市", update.getStringExtra("city"));
	}

	/**
	 * The filter screen builds its grids and spinners without the server.
	 */
	@Test
	public void findFansFilterScreen() throws Exception {
		FindFansActivity fans = Robolectric.buildActivity(FindFansActivity.class).setup().get();
		GridView grid = fans.findViewById(R.id.category_grid);
		// Thirteen category cells and six age choices.
		assertEquals(13, grid.getAdapter().getCount());

		BetterSpinner ages = fans.findViewById(R.id.spinner_age);
		assertEquals(6, ages.getAdapter().getCount());
		BetterSpinner provinces = fans.findViewById(R.id.spinner_province);
		BetterSpinner cities = fans.findViewById(R.id.spinner_city);
		// Row 0 of the province spinner is a placeholder. The city spinner stays empty until a
		// province is picked.
		assertEquals("不选", provinces.getAdapter().getItem(0));
		assertEquals(0, cities.getAdapter().getCount());
		// A linear scan for Guangdong. If the name appears twice, the last match wins.
		int gd = -1;
		for (int i = 0; i < provinces.getAdapter().getCount(); i++) {
			if ("广东省".equals(provinces.getAdapter().getItem(i))) {
				gd = i;
			}
		}
		// Greater than zero means the name was found and is not the placeholder at row 0.
		assertTrue(gd > 0);
		// Opens the drop-down, moves the list selection to Guangdong and completes it, as a tap on
		// the row would. Each idle lets the popup lay out on the main looper before the next step.
		provinces.showDropDown();
		idle();
		provinces.setListSelection(gd);
		idle();
		provinces.performCompletion(); // the drop-down row picked
		assertEquals("广东省", provinces.getText().toString());
		// Four entries: the placeholder at row 0, then Guangzhou first among Guangdong's cities.
		assertEquals(4, cities.getAdapter().getCount());
		assertEquals("不选", cities.getAdapter().getItem(0));
		assertEquals("广州市", cities.getAdapter().getItem(1));
	}

	/**
	 * Builds the starting intent for the province picker. The city picker later gets the codes
	 * passed on from it.
	 */
	private static Intent pickerIntent(String provinceCode, String cityCode, String province, String city, int sourceType) {
		return new Intent(RuntimeEnvironment.getApplication(), AddressProvinceActivity.class)
				.putExtra("provinceCode", provinceCode).putExtra("cityCode", cityCode).putExtra("province", province)
				.putExtra("city", city).putExtra("sourceType", sourceType);
	}
}
