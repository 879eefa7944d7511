package com.jalrito.push.activity;

import static com.jalrito.push.StandInServer.json;
import static com.jalrito.push.StandInServer.post;
import static com.jalrito.push.activity.ScreenTestSupport.idle;
import static com.jalrito.push.activity.ScreenTestSupport.next;
import static com.jalrito.push.activity.ScreenTestSupport.pickProvinceThenCity;
import static com.jalrito.push.activity.ScreenTestSupport.started;
import static com.jalrito.push.activity.ScreenTestSupport.text;
import static com.jalrito.push.activity.ScreenTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalrito.push.R;
import com.jalrito.push.StandInServer;
import com.jalrito.push.StandInServer.Session;
import com.jalrito.push.server.Store;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyInfomationActivityTest {

	@Rule
	public StandInServer server = new StandInServer();

	/** The picked activity hands its result back to the screen that started it. */
	private static void answer(Activity screen, Activity picker) {
		// receiveResult matches the picker's intent against those the screen started, to find the
		// request it answers.
		shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/**
	 * Reads the user record while holding the store's lock.
	 */
	private static Store.User user(Session s) {
		synchronized (StandInServer.store()) {
			return s.user();
		}
	}

	/**
	 * Opens the edit screen for one field from its row, types the value and saves; the caller
	 * polls the server for the outcome.
	 */
	private static void edit(Activity screen, int row, Class<? extends Activity> type, int field, String value) {
		screen.findViewById(row).performClick();
		Activity edit = next(screen, type);
		((EditText) edit.findViewById(field)).setText(value);
		edit.findViewById(R.id.save).performClick();
	}

	@Test
	public void aProfileWithoutGenderOrAddressShowsThemUnset() {
		Session me = StandInServer.signIn("me2blank");
		MyInfomationActivity screen = Robolectric.buildActivity(MyInfomationActivity.class).setup().get();
		waitUntil(() -> me.userCode.equals(text(screen, R.id.my_code)));
		// A missing gender shows as an empty label, and a missing address swaps the address text
		// for its no-data view.
		assertEquals("", text(screen, R.id.my_sex));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.my_address_nodata).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.my_address).getVisibility());
	}

	@Test
	public void theCameraAndTheCropGetThePhotoThroughTheAppsFileProvider() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StandInServer.signIn("me2camera");
		MyInfomationActivity screen = Robolectric.buildActivity(MyInfomationActivity.class).setup().get();
		screen.findViewById(R.id.my_img_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 拍照
		idle();
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// a file:// address handed to another app ends this one on Android 7 and later
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", photo.getScheme());
		// The camera returns no data; the crop must reuse the same content Uri and grant read
		// permission to whichever app handles it.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals(photo, crop.getData());
		assertTrue((crop.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void showsTheServerProfileAndSavesEachChange() throws Exception {
		Session me = StandInServer.signIn("me2info");
		// The profile is written on the server before the screen is built, so the first load shows
		// these values.
		post("updateUserInfo", me, json("name", "小美", "weixinNbr", "mei_wx", "gender", 2, "country", "中国",
				"province", "440000", "city", "440300", "signature", "你好", "age", "90后"));

		MyInfomationActivity screen = Robolectric.buildActivity(MyInfomationActivity.class).setup().get();
		// Age is polled as the sign that the load has finished before the other labels are read.
		waitUntil(() -> "90后".equals(text(screen, R.id.my_age)));
		assertEquals("小美", text(screen, R.id.my_name));
		assertEquals(me.userCode, text(screen, R.id.my_code));
		assertEquals("mei_wx", text(screen, R.id.weixin_code));
		assertEquals("女", text(screen, R.id.my_sex));
		assertEquals("广东省 深圳市", text(screen, R.id.my_address));
		assertEquals("你好", text(screen, R.id.my_signature));

		// The name is typed with surrounding spaces and must be saved trimmed.
		edit(screen, R.id.my_name_layout, ChangeNameActivity.class, R.id.user_name, " 美美 ");
		waitUntil(() -> "美美".equals(user(me).name));
		assertEquals("美美", text(screen, R.id.my_name));

		edit(screen, R.id.my_signature_layout, ChangeSignatureActivity.class, R.id.signature, "天天开心");
		waitUntil(() -> "天天开心".equals(user(me).signature));
		assertEquals("天天开心", text(screen, R.id.my_signature));

		edit(screen, R.id.weixin_code_layout, ChangeWeixinCodeActivity.class, R.id.weixin_code, "mei_2");
		waitUntil(() -> "mei_2".equals(user(me).weixinNbr));
		assertEquals("mei_2", text(screen, R.id.weixin_code));

		screen.findViewById(R.id.my_sex_layout).performClick();
		// The gender dialog saves its pick at once: man gives gender 1 and shows as 男.
		ShadowDialog.getLatestDialog().findViewById(R.id.man).performClick();
		waitUntil(() -> user(me).gender == 1);
		assertEquals("男", text(screen, R.id.my_sex));

		screen.findViewById(R.id.my_age_layout).performClick();
		SelectAgeActivity age = next(screen, SelectAgeActivity.class);
		age.findViewById(R.id.age_80).performClick();
		age.findViewById(R.id.commit).performClick();
		// SelectAgeActivity is built for real, and its result goes back through answer.
		answer(screen, age);
		waitUntil(() -> "80后".equals(user(me).age));
		assertEquals("80后", text(screen, R.id.my_age));

		// address: another province, then one of its cities
		screen.findViewById(R.id.my_address_layout).performClick();
		Intent picker = started(screen);
		// The picker's result carries a province and a city; both codes must be saved and shown as
		// names.
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, pickProvinceThenCity(picker, "浙江省", "杭州市"));
		waitUntil(() -> "330100".equals(user(me).city));
		assertEquals("330000", user(me).province);
		assertEquals("浙江省 杭州市", text(screen, R.id.my_address));
		// the other fields went along unchanged
		assertEquals("美美", user(me).name);
		assertEquals("80后", user(me).age);
	}

	/** Taps the row, picks "相册" (gallery), then answers the gallery and the crop; returns the cropped photo. */
	private static Bitmap pickPhoto(Activity screen, int row) {
		screen.findViewById(row).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The same bitmap object is returned so the caller can assertSame it against what the
		// screen shows.
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		return photo;
	}

	@Test
	public void avatarAndWeixinQrImageAreUploadedAndShown() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Session me = StandInServer.signIn("me2img");
		MyInfomationActivity screen = Robolectric.buildActivity(MyInfomationActivity.class).setup().get();
		waitUntil(() -> me.userCode.equals(text(screen, R.id.my_code)));

		Bitmap avatar = pickPhoto(screen, R.id.my_img_layout);
		assertSame(avatar, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.my_img)).getDrawable()).getBitmap());
		// The avatar address ends in the image id, which is looked up in the store to prove the
		// upload arrived.
		waitUntil(() -> !user(me).imageUrl.isEmpty());
		String id = user(me).imageUrl.substring(user(me).imageUrl.lastIndexOf('/') + 1);
		synchronized (StandInServer.store()) {
			assertNotNull(StandInServer.store().image(id));
		}

		Bitmap qr = pickPhoto(screen, R.id.weixin_code_img_layout);
		assertSame(qr, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.weixin_code_img)).getDrawable()).getBitmap());
		// The QR image is stored by user id, not on the user record.
		waitUntil(() -> {
			synchronized (StandInServer.store()) {
				return StandInServer.store().weixinImage(me.userId) != null;
			}
		});

		// the next visit shows the QR image from the server and keeps the server's avatar address for the "me" tab
		screen.findViewById(R.id.back).performClick();
		MyInfomationActivity again = Robolectric.buildActivity(MyInfomationActivity.class).setup().get();
		ImageView wx = again.findViewById(R.id.weixin_code_img);
		waitUntil(() -> wx.getDrawable() != null && me.userCode.equals(text(again, R.id.my_code)));
		// The reloaded QR view is tagged with the server address it was fetched from.
		assertEquals(StandInServer.baseUrl() + "image/weixin/" + me.userId, wx.getTag());
		again.findViewById(R.id.back).performClick();
		// Leaving the screen must leave the server's avatar address in the push preferences under
		// userImg.
		assertEquals(user(me).imageUrl,
				RuntimeEnvironment.getApplication().getSharedPreferences("push", 0).getString("userImg", ""));
	}
}
