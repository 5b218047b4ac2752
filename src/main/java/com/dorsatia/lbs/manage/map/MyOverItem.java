/*
 * Shows one online user as a single tappable marker on the map screen and, on a tap, fetches that
 * user's profile from the server and shows it in a dialog. The constructor builds the overlay item
 * and inflates the dialog once, and every tap reuses those views. A tap swaps the shared
 * PostOffice client for a callback that fills the dialog, then posts a getMemberInfo request. The
 * callback and the error handler both hand the client back to the map activity. The dialog's chat
 * button opens ChatActivity for the same user.
 */
package com.dorsatia.lbs.manage.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.dorsatia.lbs.R;
import com.dorsatia.lbs.activities.ChatActivity;
import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.manage.CommonManage;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Request;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.net.interactive.TextRequest;
import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyOverItem extends ItemizedOverlay<OverlayItem> {
	/**
	 * Holds only the one item added in the constructor; createItem and size both read it.
	 */
	private List<OverlayItem> geoList = new ArrayList<OverlayItem>();
	private Drawable marker;
	private GoogleMapActivity mContext;
	private GeoPoint geoPoint;
	/**
	 * 用户信息
	 */
	OnlineUser user;
	/**
	 * 对话框中的显示信息
	 */
	View infoDialog;
	private TextView userNameText;
	private ImageView userImage;
	private ImageView userSex;
	private TextView userInterest;
	private TextView userSign;
	private Button back;
	private Button chatWith;

	/**
	 * 对话框
	 */
	AlertDialog infoAlertDialog;

	public MyOverItem(Drawable marker, Context context, GeoPoint geoPoint,
			OnlineUser user) {
		// boundCenterBottom sets the marker's bounds so that its bottom center sits on the point.
		super(boundCenterBottom(marker));
		this.marker = marker;
		// The context must be a GoogleMapActivity; any other context throws ClassCastException
		// here.
		this.mContext = (GoogleMapActivity) context;
		this.geoPoint = geoPoint;
		this.user = user;
		// The title and snippet come from getId and getName, which fall back to "" when user or
		// the field is missing. geoList must be filled before populate runs.
		geoList.add(new OverlayItem(geoPoint, getId(), getName()));
		populate(); // 调用此方法后会自动调用下面的createItem和size方法

		// 初始化对话框对象
		infoDialog = mContext.getLayoutInflater().inflate(R.layout.info_dialog,
				null);
		userNameText = infoDialog.findViewById(R.id.map_userName);
		userImage = infoDialog.findViewById(R.id.map_portraitImage);
		userSex = infoDialog.findViewById(R.id.map_sex);
		userInterest = infoDialog.findViewById(R.id.map_interest);
		userSign = infoDialog.findViewById(R.id.map_sign);
		back = infoDialog.findViewById(R.id.map_back);
		chatWith = infoDialog.findViewById(R.id.map_chatWith);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setView(infoDialog);
		// Built once; each tap shows this same dialog with freshly set texts.
		infoAlertDialog = builder.create();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		// Always passes false for shadow, so no marker shadow is drawn.
		super.draw(canvas, mapView, false);
		boundCenterBottom(marker);
	}

	protected OverlayItem createItem(int i) {

		// Indexes follow geoList, so with one item only index 0 is valid.
		return geoList.get(i);
	}

	public int size() {

		return geoList.size();
	}

	/**
	 * 用于请求用户详细信息的网络对象
	 */
	private PostOffice postOffice;

	/**
	 * PostOffice is a shared instance. This overlay's client is installed before posting and
	 * on the first response or error the map is made the client again. Returning true consumes
	 * the tap.
	 */
	protected boolean onTap(int i) {

		// 请求用户的详细信息，收到后弹出对话框显示
		postOffice = PostOffice.getPostOffice();
		AdapaterClients client = new AdapaterClients(new Client() {

			@Override
			public void onReceive(Response response) {

				try {
					// The map is made the client again first, so that later responses reach it
					// and not this callback.
					postOffice.setClient(new AdapaterClients(mContext));
					// The loading dialog shown after posting is cancelled before parsing, so it
					// closes even if parsing fails.
					mContext.getLoadLocationDialog().cancel();							
					JSONObject jo = new JSONObject(response.getResponseData().toString());
					String userName = jo.optString("userName");
					userNameText.setText(StringUtil.deUnicode(userName));
					
					userImage.setImageResource(R.drawable.member_online_image);
					String sex = jo.optString("sex");
					if(sex != null && !"".equals(sex))
					{
						// Any non-empty value other than 男 picks the female icon; an empty value
						// leaves whatever icon the reused view already shows.
						userSex.setImageResource(("男".equals(sex))?R.drawable.male:R.drawable.female);
					}
					String interest1 = jo.optString("interest1", "");
					String interest2 = jo.optString("interest2", "");
					String interest3 = jo.optString("interest3", "");
					String interest4 = jo.optString("interest4", "");
					String interest5 = jo.optString("interest5", "");
                    // Empty interests after the first are skipped together with their comma: a,
                    // empty and c give a,c.
                    userInterest.setText(interest1 + (interest2.equals("") ? "" :  ("," + interest2)) + (interest3.equals("") ? "" :  ("," + interest3)) + (interest4.equals("") ? "" :  ("," + interest4)) + (interest5.equals("") ? "" :  ("," + interest5)));//设置兴趣爱好
                    userSign.setText(jo.optString("tags", ""));//id="tags"
					// The listeners are set again on every response, replacing those from earlier
					// taps.
					back.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							infoAlertDialog.dismiss();
						}

					});
					chatWith.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						    Intent intent=new Intent();
					        intent.setClass(mContext, ChatActivity.class);
					        Friend f = new Friend();
							// The chat screen gets this overlay's user id and name in a Friend
							// stored under the friend key.
							f.setFriendID(getId());
							f.setFriendName(getName());
					        Bundle bundle=new Bundle();
		                    bundle.putSerializable("friend", f);
		                    intent.putExtras(bundle);
			                mContext.startActivity(intent);
							infoAlertDialog.dismiss();
						}
					});

					infoAlertDialog.show();
				} catch (Exception e) {
					// A parse or view failure is only logged, and the dialog is then not shown.
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {
				// As with an answer, the map is the client again; it shows the error.
				postOffice.setClient(new AdapaterClients(mContext));
				mContext.getLoadLocationDialog().cancel();
				mContext.onError(e);
			}

		});
		// Installed before posting so that the answer to this request reaches the callback above.
		postOffice.setClient(client);
		Request request = new TextRequest();
		request.setAction("getMemberInfo");
		// The id is spliced into the text, so an id of 42 gives {memberid:"42"}.
		request.setRequestData("{memberid:\""+getId()+"\"}");
		try {
			postOffice.post(request);
			// The loading text and dialog appear only after post returns without an exception.
			mContext.getLoadLocationDialog().setText("正在加载信息....");
		    mContext.getLoadLocationDialog().show();
		} catch (IOException e1) {
			e1.printStackTrace();
			// A failed post runs the same error path, which restores the map client and reports
			// the error through the activity.
			client.onError(e1);
		}
		// The tap is consumed even when the request could not be sent.
		return true;
	}

	private String getId() {

		// Falls back to an empty string when user is null or CommonManage.notNull rejects its id;
		// getName does the same with userName.
		String memberId = "";
		if (user != null && CommonManage.notNull(user.id)) {
			memberId = user.id;
		}
		return memberId;
	}

	private String getName() {

		String memberName = "";
		if (user != null && CommonManage.notNull(user.userName)) {
			memberName = user.userName;
		}
		return memberName;
	}
}
