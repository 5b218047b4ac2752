/*
 * Supplies rows for a file browser inside ShowImageForUploadActivity, one per map in the list,
 * each read through the keys isDir, name and checkIn. Row views are recycled through a
 * FileListHolder kept as the row's tag. Tapping the checkIn text of a directory row calls back
 * into the activity to list that directory.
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
import com.dorsatia.lbs.activities.ShowImageForUploadActivity;

import java.util.List;
import java.util.Map;

public class FileListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String,Object>> data; 
	private ShowImageForUploadActivity showFileActivity;
	
	public FileListAdapter(Context context,List<Map<String,Object>> data){
		// The context must be a ShowImageForUploadActivity, otherwise this cast throws
		// ClassCastException.
		showFileActivity = (ShowImageForUploadActivity) context;
		mInflater = LayoutInflater.from(context);
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FileListHolder holder;
		// A new row is inflated and its three views looked up once; a recycled row reuses the
		// holder from its tag.
		if(convertView == null){
			holder = new FileListHolder();
			convertView = mInflater.inflate(R.layout.file, null);
			holder.img = convertView.findViewById(R.id.file_type_image);
			holder.name = convertView.findViewById(R.id.file_name);
			holder.checkIn = convertView.findViewById(R.id.file_dir);
			convertView.setTag(holder);
		}else{
			holder = (FileListHolder)convertView.getTag();
		}
		
		holder.img.setImageResource(data.get(position).get("isDir").equals(true)?R.drawable.icon:R.drawable.icon);
		holder.name.setText((String)data.get(position).get("name"));
		holder.checkIn.setText((String)data.get(position).get("checkIn"));
		// Read with toString, so a row map without a name throws NullPointerException here.
		final String fileName = data.get(position).get("name").toString();
		// Only directory rows get a click handler, and a recycled row shown for a file loses it.
		// "isDir" must be present or this throws NullPointerException.
		if(data.get(position).get("isDir").equals(true)){
			holder.checkIn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkIn(fileName);
				}
			});
		}else{
			holder.checkIn.setOnClickListener(null);
		}
		return convertView;
	}
	
	/**
	 * Builds the child path from the activity's current path, e.g. current /sdcard and name DCIM
	 * give /sdcard/DCIM, and asks the activity to list it.
	 */
	public void checkIn(String name){
		showFileActivity.showFiles(showFileActivity.getCurrentPath()+"/"+name);
	}
}
