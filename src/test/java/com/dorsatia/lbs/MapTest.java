/*
 * Drives GoogleMapActivity against a running server and checks which overlays it draws. Each test
 * places other members through open Phone connections at its own longitude. It logs in as a new
 * member through the app, then feeds GPS fixes and reads the map's overlays back as one string
 * such as "id:nv distanceCircle1000 me0". The static counter gives each test instance its own
 * longitude. The online map keeps the members' phones open until the @After method closes them.
 */
package com.dorsatia.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsatia.lbs.activities.ChatActivity;
import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.manage.map.MyOverItem;
import com.dorsatia.lbs.manage.map.OnlineUser;
import com.dorsatia.lbs.net.interactive.Phone;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.service.LBSApplication;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Nearby members on the map, the distance and filter dialogs, the member card.
 * Each test has its own spot on the earth (a degree of longitude apart), so members placed by
 * other tests on the same server stay out of reach.
 */
public class MapTest extends AppTest {

	/**
	 * Members are placed north of this latitude; 0.001 degree is about 111 m, so an offset of
	 * 0.002 (about 222 m) falls inside the default 1000 circle and 0.027 (about 3 km) falls
	 * outside it.
	 */
	private static final double LAT = 39.9;
	/**
	 * Shared by all instances: JUnit makes a new instance for each test, so each one takes the
	 * next longitude (10, 11, 12, ...) in run order.
	 */
	private static int spots;
	/**
	 * Member id to the phone that keeps that member online; a member whose phone is closed is
	 * shown as offline, with a marker name ending in 0.
	 */
	private final Map<String, Phone> online = new HashMap<String, Phone>();
	private double lon = 10 + spots++;

	/**
	 * Closes each phone still open so this test's members leave the server.
	 */
	@After
	public void leave() throws Exception {
		for (Phone phone : online.values()) {
			phone.close();
		}
	}

	/**
	 * The far member's own query from the same point returns the logged-in member first, which
	 * shows the map reported the fix. Moving far to about 445 m and pressing sxBt redraws both
	 * members, with nan as the male marker. A fix 111 m away leaves the center alone until dwBt
	 * recenters it. Back does not finish the activity, and destroying it removes every location
	 * listener and lets mapThread end.
	 */
	@Test
	public void aFixReportsThePositionAndDrawsTheMembersAround() throws Exception {
		String near = member("小红", "女", LAT + 0.002, true, null);
		String far = member("小刚", "男", LAT + 0.027, true, null);
		GoogleMapActivity map = me(null);
		fix(map, LAT, lon);
		shows(map, near + ":nv distanceCircle1000 me0");
		JSONArray around = online.get(far).ask("GoogleMapService", xml("getOnlineUserList", far,
				LAT, lon) + "<distance>100</distance></data>").getJSONArray("array");
		assertEquals(LBSApplication.instance.getMemberInfo().getId(),
				around.getJSONObject(0).getString("id"));

		place(far, LAT + 0.004);
		map.findViewById(R.id.sxBt).performClick();
		shows(map, near + ":nv " + far + ":nan distanceCircle1000 me0");

		MapView view = map.findViewById(R.id.MapView01);
		fix(map, LAT + 0.001, lon);
		assertEquals(new GeoPoint((int) (LAT * 1E6), (int) (lon * 1E6)), view.getMapCenter());
		map.findViewById(R.id.dwBt).performClick();
		assertEquals(new GeoPoint((int) ((LAT + 0.001) * 1E6), (int) (lon * 1E6)), view.getMapCenter());
		map.onBackPressed();
		assertFalse(map.isFinishing());

		Thread refresh = (Thread) field(map, "mapThread");
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(map);
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		refresh.join(5000);
		assertFalse(refresh.isAlive());
	}

	/**
	 * With the connection stopped, any request raises the error dialog at once, so the dialog's
	 * presence shows whether a fix was reported.
	 */
	@Test
	public void onlyAFixFiveHundredMetresFromTheLastOneReportsAgain() throws Exception {
		String near = member("小红", "女", LAT + 0.002, true, null);
		GoogleMapActivity map = me(null);
		fix(map, LAT, lon);
		shows(map, near + ":nv distanceCircle1000 me0");
		// the connection is gone: every request the map tries now shows the network error at once
		PostOffice.getPostOffice().stopWork();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		fix(map, LAT + 0.004, lon); // 445 m
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		fix(map, LAT + 0.008, lon); // 445 m from the last fix, 890 m from the reported one
		dialog("网络异常~~~~!");
	}

	/**
	 * A slider value of 5 gives a 5000 circle, which takes in the far member at about 3 km; a
	 * value of 0 comes back as progress 1, so the circle returns to 1000.
	 */
	@Test
	public void theDistanceDialogAsksAgainWithTheRadiusInMetres() throws Exception {
		String near = member("小红", "女", LAT + 0.005, true, null);
		String far = member("小刚", "男", LAT + 0.027, true, null);
		GoogleMapActivity map = me(null);
		fix(map, LAT, lon);
		shows(map, near + ":nv distanceCircle1000 me0");
		distance(map, 5);
		shows(map, near + ":nv " + far + ":nan distanceCircle5000 me0");
		SeekBar bar = distance(map, 0);
		assertEquals(1, bar.getProgress());
		shows(map, near + ":nv distanceCircle1000 me0");
	}

	/**
	 * A and C are online, B and D offline, and the logged-in member's chess sits in interest3.
	 * After item 1, all four show, with 0 on the offline markers. Item 0 is then ticked as well,
	 * so offline B stays and only the chess members remain, whatever slot holds their interest.
	 */
	@Test
	public void offlineMembersShowOnlyWhenAskedAndInterestKeepsThoseSharingOne() throws Exception {
		String a = member("A", "女", LAT + 0.001, true, "interest1:\"chess\"");
		String b = member("B", "男", LAT + 0.002, false, "interest2:\"chess\"");
		String c = member("C", "男", LAT + 0.003, true, "interest1:\"go\"");
		String d = member("D", "女", LAT + 0.004, false, "interest1:\"go\"");
		GoogleMapActivity map = me("interest3:\"chess\"");
		fix(map, LAT, lon);
		shows(map, a + ":nv " + c + ":nan distanceCircle1000 me0");
		filter(map, 1); // 离线用户
		shows(map, a + ":nv " + b + ":nan0 " + c + ":nan " + d + ":nv0 distanceCircle1000 me0");
		filter(map, 0); // 兴趣匹配
		shows(map, a + ":nv " + b + ":nan0 distanceCircle1000 me0");
	}

	/**
	 * After the card closes, a new member appears only once sxBt refreshes. Its chat button opens
	 * ChatActivity with the member as the Friend extra. With the connection stopped, a tap gives
	 * the error dialog instead of the card.
	 */
	@Test
	public void tappingAMarkerShowsTheMembersCardThenTheChat() throws Exception {
		String id = member("小红", "女", LAT + 0.0005, true,
				"interest1:\"读书\",interest2:\"旅游\",sign:\"你好\"");
		GoogleMapActivity map = me(null);
		fix(map, LAT, lon);
		shows(map, id + ":nv distanceCircle1000 me0");
		AlertDialog card = tap(map, LAT + 0.0005);
		assertEquals("小红", ((TextView) card.findViewById(R.id.map_userName)).getText().toString());
		assertEquals(R.drawable.female,
				resId(((ImageView) card.findViewById(R.id.map_sex)).getDrawable()));
		assertEquals("读书,旅游", ((TextView) card.findViewById(R.id.map_interest)).getText().toString());
		assertEquals("你好", ((TextView) card.findViewById(R.id.map_sign)).getText().toString());
		card.findViewById(R.id.map_back).performClick();
		assertFalse(card.isShowing());
		String other = member("小刚", "男", LAT + 0.003, true, null);
		map.findViewById(R.id.sxBt).performClick(); // the map takes its answers again
		shows(map, id + ":nv " + other + ":nan distanceCircle1000 me0");

		tap(map, LAT + 0.0005).findViewById(R.id.map_chatWith).performClick();
		ChatActivity chat = next(map);
		assertEquals(id, ((Friend) chat.getIntent().getSerializableExtra("friend")).getFriendID());
		assertEquals("小红", ((TextView) chat.findViewById(R.id.textView1)).getText().toString());
		PostOffice.getPostOffice().stopWork(); // a card asked for with no connection
		touch(map, LAT + 0.0005);
		dialog("网络异常~~~~");
	}

	/** Registers a member at (lat, this test's longitude), its profile changed by modify. */
	private String member(String nick, String sex, double lat, boolean stays, String modify)
			throws Exception {
		// Each member gets a fresh login name and the password secret1.
		Phone phone = new Phone();
		String id = phone.register(newName(), "secret1", nick, sex);
		// Put in the map before place, which looks the phone up by id.
		online.put(id, phone);
		place(id, lat);
		if (modify != null) {
			// modify is spliced into the JSON object as extra fields, for example
			// interest1:"chess".
			phone.ask("modifyMember", "{memberid:\"" + id + "\"," + modify + "}");
		}
		if (!stays) {
			// Closing after placing leaves the member stored with a position but offline.
			online.remove(id).close();
		}
		return id;
	}

	/** Moves an online member, as GoogleMapActivity.updateLocation reports a position. */
	private void place(String id, double lat) throws Exception {
		// Uses this test's longitude; adds no fields of its own and only closes the data element.
		online.get(id).ask("GoogleMapService", xml("updateLocation", id, lat, lon) + "</data>");
	}

	/**
	 * Leaves data open so callers can append fields before closing it; doubles print through
	 * Double.toString, for example 39.902.
	 */
	private static String xml(String method, String id, double lat, double lon) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><data><method>" + method
				+ "</method><memberId>" + id + "</memberId><longitude>" + lon
				+ "</longitude><latitude>" + lat + "</latitude>";
	}

	/** A new member, its profile changed by modify, logged in on the map. */
	private GoogleMapActivity me(String modify) throws Exception {
		String name = newName();
		Phone phone = new Phone();
		// The logged-in member is always nickname 我 and male.
		String id = phone.register(name, "secret1", "我", "男");
		if (modify != null) {
			phone.ask("modifyMember", "{memberid:\"" + id + "\"," + modify + "}");
		}
		// Closed before the app logs in, so only the activity's session remains for this member.
		phone.close();
		return loginAs(name, "secret1");
	}

	/** A fix from GPS, six seconds (the map's least interval) after the last. */
	private static void fix(GoogleMapActivity map, double lat, double lon) {
		// Advances the main looper's clock so the next fix is not dropped by the minimum interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		// Both the wall-clock time and the elapsed-realtime stamp are set, so the fix carries
		// current timestamps.
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(loc);
		// Runs the work the fix posted, such as the request and the redraw, before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the distance dialog, moves its slider to km and confirms. */
	private static SeekBar distance(GoogleMapActivity map, int km) {
		map.findViewById(R.id.jlBt).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = d.findViewById(R.id.seekBar);
		// The slider value is in kilometres; the map's radius in metres is what shows up as
		// distanceCircle5000.
		bar.setProgress(km);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returned so the caller can read the progress the dialog settled on after confirming.
		return bar;
	}

	/** Opens the filter dialog, ticks item i and confirms. */
	private static void filter(GoogleMapActivity map, int i) {
		map.findViewById(R.id.glBt).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Toggles the item, so ticks from earlier calls stay unless the same item is clicked
		// again.
		shadowOf(d).clickOnItem(i);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps just above the point (a marker stands on its point) and waits for the card. */
	private AlertDialog tap(GoogleMapActivity map, double lat) throws Exception {
		touch(map, lat);
		// The latest dialog must both be showing and hold map_userName, so an error or other
		// dialog does not count as the card.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.map_userName) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps just above the point: a marker stands on its point. */
	private void touch(GoogleMapActivity map, double lat) {
		MapView view = map.findViewById(R.id.MapView01);
		// Without a layout the view has no size and its projection cannot place points in pixels.
		view.layout(0, 0, 480, 800);
		Point at = view.getProjection().toPixels(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)),
				null);
		// A lone ACTION_UP with down and event time 0 and no meta state; 5 px up from the point
		// lands on the marker.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
	}

	/** Waits for the map's overlays to be, in order, as expected. */
	private static void shows(GoogleMapActivity map, String expected) throws Exception {
		try {
			// Polls until the overlay string matches, since requests and redraws run off the test
			// thread.
			waitFor(() -> expected.equals(overlays(map)));
		} catch (AssertionError e) {
			// On timeout, compares once more so the failure shows the expected and actual strings.
			assertEquals(expected, overlays(map));
		}
	}

	/** Each overlay: a member's id and marker, or the circle or "me" with its radius. */
	private static String overlays(GoogleMapActivity map) throws Exception {
		StringBuilder s = new StringBuilder();
		// Overlays are read in the MapView's own order, so the expected strings fix that order
		// too.
		for (Overlay o : ((MapView) map.findViewById(R.id.MapView01)).getOverlays()) {
			if (o instanceof MyOverItem) {
				// For example "id:nv": the member's id and the resource entry name of the marker's
				// drawable.
				s.append(((OnlineUser) field(o, "user")).id).append(':').append(map.getResources()
						.getResourceEntryName(resId((Drawable) field(o, "marker"))));
			} else {
				// Every other overlay prints its type and distance fields, for example
				// "distanceCircle1000" or "me0".
				s.append(field(o, "type")).append(field(o, "distance"));
			}
			s.append(' ');
		}
		// Drops the last space; with no overlays the result is the empty string.
		return s.toString().trim();
	}

	private static int resId(Drawable d) {
		// Robolectric records which resource id the drawable was created from.
		return shadowOf(d).getCreatedFromResId();
	}

	private static Object field(Object o, String name) throws Exception {
		// Looks only at the object's own class, so a field declared in a superclass throws
		// NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
