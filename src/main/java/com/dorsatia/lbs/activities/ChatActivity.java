/*
 * Runs a one-to-one chat screen with the friend passed in the launching intent. Typed text is
 * wrapped as a hand-built JSON string, posted through the shared PostOffice with action "chat",
 * then shown and stored through DBHandler. Incoming "chat" responses arrive in onReceive; only
 * those from the open friend are rendered here. Every line shown goes through showMsg, which turns
 * "[face_N]" markers into drawable image spans, and getFaceBySite builds the same markers for the
 * picker, so a chosen face travels as plain text. A stranger opened here is saved as a friend and
 * added to the application's recent list.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.database.DBHandler;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Request;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.net.interactive.TextRequest;
import com.dorsatia.lbs.po.ChatLog;
import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.po.TMemberInfo;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements Client {
	/*
	 * 好友对方的信息
	 */
	private Friend friend;
	/*
	 * 对话框内容
	 */
	private TextView tv;
	/*
	 * 文本输入框
	 */
	private EditText et;
	/*
	 * 自定义的选项菜单
	 */
	private LbsMenu menu;
	/**
	 * Takes chat responses from anyone other than the open friend, through onMessage in onReceive.
	 */
	private TabButtonGroup tabMenu;
	/*
	 * 用于增加表情
	 */
	private FaceCheck faceCheck;
	

	/**
	 * Fetched in onStart, so the send button only works once onStart has run.
	 */
	private PostOffice postOffice;

	private LBSApplication application;
	/*
	 * 当前登录用户的信息
	 */
	private TMemberInfo memberInfo;
	/**
	 * Local store for friend records and chat logs, created in onCreate before onStart uses it.
	 */
	private DBHandler dbHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 构建没有标题栏的窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat);
		tv = findViewById(R.id.textView2);
		et = findViewById(R.id.editText1);
		Button bt = findViewById(R.id.button1);
		/*
		 * 发送消息
		 */
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = et.getText().toString();
				// An empty field sends nothing and leaves the view untouched.
				if (message != null && !message.equals("")) {
					tv.append("\n");
					writeMsg(message);
					// Scrolls to the view's bottom on both axes so the newest line stays in sight.
					ScrollView scroll = findViewById(R.id.scrollview);
					// 滚动条跟随滚动
					scroll.scrollTo(tv.getBottom(), tv.getBottom());
					// 清空文本
					et.setText("");
				}
			}

		});
		// The picker's listener puts the chosen face into the input field and closes the dialog.
		faceCheck = new FaceCheck();
		faceCheck
				.create(this, new FaceImageOnClickListener());
		ImageView faceImage = findViewById(R.id.imageView2);
		faceImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				faceCheck.show();

			}

		});
		menu = new LbsMenu(this);
		tabMenu = new TabButtonGroup(this);
		tabMenu.create();
		application = (LBSApplication) getApplicationContext();
		memberInfo = application.getMemberInfo();
		dbHandler = new DBHandler(this);

		ImageView mic_Image = findViewById(R.id.imageView1);
		mic_Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ChatActivity.this,
						FaceGridActivity.class);
				startActivity(intent);
				// Finishing here means going back from the face grid does not return to this chat.
				ChatActivity.this.finish();
			}

		});
	}

	protected void onStart() {
		super.onStart();
		// Registers this activity, wrapped in AdapaterClients, as the PostOffice's client;
		// FriendsActivity does the same in its own onStart.
		postOffice = PostOffice.getPostOffice();
		AdapaterClients client = new AdapaterClients(this);
		postOffice.setClient(client);
		Intent intent = getIntent();
		friend = (Friend) intent.getExtras().getSerializable("friend");
		if (friend != null) {
			TextView usernameText = findViewById(R.id.textView1);
			usernameText.setText(StringUtil.deUnicode(friend.getFriendName()));
			// -2 表示陌生人
			if (dbHandler.getFriendType(memberInfo.getId(),
					friend.getFriendID()) == -2) {
				// 将其加入到好友记录中
				friend.setCircle(0);
				// Ties the new friend record to the logged-in member before it is stored.
				friend.setUserID(memberInfo.getId());
				if (dbHandler.addFriend(friend)) {// 添加成功添加到最近聊天的联系人列表中
					// This is the list FriendsActivity reads in onStart, so the stranger appears
					// among the recent contacts.
					application.getStrangers().add(friend);
				} else {
					String message = "{message:\"最近聊天人["
							+ friend.getFriendName() + "]添加失败\"}";
					showMsg(message);
				}
			}
		}
		// Runs after friend is set, because the log query is keyed on the friend's ID.
		showChatLogWithoutRead();
	}

	private void showChatLogWithoutRead() {
		// 获取与朋友的聊天纪录
		List<ChatLog> clList = dbHandler.listChatLogs(memberInfo.getId(),
				friend.getFriendID(), false, 0, 0);
		// Stored logs hold the raw JSON that was sent or received, so showMsg renders them the
		// same way as live messages.
		for (ChatLog cl : clList) {
			showMsg(cl.getMessage());
		}
	}

	/**
	 * 根据表情的序号来获取表情
	 */
	public SpannableString getFaceBySite(int faceSite) {
		SpannableString spannableString = null;

		try {
			// Looks up the generated drawable constant by name, so index 3 reads R.drawable.face3.
			Field field = R.drawable.class.getDeclaredField("face" + faceSite);
			// The static field's value is turned into text and parsed back into the resource ID.
			String value = field.get(null).toString();
			int resId = Integer.parseInt(value);
			Bitmap bitmap = BitmapFactory
					.decodeResource(this.getResources(), resId);
			ImageSpan imageSpan = new ImageSpan(this, bitmap);
			// The span covers the whole "[face_N]" text, so copying the text out yields the marker
			// that showMsg parses.
			spannableString = new SpannableString("[face_" + faceSite + "]");
			spannableString.setSpan(imageSpan, 0, spannableString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Null when the lookup or parse fails; showMsg then prints the marker text instead.
		return spannableString;
	}

	public void writeMsg(String message) {
		Request<String> request = new TextRequest(application);
		request.setAction("chat");
		String fromUserName = null;
		String fromClientId = null;
		// The user name is only sent for a logged-in member; otherwise the application's client ID
		// stands in as the sender.
		if (memberInfo != null) {
			fromUserName = memberInfo.getUserName();
			fromClientId = memberInfo.getId();
		} else {
			fromClientId = application.getClientID();
		}
		String toClientId = friend.getFriendID();
		// Produces text such as {fromUserName:"u",fromClientId:"1",toClientId:"2",message:"..."},
		// which showMsg and logChat parse back with JSONObject.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("{");
		if (fromUserName != null) {
			requestBuffer.append("fromUserName").append(":");
			requestBuffer.append("\"").append(fromUserName).append("\"")
					.append(",");
		}
		requestBuffer.append("fromClientId").append(":");
		requestBuffer.append("\"").append(fromClientId).append("\"")
				.append(",");
		requestBuffer.append("toClientId").append(":");
		requestBuffer.append("\"").append(toClientId).append("\"").append(",");
		requestBuffer.append("message").append(":");
		requestBuffer.append("\"").append(StringUtil.enUnicode(message)).append("\"");
		requestBuffer.append("}");

		request.setRequestData(requestBuffer.toString());
		try {
			// The message is shown and logged only after post returns without an exception.
			postOffice.post(request);
			String _message = requestBuffer.toString();
			showMsg(_message);
			logChat(_message);
		} catch (IOException e) {
			e.printStackTrace();
			// These error strings lack fromClientId, so showMsg prints them as system messages.
			showMsg("{message:\"网络异常,您发送到消息发送失败\"}");
		} catch (JSONException e) {
			e.printStackTrace();
			showMsg("{message:\"消息格式错误\"}");
		}
	}

	public void showMsg(String message) {
		try {
			// org.json accepts unquoted keys, so the hand-built strings here parse.
			JSONObject obj = new JSONObject(message);
			String fromMemberName = obj.optString("fromUserName", null);
			String fromMemberId = obj.optString("fromClientId", null);
			// Messages without dataTime, including the user's own, are stamped with the current
			// server time.
			String _time = obj.optString("dataTime", getFormatTime());
			// Without a sender ID the text is shown as a system message.
			if (fromMemberId != null) {
				String _msg = obj.optString("message", "");
				String fromName = StringUtil.deUnicode(fromMemberName);
				String text = StringUtil.deUnicode(_msg);

				StringBuffer msg = new StringBuffer(fromName + "\t" + _time
						+ "\r\n\t" + text);
				// Stays 0 because each handled prefix is deleted from msg, so every search starts
				// from the front.
				int strS = 0;
				int signStart = msg.indexOf("[face_");
				while (signStart >= 0) {
					int signEnd = msg.indexOf("]", signStart);
					SpannableString face = null;
					if (signEnd > signStart) {
						try {
							// For "hi[face_3]" signStart is 2, signEnd is 9 and the digits between
							// give 3.
							int faceSite = getFaceSite(msg, signStart, signEnd);
							if (faceSite >= 0) {
								face = this.getFaceBySite(faceSite);
							}
						} catch (NumberFormatException e) {
							face = null;
						}
					}
					if (face != null) {
						if (signStart > strS) {
							tv.append(msg.substring(strS, signStart));
						}
						tv.append(face);
						msg.delete(strS, signEnd + 1);
					} else {
						// If no face resolves (for example "[face_x]" or no closing bracket), the
						// six marker characters are printed as text and removed so the loop moves
						// past them.
						int strE = signStart + 6;
						tv.append(msg.substring(strS, strE));
						msg.delete(strS, strE);
					}
					signStart = msg.indexOf("[face_");
				}
				// The text after the last face, plus a line break, is appended last.
				msg.append("\r\n");
				if (msg.length() > 0)
					tv.append(msg.toString());

			} else {
				tv.append("系统消息:\r\n\t");
				tv.append(obj.optString("message", "") + "\r\n");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * 记录当前的聊天信息
	 */
	private void logChat(String message) throws JSONException {
		JSONObject obj = new JSONObject(message);
		String fromMemberName = obj.optString("fromUserName", null);
		String fromMemberID = obj.optString("fromClientId", null);
		if (fromMemberName != null || fromMemberID != null) {
			// 记录消息
			ChatLog log = new ChatLog();
			// The stored time is the server time now, not any dataTime in the message.
			log.setCreatetime(getFormatTime());
			// A message the member sent is kept under the friend it went to.
			log.setFriendID(memberInfo.getId().equals(fromMemberID)
					? obj.optString("toClientId", null) : fromMemberID);
			log.setMessage(message);
			log.setMessageType(0);
			log.setUserID(memberInfo.getId());
			// Logs written here are marked read, since they were shown on this screen.
			log.setIsRead(1);
			dbHandler.addChatLog(log);
		}
	}

	public int getFaceSite(StringBuffer msg, int signStart, int signEnd) {
		// The digits between the six-character "[face_" prefix and the "]" are the face index; a
		// non-numeric index throws NumberFormatException.
		return Integer.parseInt(msg.substring(signStart + 6, signEnd));
	}

	public String getFormatTime() {
		// Uses the application's server time in a fixed GMT+8 zone rather than the device clock.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
		cal.setTime(new Date(application.getServerTime()));
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		StringBuilder builder = new StringBuilder();
		// Calendar months start at 0, hence the +1 above; fields are not zero-padded, so 9 hours 7
		// minutes 3 seconds gives "9:7:3".
		builder.append(year).append("-").append(month);
		builder.append("-").append(day).append(" ").append(hour);
		builder.append(":").append(minute).append(":").append(second);
		return builder.toString();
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
		// LbsMenu handles the item first, then the platform default result is returned.
		menu.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onReceive(Response response) {
		// Only the "chat" action is handled; each message from this friend is shown first and then
		// stored. One from anyone else is stored unread and lights the friends tab.
		if (response.getAction().equals("chat")) {
			String result = response.getResponseData().toString();
			try {
				// If the response does not parse, this check is skipped and the text is shown and
				// logged as if it came from this friend.
				if (!friend.getFriendID().equals(new JSONObject(result).optString("fromClientId"))) {
					tabMenu.onMessage(response);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			showMsg(result);
			try {
				logChat(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(Exception e) {
		// quote escapes the error text; the result has no sender fields, so logChat stores nothing
		// for it.
		String message = "{message:" + JSONObject.quote("网络出现故障:" + e.getLocalizedMessage()) + "}";
		showMsg(message);
		try {
			logChat(message);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always opens the friends list and finishes this chat rather than returning to the
		// previous screen.
		Intent intent = new Intent();
		// 设置目标Activity
		intent.setClass(this, FriendsActivity.class);
		startActivity(intent);
		// 关闭原来的activity
		ChatActivity.this.finish();
	}

	class FaceImageOnClickListener implements AdapterView.OnItemClickListener {
		// position 当前点击的图片的序号
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The grid position is used as the face index.
			et.append(getFaceBySite(position));
			faceCheck.dismiss();
		}

	};

}
