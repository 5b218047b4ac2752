package com.dorsatia.lbs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.activities.WelcomeActivity;
import com.dorsatia.lbs.net.interactive.Phone;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.socketsupply.SocketManager;
import com.dorsatia.lbs.net.socketsupply.SocketManagerImpl;
import com.dorsatia.lbs.stub.LbsServer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests that run the app as a device would: Robolectric makes the manifest's
 * Application, the server stand-in listens at SERVER_ADDR, and each test starts from a new
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final int PORT = 17070;

	private static LbsServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			try {
				server = LbsServer.start(PORT);
			} catch (BindException e) {
				// already running: started by an earlier sandbox or by hand
			}
		}
		resetConnection();
	}

	@After
	public void closeConnection() throws Exception {
		resetConnection();
	}

	/** Stops the server stand-in; the next test starts it again. */
	protected static void stopServer() {
		assertNotNull("the server stand-in was started elsewhere", server);
		server.stop();
		server = null;
	}

	/** Drops the app's connection singletons, so the next getPostOffice() connects anew. */
	protected static void resetConnection() throws Exception {
		PostOffice office = (PostOffice) staticField(PostOffice.class, "postOffice").get(null);
		if (office != null) {
			office.stopWork();
		}
		staticField(PostOffice.class, "postOffice").set(null, null);
		SocketManager manager = (SocketManager) staticField(SocketManagerImpl.class, "socketManager")
				.get(null);
		if (manager != null) {
			manager.close();
		}
		staticField(SocketManagerImpl.class, "socketManager").set(null, null);
	}

	private static Field staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** The manifest's launcher activity, started as the launcher starts it. */
	protected static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dorsatia.lbs");
		assertNotNull(intent);
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	private static int names;

	/** A member name no earlier test used. */
	protected static String newName() {
		return "m" + System.nanoTime() % 100000000 + "x" + names++;
	}

	/** Registers name (password secret1, nickname 小明, 男) from another phone; returns its id. */
	protected static String registered(String name) throws Exception {
		Phone other = new Phone();
		String id = other.register(name, "secret1", "小明", "男");
		other.close();
		return id;
	}

	/** From the app's start, logs in with name and password, and returns the map. */
	protected static GoogleMapActivity loginAs(String name, String password) throws Exception {
		Activity login = next(launch());
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return next(login);
	}

	/** Runs the main looper until condition holds, giving the network up to ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Waits for from to start an activity, then creates, starts and resumes that one. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for an alert dialog with this title or message to be showing. */
	protected static AlertDialog dialog(final String text) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && (text.equals(shadowOf(d).getTitle() + "")
					|| text.equals(shadowOf(d).getMessage() + ""));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
