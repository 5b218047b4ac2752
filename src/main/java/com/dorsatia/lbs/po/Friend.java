package com.dorsatia.lbs.po;

import java.io.Serializable;

/**
 * A recent contact of the member userID, one row of the friends table. It travels in a Bundle.
 */
public class Friend implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int sortIndex;
	/**
	 * 0 is a stranger kept as a recent contact.
	 */
	private int circle;
	private String userID;
	private String friendID;
	private String friendName;
	/**
	 * "GET_MESSAGE" while the friend has unread messages.
	 */
	private String friendImage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public int getCircle() {
		return circle;
	}

	public void setCircle(int circle) {
		this.circle = circle;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getFriendID() {
		return friendID;
	}

	public void setFriendID(String friendID) {
		this.friendID = friendID;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getFriendImage() {
		return friendImage;
	}

	public void setFriendImage(String friendImage) {
		this.friendImage = friendImage;
	}
}
