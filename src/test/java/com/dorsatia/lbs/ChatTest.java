/*
 * Exercises chat, recent contacts, the tab bar and DBHandler's queries, with extra Phone
 * connections registered on the server acting as the other members. Messages go out as the raw
 * chat body that say() builds. Because delivery is asynchronous, each test waits until DBHandler
 * reports a message unread before it touches the screens. register() sets me and db, which say,
 * unread and chat all use, so register or member must run first. The last tests call showMsg,
 * getFormatTime and DBHandler directly with fixed values.
 */
package com.dorsatia.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsatia.lbs.activities.ChatActivity;
import com.dorsatia.lbs.activities.FaceGridActivity;
import com.dorsatia.lbs.activities.FriendsActivity;
import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.activities.InfoActivity;
import com.dorsatia.lbs.database.DBHandler;
import com.dorsatia.lbs.net.interactive.Phone;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.po.ChatLog;
import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Chat, recent contacts and the tab bar, with another phone on the stand-in.
 */
public class ChatTest extends AppTest {

	/**
	 * This is the member's server id from register(). Messages are addressed to it and the
	 * database is queried for it.
	 */
	private String me;
	private DBHandler db;

	/** Registers the member on another connection and returns its name. */
	private String register() throws Exception {
		String name = newName();
		me = registered(name);
		// The handler is made after registering, so it works on the app's own database for this
		// member.
		db = new DBHandler(LBSApplication.instance);
		return name;
	}

	/** The member, logged in from the app's start. */
	private GoogleMapActivity member() throws Exception {
		return loginAs(register(), "secret1");
	}

	private static Phone phone(String[] id, String nick) throws Exception {
		Phone p = new Phone();
		// id is passed as an array so that the new member's id can be handed back together with
		// the Phone.
		id[0] = p.register(newName(), "secret1", nick, "女");
		return p;
	}

	/** The chat body ChatActivity.writeMsg builds, without a time. */
	private void say(Phone p, String id, String nick, String text) throws Exception {
		// The nickname and text are sent in enUnicode form, so the app's own decoding is what gets
		// tested.
		p.send("chat", "{fromUserName:\"" + StringUtil.enUnicode(nick) + "\",fromClientId:\"" + id
				+ "\",toClientId:\"" + me + "\",message:\"" + StringUtil.enUnicode(text) + "\"}");
	}

	private boolean unread(String id) {
		// This is true while the database holds an unread message from id to the member.
		return db.hasUnreadMessage(me).contains(id);
	}

	/** The chat as the member card opens it: a Friend with the server's id and name. */
	private static ChatActivity chat(Activity from, String id, String nick) throws Exception {
		Friend f = new Friend();
		f.setFriendID(id);
		// The name travels encoded, in the same form the friends table keeps.
		f.setFriendName(StringUtil.enUnicode(nick));
		Bundle bundle = new Bundle();
		bundle.putSerializable("friend", f);
		from.startActivity(new Intent(from, ChatActivity.class).putExtras(bundle));
		return next(from);
	}

	private static int image(Object view) {
		// Robolectric records the resource id a drawable was made from, which tells which image is
		// showing.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static ListView rows(Activity friends) {
		ListView list = friends.findViewById(R.id.friends);
		// populateItems makes the list build its child rows, so getChildAt works without a real
		// layout pass.
		shadowOf(list).populateItems();
		return list;
	}

	private static String name(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.friends_name)).getText().toString();
	}

	/**
	 * A row shows the received-message image while that contact has unread messages.
	 */
	private static boolean marked(ListView list, int i) {
		return image(list.getChildAt(i).findViewById(R.id.friend_image))
				== R.drawable.member_receviemessage_image;
	}

	private static void tab(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void chatShowsUnreadStoresTheStrangerSendsAFaceAndShowsWhatArrives() throws Exception {
		GoogleMapActivity map = member();
		String[] red = new String[1];
		Phone other = phone(red, "小红");
		say(other, red[0], "小红", "早");
		// The test waits for delivery before opening the chat, so the message is already stored as
		// unread.
		waitFor(() -> unread(red[0]));
		ChatActivity chat = chat(map, red[0], "小红");
		assertEquals("小红", text(chat, R.id.textView1));
		// Opening the chat stored the sender in the friends table with circle 0, as a stranger,
		// and added them to the recent contacts.
		assertEquals(0, db.getFriendType(me, red[0]));
		assertEquals(red[0], LBSApplication.instance.getStrangers().get(0).getFriendID());
		assertTrue(text(chat, R.id.textView2).contains("小红\t"));
		// Each message appears as a line with the name, a tab and the time, then a line with a
		// tab, the text and CRLF.
		assertTrue(text(chat, R.id.textView2).endsWith("\t早\r\n"));
		// Opening the chat marked the waiting message as read.
		assertTrue(db.hasUnreadMessage(me).isEmpty());

		EditText et = chat.findViewById(R.id.editText1);
		et.setText("hi");
		chat.findViewById(R.id.imageView2).performClick();
		GridView faces = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
		// Picking position 2 appends the token [face_2] to the typed text and closes the dialog.
		faces.performItemClick(null, 2, 2);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		chat.findViewById(R.id.button1).performClick();
		Response got = other.receive();
		assertEquals("chat", got.getAction());
		JSONObject sent = new JSONObject(got.getResponseData().toString());
		// The face goes out as plain text: the typed words followed by the token.
		assertEquals("hi[face_2]", sent.getString("message"));
		assertEquals(me, sent.getString("fromClientId"));
		assertEquals(red[0], sent.getString("toClientId"));
		assertEquals("", et.getText().toString());
		TextView tv = chat.findViewById(R.id.textView2);
		// The sender's own view shows that token as exactly one image span.
		assertEquals(1, ((Spanned) tv.getText()).getSpans(0, tv.length(), ImageSpan.class).length);

		// Fixing the server time makes the next time predictable: 1000000000000 ms is 2001-09-09
		// 01:46:40 UTC. The chat shows that in GMT+8 without padding, as 2001-9-9 9:46:40. The
		// check matches only up to the tens of seconds because the time is read on arrival.
		LBSApplication.instance.setServerTime(1000000000000L);
		say(other, red[0], "小红", "你好");
		waitFor(() -> tv.getText().toString().endsWith("\t你好\r\n"));
		assertTrue(tv.getText().toString().contains("小红\t2001-9-9 9:46:4"));
		assertEquals(3, db.listChatLogs(me, red[0], true, 0, 0).size()); // 早, hi[face_2], 你好
		String[] blue = new String[1];
		Phone third = phone(blue, "小蓝");
		say(third, blue[0], "小蓝", "喂");
		waitFor(() -> unread(blue[0]));
		// A message from someone else stays out of this chat and lights the friends tab instead.
		assertFalse(tv.getText().toString().contains("喂"));
		assertEquals(R.drawable.menu_frendship_button2, image(chat.findViewById(R.id.tab_frendship)));
		third.close();

		chat.findViewById(R.id.imageView1).performClick();
		// The face icon opens the grid as its own activity and finishes the chat.
		FaceGridActivity grid = next(chat);
		// All six faces appear in the adapter.
		assertEquals(6, ((GridView) grid.findViewById(R.id.gridView1)).getAdapter().getCount());
		assertTrue(chat.isFinishing());
		other.close();
	}

	@Test
	public void friendsListMarksAddsRefreshesAndOpensTheChat() throws Exception {
		String name = register();
		String[] red = new String[1];
		String[] blue = new String[1];
		Phone a = phone(red, "小红");
		Phone b = phone(blue, "小蓝");
		Friend known = new Friend();
		known.setUserID(me);
		known.setFriendID(red[0]);
		known.setFriendName(StringUtil.enUnicode("小红"));
		db.addFriend(known); // a recent contact stored by an earlier session
		// Login must load the stored contact, so the friends screen lists it before any new
		// message arrives.
		GoogleMapActivity map = loginAs(name, "secret1");

		say(a, red[0], "小红", "在吗");
		waitFor(() -> unread(red[0]));
		tab(map, R.id.tab_frendship);
		FriendsActivity friends = next(map);
		assertEquals("小红", name(rows(friends), 0));
		// The row is marked because 在吗 is still unread.
		assertTrue(marked(rows(friends), 0));
		say(b, blue[0], "小蓝", "嗨");
		FriendsActivity open = friends;
		// A message from a contact who isn't listed adds a second row while the screen is open.
		waitFor(() -> rows(open).getChildCount() == 2);
		assertEquals("小蓝", name(rows(friends), 1));
		assertTrue(unread(blue[0]));

		ListView list = rows(friends);
		// Opening the first row shows and reads its waiting message, which clears both its unread
		// state and its mark.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = next(friends);
		assertEquals("小红", text(chat, R.id.textView1));
		assertTrue(text(chat, R.id.textView2).endsWith("\t在吗\r\n"));
		assertFalse(unread(red[0]));
		chat.onBackPressed();
		friends = next(chat);
		// Back from the chat opens a new friends screen that still lists both contacts, with the
		// first mark gone.
		assertEquals(2, rows(friends).getChildCount());
		assertFalse(marked(rows(friends), 0));
		friends.onBackPressed();
		assertTrue(next(friends) instanceof GoogleMapActivity);
		a.close();
		b.close();
	}

	@Test
	public void tabsSwitchScreensAndAChatElsewhereLightsTheFriendsTab() throws Exception {
		GoogleMapActivity map = member();
		String[] red = new String[1];
		Phone other = phone(red, "小红");
		tab(map, R.id.tab_search);
		// The search tab on the map screen is the current screen, so nothing starts.
		assertNull(shadowOf(map).getNextStartedActivity());
		say(other, red[0], "小红", "一");
		waitFor(() -> unread(red[0]));
		assertEquals(R.drawable.menu_frendship_button2, image(map.findViewById(R.id.tab_frendship)));

		tab(map, R.id.tab_frendship);
		FriendsActivity friends = next(map);
		// Leaving the map keeps it alive, whereas the friends and profile screens finish when
		// their tabs lead elsewhere.
		assertFalse(map.isFinishing());
		assertEquals(1, rows(friends).getChildCount());
		tab(friends, R.id.tab_frendship);
		// The friends tab on the friends screen starts nothing.
		assertNull(shadowOf(friends).getNextStartedActivity());
		tab(friends, R.id.tab_infos);
		InfoActivity info = next(friends);
		assertTrue(friends.isFinishing());

		// read as the chat reads it, so the next unread message is the one the profile gets
		db.listChatLogs(me, red[0], false, 0, 0);
		say(other, red[0], "小红", "二");
		waitFor(() -> unread(red[0]));
		assertEquals(R.drawable.menu_frendship_button2, image(info.findViewById(R.id.tab_frendship)));
		tab(info, R.id.tab_frendship);
		friends = next(info);
		assertTrue(info.isFinishing());
		// The new unread message marks the row again.
		assertTrue(marked(rows(friends), 0));
		tab(friends, R.id.tab_search);
		assertTrue(next(friends) instanceof GoogleMapActivity);
		assertTrue(friends.isFinishing());
		other.close();
	}

	@Test
	public void showMsgTurnsKnownFaceTokensIntoImagesAndKeepsOthersAsText() throws Exception {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).create().get();
		TextView tv = chat.findViewById(R.id.textView2);
		// Only a closed token for a face that exists becomes an image. face_2 does, while face_9,
		// face_x and the unclosed face_3 stay as text.
		chat.showMsg("{fromUserName:\"\\u5c0f\\u7ea2\",fromClientId:\"7\",dataTime:\"t\","
				+ "message:\"hi[face_2]yo[face_9]a[face_x]b[face_3\"}");
		// A message with no sender is shown under the system-message heading.
		chat.showMsg("{message:\"断开\"}");
		assertEquals("小红\tt\r\n\thi[face_2]yo[face_9]a[face_x]b[face_3\r\n系统消息:\r\n\t断开\r\n",
				tv.getText().toString());
		Spanned text = (Spanned) tv.getText();
		ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(tv.getText().toString().indexOf("[face_2]"), text.getSpanStart(spans[0]));
		// The span covers exactly the eight characters of [face_2].
		assertEquals(8, text.getSpanEnd(spans[0]) - text.getSpanStart(spans[0]));
	}

	@Test
	public void formatTimeIsTheServersTimeInGmt8WithoutPadding() throws Exception {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).create().get();
		// 1330808767000 ms is 2012-03-03 21:06:07 UTC. In GMT+8 that becomes 2012-3-4 5:6:7, with
		// no leading zeros in any field.
		LBSApplication.instance.setServerTime(1330808767000L);
		assertEquals("2012-3-4 5:6:7", chat.getFormatTime());
	}

	/**
	 * Builds a row with only the member, contact, read flag and message set.
	 */
	private static ChatLog log(String user, String friend, int read, String message) {
		ChatLog l = new ChatLog();
		l.setUserID(user);
		l.setFriendID(friend);
		l.setIsRead(read);
		l.setMessage(message);
		return l;
	}

	@Test
	public void unreadFetchMarksOnlyWhatItReturns() throws Exception {
		db = new DBHandler(LBSApplication.instance);
		db.addChatLog(log("u", "f1", 0, "a"));
		db.addChatLog(log("u", "f1", 1, "b"));
		db.addChatLog(log("u", "f1", 0, "c"));
		db.addChatLog(log("u", "f2", 0, "d"));
		db.addChatLog(log("v", "f3", 0, "e"));
		// Only u's rows count, and f1's read row b doesn't hide its unread ones.
		assertEquals(new HashSet<String>(Arrays.asList("f1", "f2")), db.hasUnreadMessage("u"));
		// Passing false asks for unread rows only. Fetching them marks them read, yet the returned
		// objects still hold 0.
		List<ChatLog> got = db.listChatLogs("u", "f1", false, 0, 0);
		assertEquals(2, got.size());
		assertEquals("a", got.get(0).getMessage());
		assertEquals("c", got.get(1).getMessage());
		assertEquals(0, got.get(0).getIsRead());
		// f1 is no longer unread, while f2's row was never fetched and stays unread.
		assertEquals(new HashSet<String>(Arrays.asList("f2")), db.hasUnreadMessage("u"));
		assertTrue(db.listChatLogs("u", "f1", false, 0, 0).isEmpty());
		// Passing true returns all three of f1's rows, read or unread.
		assertEquals(3, db.listChatLogs("u", "f1", true, 0, 0).size());
		assertEquals(new HashSet<String>(Arrays.asList("f3")), db.hasUnreadMessage("v"));
	}

	@Test
	public void friendLookupsAreScopedByMember() throws Exception {
		db = new DBHandler(LBSApplication.instance);
		Friend f = new Friend();
		f.setUserID("w");
		f.setFriendID("f1");
		f.setFriendName("n");
		f.setCircle(2);
		assertTrue(db.addFriend(f));
		assertEquals(2, db.getFriendType("w", "f1"));
		// The method returns -2 when no row matches the member and contact pair, whichever of the
		// two differs.
		assertEquals(-2, db.getFriendType("z", "f1"));
		assertEquals(-2, db.getFriendType("w", "f2"));
		f.setFriendID("f2");
		f.setCircle(0);
		db.addFriend(f);
		// Of w's two friends, only f2, the one in circle 0, comes back.
		assertEquals(1, db.listFriends("w", 0).size());
		assertEquals("f2", db.listFriends("w", 0).get(0).getFriendID());

		db.addChatLog(log("w", "f3", 0, "{fromUserName:\"\\u5c0f\\u7ea2\",fromClientId:\"f3\"}"));
		db.addChatLog(log("z", "f4", 0, "{fromClientId:\"f4\"}"));
		db.addChatLog(log("w", "f5", 0, "{message:\"x\"}"));
		// Looks up the given ids in w's chat logs. f3 is found, with its name decoded from
		// fromUserName, while f4's log belongs to z and is skipped.
		List<Friend> found = db.getFriendNotInFriendList("w", new String[] { "f4", "f3" });
		assertEquals(1, found.size());
		assertEquals("f3", found.get(0).getFriendID());
		assertEquals("小红", found.get(0).getFriendName());
		assertEquals("w", found.get(0).getUserID());
		assertEquals(0, found.get(0).getCircle());
		found = db.getFriendNotInFriendList("w", new String[] { "f5" });
		// A log with no fromClientId yields an entry with the id gust and the name 游客.
		assertEquals("gust", found.get(0).getFriendID());
		assertEquals("游客", found.get(0).getFriendName());
	}
}
