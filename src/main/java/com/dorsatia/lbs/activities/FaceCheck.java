/*
 * Wraps a dialog holding a grid of face images whose item clicks go to the listener given to
 * create. create must run before show or dismiss, because both use the dialog it builds. The
 * dialog has a close button and closes on a touch outside.
 */
package com.dorsatia.lbs.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.adapters.FaceImageAdapter;

public class FaceCheck {
	private AlertDialog faceDialog;

	public void create(Context context, AdapterView.OnItemClickListener onItemClickListener) {
		LayoutInflater factory = LayoutInflater.from(context);
		View layout = factory.inflate(R.layout.face_grid_view, null);

		faceDialog = new AlertDialog.Builder(context)
				.setPositiveButton("关闭", null).setView(layout).create();
		faceDialog.setCanceledOnTouchOutside(true);
		faceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		GridView gv = layout.findViewById(R.id.gridView1);
		// 加载表情
		FaceImageAdapter fiAdapter = new FaceImageAdapter(context);
		// FaceImageAdapter supplies the images; the listener receives the clicked position, which
		// ChatActivity uses as the face index.
		gv.setAdapter(fiAdapter);
		// 添加项目点击事件
		gv.setOnItemClickListener(onItemClickListener);
	}

	public void show() {
		faceDialog.show();
	}
	public void dismiss(){
		faceDialog.dismiss();
	}
}
