/*
 * Lets the user browse device storage, starting at /mnt/sdcard on every onStart, preview a chosen
 * image file, and upload it as a FileRequest with action "upload" through the shared PostOffice.
 * showFiles rebuilds the list for one directory and records it in currentPath, which both the
 * go-back button and the preview read. Tapping an image stores its path in currentFile, which the
 * upload button needs. The reply arrives through the Client callbacks: a SUCCESS reply leads back
 * to InfoActivity, and both callbacks revoke the PostOffice client.
 */
package com.dorsatia.lbs.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.adapters.FileListAdapter;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.FileRequest;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.service.LBSApplication;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShowImageForUploadActivity extends ListActivity implements Client{

	/**
	 * Rows for the directory shown now, one map per entry with isDir, name and checkIn; positions
	 * here match the positions passed to onListItemClick.
	 */
	private List<Map<String,Object>> list;
	private String currentPath;
	private Button goBack;
	private FileListAdapter adapter;
	private ListView fileListView;
	private TextView filePathView;
	private Button uploadBtn;
	private Button backToInfoBtn;
	/**
	 * Path of the last tapped image; null until an image is tapped, and it is kept when moving to
	 * another directory.
	 */
	private String currentFile;
	private LBSApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.filefind);
		application = (LBSApplication)getApplicationContext();
		goBack = findViewById(R.id.filepath_goback);
		uploadBtn = findViewById(R.id.file_upload_btn);
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing is uploaded before an image is tapped.
				if (currentFile == null)
					return;
				FileRequest request = new FileRequest(application);
				request.setAction("upload");
				File f = new File(currentFile);
				request.setRequestData(f);
				request.setFileName(f.getName());
				PostOffice postOffice = PostOffice.getPostOffice();
				AdapaterClients client = new AdapaterClients(ShowImageForUploadActivity.this);
				postOffice.setClient(client);
				try {
					postOffice.post(request);
				} catch (IOException e) {
					e.printStackTrace();
					new AlertDialog.Builder(ShowImageForUploadActivity.this).setTitle("上传失败")
					.setMessage(e.getLocalizedMessage()).setPositiveButton("OK", null).create().show();
				}
			}
			
		});
		goBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				  // Moves one level up from currentPath; at the root, getParent returns null and
				  // nothing happens.
				  File f = new File(currentPath);
		    	  String parentPath = f.getParent();
		    	  if(parentPath!=null){
		    		  showFiles(parentPath);
		    	  }
			}
		});
		filePathView = findViewById(R.id.file_path);
		backToInfoBtn = findViewById(R.id.backToInfo);
		backToInfoBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ShowImageForUploadActivity.this, InfoActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The list resets to the storage root each time the screen becomes visible, so a directory
		// reached earlier is not kept after returning.
		showFiles("/mnt/sdcard");
	}
	/**
	 * Replaces the list and adapter on every call. Directories are inserted at the front and files
	 * appended, so directories come first and in reverse listFiles order; listing [d1, f1, d2]
	 * yields [d2, d1, f1]. A path that is not a directory, or whose listing is null, gives an
	 * empty list.
	 */
	public void showFiles(String filePath){
		currentPath = filePath;
		  filePathView.setText(currentPath);
    	  File rootFile = new File(filePath);
    	  list = new LinkedList<Map<String,Object>>();
    	  if(rootFile.isDirectory()){
    		  File[] childrenFile = rootFile.listFiles();
    		  System.out.println("当前目录["+filePath+"],共有文件["+(childrenFile==null?0:childrenFile.length)+"]");
    		  if(childrenFile!=null)
    			  for (File file : childrenFile) {
    				  Map<String,Object> config = new HashMap<String, Object>();
    				  config.put("isDir", file.isDirectory());
    				  config.put("name", file.getName());
    				  // checkIn holds the row label for directories and is empty for files.
    				  config.put("checkIn", file.isDirectory()?"进入":"");
    				  if(file.isDirectory()){
    					  list.add(0,config);
    				  }else{
    					  list.add(config);
    				  }
				}
    	  }
    	  adapter = new FileListAdapter(this, list);
    	  setListAdapter(adapter);
	}
	public String getCurrentPath(){
		return currentPath;
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only names ending in one of the listed extensions, either all lower or all upper case,
		// are previewed; "a.Jpg" is ignored. Tapping a directory or any other file leaves the
		// current preview and currentFile unchanged.
		String fileName = list.get(position).get("name").toString();
		if(fileName.matches(".+?\\.(jpg|gif|bmp|jpeg|JPG|JPEG|GIF|BMP)")){
			ImageView iv = findViewById(R.id.preview_image);
			Uri uri = Uri.parse(currentPath+"/"+fileName);
			iv.setImageURI(uri);
			TextView nameText = findViewById(R.id.preview_image_name);
			nameText.setText(fileName);
			// Calendar months start at 0, so the date line adds 1 to the month.
			File f = new File(uri.toString());
			TextView dateText = findViewById(R.id.preview_image_createdate);  
			Calendar cd = Calendar.getInstance();
			cd.setTimeInMillis(f.lastModified());
			dateText.setText( cd.get(Calendar.YEAR)+"年"+(cd.get(Calendar.MONTH)+1)+"月"+cd.get(Calendar.DAY_OF_MONTH)+"日\t"+cd.get(Calendar.HOUR_OF_DAY)+":"+cd.get(Calendar.MINUTE)+":"+cd.get(Calendar.SECOND));
			this.currentFile = uri.toString();
		}
	}
	public void onReceive(Response response) {
		// Only the exact string "SUCCESS" moves on to InfoActivity, once its dialog is confirmed.
		// The client is revoked in every case.
		if("SUCCESS".equals(response.getResponseData())){
			new AlertDialog.Builder(this).setTitle("上传成功~~~~").setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(ShowImageForUploadActivity.this, InfoActivity.class);
					startActivity(intent);
					finish();
				}
			}).create().show();
		}
		PostOffice.getPostOffice().revokeClient();
	}
	/**
	 * Puts the exception message in the dialog title and revokes the client, leaving the user on
	 * this screen.
	 */
	public void onError(Exception e) {
		new AlertDialog.Builder(this).setTitle("上传失败:"+e.getLocalizedMessage())
		.setPositiveButton("OK", null).create().show();
		PostOffice.getPostOffice().revokeClient();
	}


}
