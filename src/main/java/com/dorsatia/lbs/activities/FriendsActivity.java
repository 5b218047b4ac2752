/*
 * Shows the member's recent contacts and routes taps on them into ChatActivity. The list comes
 * from the application's stranger list, or from the database when that list is null or empty, and
 * is stored back on the application. Before binding, showChatLogWithoutRead marks contacts with
 * unread logs and adds unknown senders. Incoming "chat" responses are saved to the database, then
 * the marks and the list are refreshed. Back leads to the map screen.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.adapters.FriendAdapter;
import com.dorsatia.lbs.database.DBHandler;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.po.ChatLog;
import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.po.TMemberInfo;
import com.dorsatia.lbs.service.LBSApplication;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友联系列表
 * 
 */
public class FriendsActivity extends Activity implements Client {

	private PostOffice postOffice;
	/**
	 * 标题栏
	 */
	private TextView myFriendsTitle;
	/**
	 * 自定义选项菜单
	 */
	private LbsMenu menu;
	/**
	 * 好友列表
	 */

	private ListView friendsList;

	/**
	 * 好友点击事件
	 */
	private WhenClickFriend clickFriend;

	private FriendAdapter friendAdapter;
	/**
	 * 数据库
	 */
	private DBHandler dbHandler;
	private LBSApplication application;
	/**
	 * 当前登入的用户
	 */
	private TMemberInfo memberInfo;
	/**
	 * The same list object backs the adapter, so additions here appear after notifyDataSetChanged.
	 */
	private List<Friend> friendsData;
	private TabButtonGroup tabMenu;

	/**
	 * 功能入口
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 构建没有标题栏的窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends);
		friendsList = this.findViewById(R.id.friends);
		dbHandler = new DBHandler(this);
		application = (LBSApplication) this.getApplicationContext();
		memberInfo = application.getMemberInfo();
		clickFriend = new WhenClickFriend();
		menu = new LbsMenu(this);
		tabMenu = new TabButtonGroup(this);
		// Creates the tab buttons, which ChatActivity also updates through onMessage when other
		// contacts write.
		tabMenu.create();
	}

	/***
	 * 将查询到的好友显示到列表中,并绑定消息接收
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// 查询用户最近聊天人
		friendsData = application.getStrangers();
		if (friendsData == null || friendsData.isEmpty()) {
			friendsData = dbHandler.listFriends(memberInfo.getId(), 0);
			application.setStrangers(friendsData);
		}
		// 显示未读消息
		showChatLogWithoutRead();
		friendAdapter = new FriendAdapter(this,friendsData);
		friendsList.setAdapter(friendAdapter);
		friendsList.setOnItemClickListener(clickFriend);
		postOffice = PostOffice.getPostOffice();
		AdapaterClients client = new AdapaterClients(this);
		// Done last, so replies are only handled once friendAdapter exists, which onReceive needs.
		postOffice.setClient(client);
	}

	/*
	 * 自定义的功能菜单中的设置功能按钮事件
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		return menu.onCreateOptionsMenu(m);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menu.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 显示未读消息通知
	 */
	public void showChatLogWithoutRead() {
		// 获取本地所有未读消息
		Set<String> fids = dbHandler.hasUnreadMessage(memberInfo.getId());
		// Marks each listed contact that has unread messages, then pulls in any remaining senders.
		// With A and B listed and unread logs from B and C, B is marked, C is left in the set,
		// looked up, appended to the list and saved.
		Friend f;
		int _count = friendsData.size();
		for (int i = 0; i < _count; i++) {
			f = friendsData.get(i);
			if (fids.contains(f.getFriendID())) {
				// "GET_MESSAGE" is the marker value, not an image path; the click handler clears
				// it.
				f.setFriendImage("GET_MESSAGE");
				// 剩余的集合中存在自己不知道的好友
				fids.remove(f.getFriendID());
			}
		}
		if (!fids.isEmpty()) {
			String[] friendIDs = fids.toArray(new String[] {});
			List<Friend> fs = dbHandler.getFriendNotInFriendList(
					memberInfo.getId(), friendIDs);
			if (!fs.isEmpty()) {
				friendsData.addAll(fs);
				for (Friend f2 : fs) {
					// Stores each looked-up sender as a friend so the next database load includes
					// them.
					dbHandler.addFriend(f2);
				}

			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// 设置目标Activity
		intent.setClass(this, GoogleMapActivity.class);

		startActivity(intent);
		// 关闭原来的activity
		this.finish();
	}

	/**
	 * 点击进入聊天界面
	 * 
	 */
	private class WhenClickFriend implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> listView, View v, int position,
				long id) {
			Intent intent = new Intent();
			// 设置目标Activity
			intent.setClass(FriendsActivity.this, ChatActivity.class);
			// 定义传递的参数
			Bundle bundle = new Bundle();
			ImageView image = v.findViewById(R.id.friend_image);
			// Clears the unread look on the tapped row and in the data before leaving.
			image.setImageResource(R.drawable.member_online_image);
			Friend f = friendsData.get(position);
			f.setFriendImage("");
			if (listView == friendsList) {
				// ChatActivity reads this "friend" extra in its onStart.
				bundle.putSerializable("friend", f);
			}
			intent.putExtras(bundle);

			// 传递数据
			FriendsActivity.this.startActivity(intent);
			// 关闭原来的activity
			FriendsActivity.this.finish();
		}
	}

	@Override
	public void onError(Exception e) {
		// Errors only raise an alert here; nothing is logged.
		new AlertDialog.Builder(this).setMessage(
				"网络异常:" + e.getLocalizedMessage()).setPositiveButton("OK",
				null).show();
	}

	@Override
	public void onReceive(Response response) {
		if ("chat".equals(response.getAction())) {
			try {
				String message = response.getResponseData().toString();
				JSONObject obj = new JSONObject(message);
				// 记录消息
				ChatLog log = new ChatLog();
				// Uses the device clock, not the server time that ChatActivity's getFormatTime
				// uses.
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH) + 1;
				int day = cal.get(Calendar.DATE);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				int second = cal.get(Calendar.SECOND);
				log.setCreatetime(year + "-" + month + "-" + day + " " + hour
						+ ":" + minute + ":" + second);
				// A message with no sender ID is filed under "gust"; unlike ChatActivity's
				// logChat, no read flag is set here.
				log.setFriendID(obj.optString("fromClientId", "gust"));
				log.setMessage(message);
				log.setMessageType(0);
				log.setUserID(application.getMemberInfo().getId());
				dbHandler.addChatLog(log);
				// Rescanning the unread logs marks the sender or adds them to the list, and the
				// adapter then redraws.
				showChatLogWithoutRead();
				friendAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

}
