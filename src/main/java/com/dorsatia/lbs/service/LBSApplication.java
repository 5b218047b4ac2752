package com.dorsatia.lbs.service;

import android.app.Application;

import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.po.TMemberInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's state while it runs: who is logged in, the server's clock and the recent contacts.
 */
public class LBSApplication extends Application {

	/**
	 * Set when the app starts, for classes that have no Context at hand.
	 */
	public static LBSApplication instance;

	private TMemberInfo memberInfo;

	/**
	 * True until a member logs in; a guest login leaves it true.
	 */
	private boolean guest = true;

	private String sessionID;

	private String clientID;

	/**
	 * The server's clock less this device's, so getServerTime() follows the server's time.
	 */
	private long serverTimeOffset;

	/**
	 * Recent contacts shown by the friends screen.
	 */
	private List<Friend> strangers = new ArrayList<Friend>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Forgets the member of the session that ended; the server's clock is kept.
	 */
	public void refresh() {
		memberInfo = null;
		guest = true;
		strangers = new ArrayList<Friend>();
	}

	public TMemberInfo getMemberInfo() {
		return memberInfo;
	}

	public void setMemberInfo(TMemberInfo memberInfo) {
		this.memberInfo = memberInfo;
	}

	public boolean isGuest() {
		return guest;
	}

	public void setGuest(boolean guest) {
		this.guest = guest;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getClientID() {
		return clientID;
	}

	public long getServerTime() {
		return System.currentTimeMillis() + serverTimeOffset;
	}

	/**
	 * Takes the server's time as it is now.
	 */
	public void setServerTime(long serverTime) {
		serverTimeOffset = serverTime - System.currentTimeMillis();
	}

	public List<Friend> getStrangers() {
		return strangers;
	}

	public void setStrangers(List<Friend> strangers) {
		this.strangers = strangers;
	}
}
