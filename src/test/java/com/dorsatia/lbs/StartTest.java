/*
 * Covers the app's start: a progress dialog while it fetches the server's time, then the login
 * screen no sooner than two seconds later, or the network error when there is no server or the
 * connection cannot send.
 */
package com.dorsatia.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dorsatia.lbs.activities.LoginActivity;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.service.LBSApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the server's time, then the login screen, or the network error.
 */
public class StartTest extends AppTest {

	@Test
	public void startSyncsTheServerTimeThenOpensLoginAfterTwoSeconds() throws Exception {
		// Zeroed so the check at the end proves the time was set during the start.
		LBSApplication.instance.setServerTime(0);
		long started = System.currentTimeMillis();
		Activity welcome = launch();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在启动....", shadowOf(progress).getMessage());
		Activity login = next(welcome);
		assertTrue(login instanceof LoginActivity);
		assertTrue(System.currentTimeMillis() - started >= 2000);
		// The fetched server time must be within a minute of the local clock.
		assertTrue(Math.abs(LBSApplication.instance.getServerTime() - System.currentTimeMillis()) < 60000);
	}

	@Test
	public void withoutServerTheStartShowsTheNetworkError() throws Exception {
		// The server itself is down, unlike the next test, where only the app's connection stops
		// sending.
		stopServer();
		launch();
		dialog("网络异常，暂时无法连接服务器!");
	}

	@Test
	public void aConnectionThatCannotSendShowsTheNetworkError() throws Exception {
		PostOffice.getPostOffice().stopWork();
		launch();
		dialog("网络异常，暂时无法连接服务器!");
	}
}
