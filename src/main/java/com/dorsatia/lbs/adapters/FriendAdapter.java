/*
 * Feeds a list of Friend objects to a list view, one row per friend, reusing row views through the
 * inner FriendHolder. Each row shows an icon chosen by the friend's image value, the name decoded
 * with StringUtil.deUnicode, and the friend ID. Every view getView returns is also recorded in
 * viewList, which is what getItem reads.
 */
package com.dorsatia.lbs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.po.Friend;
import com.dorsatia.lbs.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表的适配器
 * */
public class FriendAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Friend> data;
	private List<View> viewList;  //当前适配器管理的所有视图;
	public FriendAdapter(Context context, List<Friend> data) {
		this.data = data;
		mInflater = LayoutInflater.from(context);
		// Sets capacity only; the list starts empty and grows inside getView.
		this.viewList = new ArrayList<View>(data.size());
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		// Returns the view at that index in the order getView recorded them, not the Friend at
		// that position, and throws IndexOutOfBoundsException until that many views have been
		// drawn.
		return viewList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FriendHolder holder;
		if (convertView == null) {
			holder = new FriendHolder();
			convertView = mInflater.inflate(R.layout.friend, null);
			holder.image = convertView.findViewById(R.id.friend_image);
			holder.text = convertView.findViewById(R.id.friends_name);
			holder.id = convertView.findViewById(R.id.friend_id);
			convertView.setTag(holder);
		}else{
			holder = (FriendHolder)convertView.getTag();
		}
		String image = data.get(position).getFriendImage();
		// GET_MESSAGE shows the received-message icon; any other value, including null, shows the
		// online icon.
		if("GET_MESSAGE".equals(image)){
			holder.image.setImageResource(R.drawable.member_receviemessage_image);
		}else{
			holder.image.setImageResource(R.drawable.member_online_image);
		}
		holder.text.setText(StringUtil.deUnicode(data.get(position).getFriendName()));
		holder.id.setText(data.get(position).getFriendID());
		// Appended on every call, so a recycled or redrawn row adds the same view again.
		viewList.add(convertView);
		return convertView;
	}

	class FriendHolder {
		public ImageView image;
		public TextView text;
		public TextView id;
	}
}
