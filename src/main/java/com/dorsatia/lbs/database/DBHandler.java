/*
 * Stores a user's friends and chat logs in a local SQLite database through SQLiteOpenHelper, with
 * both tables created in onCreate. Every read filters by userID, so rows of different users can
 * share the same tables. Reads build Friend and ChatLog objects column by column, so each cursor
 * index must match the column order in its select. listChatLogs both reads and writes: the unread
 * rows it returns are then marked as read. getFriendNotInFriendList builds its Friend from a JSON
 * message body, not from the friends table.
 */
package com.dorsatia.lbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsatia.lbs.po.ChatLog;
import com.dorsatia.lbs.po.Friend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHandler extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for databases created at a lower version.
	 */
	private final static int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "dorsatia_lbs_friends";
	private static final String TABLE_FRIENDS = "friends";
	private static final String TABLE_CHATLOGS = "chatlogs";

	private SQLiteDatabase database;

	public DBHandler(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// circle holds the friend type that listFriends filters by and getFriendType returns; each
		// row links one userID to one friendID.
		String sql_1 = "create table friends(id integer primary key AUTOINCREMENT,sortIndex integer,circle integer,userID text,friendID text,friendName text,friendImage text)";
		String sql_2 = "create table chatlogs(id integer primary key AUTOINCREMENT,userID text,friendID text,createtime text,messageType integer,message text,isRead integer)";
		db.execSQL(sql_1);
		db.execSQL(sql_2);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns the friends of userID whose circle equals type, in whatever order SQLite yields
	 * since no order is given; type is bound as its decimal string.
	 */
	public List<Friend> listFriends(String userID, int type) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(TABLE_FRIENDS, new String[] { "id",
				"sortIndex", "circle", "friendID", "friendName",
				"friendImage" }, "userID=? and circle=?", new String[] {
				userID, type + "" }, null, null, null);
		List<Friend> friends = new ArrayList<Friend>();
		System.out.println("查询到的朋友数目[" + friends.size() + "]，类型:" + type);
		while (c.moveToNext()) {
			Friend f = new Friend();
			// Cursor indexes follow the column array in the query, 0 for id through 5 for
			// friendImage; userID is not selected, so it stays unset on each returned Friend.
			f.setId(c.getInt(0));
			f.setSortIndex(c.getInt(1));
			f.setCircle(c.getInt(2));
			f.setFriendID(c.getString(3));
			f.setFriendName(c.getString(4));
			f.setFriendImage(c.getString(5));
			friends.add(f);
		}
		c.close();
		System.out.println("返回的朋友数目[" + friends.size() + "]，类型:" + type);
		return friends;
	}

	/**
	 * Left empty, so closing this helper does not close its database; the methods below that close
	 * call SQLiteDatabase.close directly.
	 */
	@Override
	public void close() {
	}

	/*
	 * 列出与friendID的聊天日志记录
	 * @params isRead 如果为false，根据maxresult机会获取列表数据，并将列表中的记录都设置为已读 否则，不执行任何的设置逻辑
	 */
	public List<ChatLog> listChatLogs(String userID, String friendID,
			boolean isRead, int index, int maxResult) {
		SQLiteDatabase db = getReadableDatabase();
		// isRead is written into the SQL as 1 or 0; only userID, friendID and the paging values
		// are bound.
		String sql = "select id,userID,friendID,isRead,createtime,messageType,message from "
				+ TABLE_CHATLOGS
				+ " where userID=? and friendID=? and isRead="
				+ ((isRead) ? 1 : 0);
		String[] args = null;
		// This is SQLite's limit offset,count: index 20 with maxResult 10 gives at most rows 21 to
		// 30 of the result, and a maxResult of 0 or below returns every match.
		if (maxResult > 0) {
			sql += " limit ?,?";
			args = new String[] { userID, friendID, index + "", maxResult + "" };
		} else {
			args = new String[] { userID, friendID };
		}
		Cursor c = db.rawQuery(sql, args);
		List<ChatLog> chatlogs = new ArrayList<ChatLog>();
		while (c.moveToNext()) {
			ChatLog l = new ChatLog();
			// Indexes follow the select list, where isRead comes before createtime.
			l.setId(c.getInt(0));
			l.setUserID(c.getString(1));
			l.setFriendID(c.getString(2));
			l.setIsRead(c.getInt(3));
			l.setCreatetime(c.getString(4));
			l.setMessageType(c.getInt(5));
			l.setMessage(c.getString(6));
			chatlogs.add(l);
		}
		c.close();
		if (!chatlogs.isEmpty() && isRead == false) {// 设置为已经阅读
			String sql2 = "update " + TABLE_CHATLOGS
					+ " set isRead=1 where id in(";
			StringBuffer sb = new StringBuffer();
			for (ChatLog cl : chatlogs) {
				if (sb.length() != 0) {
					sb.append(",");
				}
				// For returned ids 4 and 7 the statement becomes update chatlogs set isRead=1
				// where id in('4','7').
				sb.append("'").append(cl.getId()).append("'");
			}
			sb.append(")");
			db.execSQL(sql2 + sb.toString());
		}
		return chatlogs;
	}

	public boolean addFriend(Friend f) {
		ContentValues val = new ContentValues(1);
		val.put("sortIndex", f.getSortIndex());
		val.put("circle", f.getCircle());
		val.put("userID", f.getUserID());
		val.put("friendID", f.getFriendID());
		val.put("friendName", f.getFriendName());
		val.put("friendImage", f.getFriendImage());
		// insert returns the new row id, or -1 on failure; the empty nullColumnHack is not used
		// because val always has columns.
		boolean r = getWritableDatabase().insert(TABLE_FRIENDS, "", val) != -1;
		System.out.println("------------------->插入数据库" + r);
		return r;
	}

	public boolean delFriend(Friend f) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes by row id only, so f must carry the id read back by listFriends; the result is
		// true only when exactly one row was removed.
		int r = db.delete(TABLE_FRIENDS, "id=?", new String[] { f.getId() + "" });
		return (r == 1);
	}

	/*
	 * 添加聊天记录
	 */
	public boolean addChatLog(ChatLog log) {
		ContentValues val = new ContentValues(1);
		val.put("userID", log.getUserID());
		val.put("friendID", log.getFriendID());
		val.put("isRead", log.getIsRead());
		val.put("createtime", log.getCreatetime());
		val.put("messageType", log.getMessageType());
		val.put("message", log.getMessage());
		SQLiteDatabase db = this.getWritableDatabase();
		long l = db.insert(TABLE_CHATLOGS, "", val);
		// The database is closed right after the insert, and the next call reopens it through
		// getWritableDatabase.
		db.close();
		return l != -1;
	}

	/*
	 * 获取朋友的类型,如果没找到，返回-2
	 */
	public int getFriendType(String userId, String friendId) {

		SQLiteDatabase db = getReadableDatabase();

		// If several rows link the same pair, only the first row's circle is returned.
		Cursor c = db.rawQuery(
				"select circle from friends where userID=? and friendID=?",
				new String[] { userId, friendId });
		if (c.moveToNext()) {

			int r = c.getInt(0);
			c.close();
			db.close();
			return r;
		}
		c.close();
		return -2;
	}

	/*
	 * 获取有未阅读聊天记录的朋友ID
	 */
	public Set<String> hasUnreadMessage(String userID) {
		// Each unread row adds its friendID; the set keeps each friend once however many messages
		// are unread, and it is empty when there are none.
		String sql = "select friendID from " + TABLE_CHATLOGS
				+ " where isRead=0 and userID=? ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] { userID });
		Set<String> l = new HashSet<String>();
		while (c.moveToNext()) {
			l.add(c.getString(0));
		}
		c.close();
		return l;
	}

	/**
	 * Reads the message of at most one chat log of userId whose friendID is in friendsID, and
	 * turns that JSON into a Friend in circle 0.
	 */
	public List<Friend> getFriendNotInFriendList(String userId, String[] friendsID) {
		String sql = "select message from " + TABLE_CHATLOGS;
		sql += " where userID=?";
		sql += " and friendID in (";
		StringBuffer sb = new StringBuffer();
		// friend IDs are bound as parameters
		String[] args = new String[friendsID.length + 1];
		// Slot 0 binds userID, and the friend ids fill slots 1 onward in the same order as the
		// question marks.
		args[0] = userId;
		int i = 1;
		for (String id : friendsID) {
			if (sb.length() != 0) {
				sb.append(",");
			}
			sb.append("?");
			// For the ids a and b the clause becomes friendID in (?,?) with args [userId, a, b].
			args[i++] = String.valueOf(id);
		}

		sql += sb.toString();
		// Because of limit 1, the returned list holds at most one Friend.
		sql += ") limit 1 ";
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		List<Friend> friendsList = new ArrayList<Friend>();
		while (c.moveToNext()) {
			try {
				String msg = c.getString(0);
				// A message that is not a JSON object throws, is logged and adds no Friend;
				// missing fields take the defaults passed to optString.
				JSONObject jo = new JSONObject(msg);
				String fromUserName = jo.optString("fromUserName", "游客");
				String fromUserID = jo.optString("fromClientId", "gust");
				Friend f = new Friend();
				f.setUserID(userId);
				f.setFriendID(fromUserID);

				f.setFriendName(fromUserName);
				f.setCircle(0);
				friendsList.add(f);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		c.close();
		return friendsList;
	}
}
