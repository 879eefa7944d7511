package com.jalrito.push.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.db.PushDBManager;
import com.jalrito.push.model.AddressInfo;
import com.jalrito.push.util.CityDBManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the screen tests share: waiting for the worker threads, toasts, list rows, texts, the next screen, the
 * main screen's fragments, the gallery and the address pickers. Server-side helpers are StandInServer's.
 */
final class ScreenTestSupport {

	/**
	 * Signs in as that user on the server and in the prefs. The local contact database is opened per user and
	 * kept in a static: it is closed first, as logging out does, so that the screens open this user's file.
	 */
	static StandInServer.Session signIn(String wxAccount) {
		PushDBManager.getInstance().closeDB();
		return StandInServer.signIn(wxAccount);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds (worker threads answer through it), 10 s at most. */
	static void waitUntil(BooleanSupplier cond) {
		waitUntil("the screen", cond);
	}

	static void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	static void waitForToast(String text) {
		waitUntil("toast " + text, () -> text.equals(toast()));
	}

	/** The list's own adapter, without the header and footer rows. */
	static BaseAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/** Row i as the list shows it. */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	/** The rows of the list parent holds (-1 while it has none or no adapter). */
	static int count(View parent, int listId) {
		ListView list = (ListView) parent.findViewById(listId);
		return list == null || list.getAdapter() == null ? -1 : rows(list).getCount();
	}

	/** Taps row i (XListView's header is position 0). */
	static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i + 1, i);
	}

	/** The row on screen (after a layout pass) whose textId view shows text. */
	static View rowShowing(ListView list, int textId, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(textId);
			if (t != null && text.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types into the box (which then has the focus) and presses the keyboard's search key. */
	static void search(EditText box, String text) {
		box.setText(text);
		box.requestFocus();
		shadowOf((Activity) box.getContext()).setCurrentFocus(box);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The intent of the next activity from started. */
	static Intent started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** Builds and shows the activity from started next, checking it is type. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The fragment of that type the manager holds. */
	static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
		for (Fragment f : fm.getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Taps the screen's picselect button and answers as the device's gallery does: a picked image whose file
	 * (MediaStore's DATA column, which the screens read) is picture.
	 */
	static void pickFromGallery(Activity screen, File picture) {
		Gallery.path = picture.getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		screen.findViewById(R.id.picselect).performClick();
		Intent pick = started(screen);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
	}

	/**
	 * Taps the screen's photoselect button; returns where the camera is told to put the photo. A file://
	 * address there ends the app on Android 7 and later, so it has to be a content:// one.
	 */
	static Uri cameraOutput(Activity screen) {
		screen.findViewById(R.id.photoselect).performClick();
		Intent camera = started(screen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	/** The device's gallery (a stand-in): answers every query with the picked image's file path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---- the address pickers

	/** Opens the shipped city database afresh (CityDBManager keeps its first instance; each test has its own app). */
	static void openCityDb() throws Exception {
		if (CityDBManager.getInstance() != null) {
			CityDBManager.getInstance().closeDatabase();
		}
		Field self = CityDBManager.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
		CityDBManager.onInit(RuntimeEnvironment.getApplication());
		assertNotNull(CityDBManager.getInstance().queryAddressByName("广州市"));
	}

	/** Runs the province picker started with in: taps the province row, then the city row; returns its result. */
	static Intent pickProvinceThenCity(Intent in, String provinceName, String cityName) {
		AddressProvinceActivity province = Robolectric.buildActivity(AddressProvinceActivity.class, in).setup().get();
		ListView provinces = province.findViewById(R.id.provinceListView);
		int p = addressPosition(provinces, provinceName);
		assertTrue(provinceName, p >= 0);
		provinces.performItemClick(null, p, p);
		Intent cityIntent = shadowOf(province).getNextStartedActivity();
		assertEquals(AddressCityActivity.class.getName(), cityIntent.getComponent().getClassName());
		AddressCityActivity city = Robolectric.buildActivity(AddressCityActivity.class, cityIntent).setup().get();
		ListView cities = city.findViewById(R.id.cityListView);
		int c = addressPosition(cities, cityName);
		assertTrue(cityName, c >= 0);
		cities.performItemClick(null, c, c);
		assertTrue(city.isFinishing());
		shadowOf(province).receiveResult(cityIntent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
		assertTrue(province.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(province).getResultCode());
		return shadowOf(province).getResultIntent();
	}

	/** The position of the place with that name in a picker's list, or -1. */
	static int addressPosition(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (name.equals(((AddressInfo) a.getItem(i)).getName())) {
				return i;
			}
		}
		return -1;
	}

	private ScreenTestSupport() {
	}
}
