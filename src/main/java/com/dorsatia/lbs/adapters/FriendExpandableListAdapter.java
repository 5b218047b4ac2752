/*
 * Presents three Friend lists as fixed groups of an expandable list: group 0 is friends, group 1
 * strangers, and any other index the blacklist. getGroup and getChild pick the list by that index,
 * and getChildrenCount sizes a group from the list getGroup returns. Child rows reuse inflated
 * views through the inner FriendHolder and show a fixed icon with the friend's name as stored.
 */
package com.dorsatia.lbs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.po.Friend;

import java.util.List;

public class FriendExpandableListAdapter extends BaseExpandableListAdapter {

	private List<Friend> strangerData;
	private List<Friend> friendsData;
	private List<Friend> blacklistData;
	private LayoutInflater mInflater;

	public FriendExpandableListAdapter(Context context, List<Friend> friendsData,
			List<Friend> strangerData, List<Friend> blacklistData) {
		mInflater = LayoutInflater.from(context);
		this.friendsData = friendsData;
		this.strangerData = strangerData;
		this.blacklistData = blacklistData;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Uses the same group mapping as getGroup; a childPosition beyond the chosen list's size
		// throws IndexOutOfBoundsException.
		return (groupPosition == 0)?friendsData.get(childPosition):
			((groupPosition == 1) ? (strangerData.get(childPosition)) : (blacklistData.get(childPosition)));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		FriendHolder holder;
		// Binds only the image and name views of the friend layout, caching them in the holder on
		// first inflation.
		if(convertView == null){
			holder = new FriendHolder();
			convertView = mInflater.inflate(R.layout.friend, null);
			holder.image = convertView.findViewById(R.id.friend_image);
			holder.text = convertView.findViewById(R.id.friends_name);
			convertView.setTag(holder);
		}else{
			holder = (FriendHolder)convertView.getTag();
		}
		holder.image.setImageResource(R.drawable.icon);
		// Resolves the Friend through getChild, so the same group mapping applies.
		holder.text.setText(((Friend) getChild(groupPosition, childPosition)).getFriendName());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Relies on getGroup returning a List, e.g. group 2 holding three blacklisted friends
		// yields 3.
		return ((List<?>) getGroup(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (groupPosition == 0) ? friendsData
				: ((groupPosition == 1) ? strangerData : blacklistData);
	}

	@Override
	public int getGroupCount() {
		// Fixed at three, matching the indices getGroup maps.
		return 3;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		return null;
	}
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// No child row can be selected.
		return false;
	}
	
	class FriendHolder{
		public ImageView image;
		public TextView text;
	}
}
