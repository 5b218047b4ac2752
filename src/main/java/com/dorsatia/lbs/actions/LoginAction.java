/*
 * Drives the login screen: it wires the buttons, checkboxes and text fields, fills in a saved name
 * and password, and sends a login request through the shared PostOffice. Replies come back through
 * the Client callbacks, because the constructor registers an AdapaterClients wrapper around this
 * object with the post office. On a success reply it stores a TMemberInfo in the application,
 * saves or clears the stored credentials, unregisters itself and opens the map screen. Failures
 * and malformed replies show a dialog, and the error dialog's retry button calls login again
 * through ReDoit.
 */
package com.dorsatia.lbs.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.activities.LoginActivity;
import com.dorsatia.lbs.activities.RegisteActivity;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Request;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.net.interactive.TextRequest;
import com.dorsatia.lbs.po.TMemberInfo;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction implements Client {
	
	/**
	 * Application-wide instance, taken once at construction; a successful login stores the member
	 * info and the guest flag here.
	 */
	private LBSApplication application = LBSApplication.instance;
	private LoginActivity activity;
	private PostOffice postOffice = PostOffice.getPostOffice();
	private Button registBtn = null;
	private Button loginBtn = null;
	private CheckBox rememberPasscodeBox = null;
	private CheckBox autoLoginBox = null;
	private EditText loginNameEdit = null;
	private EditText loginPwEdit = null;
	private AlertDialog warnDialog = null;
	private AlertDialog errorDialog = null;
	private ProgressDialog loadingDialog = null;
	/**
	 * Listener for the error dialog's retry button.
	 */
	private ReDoit doit = null;
	
	public LoginAction(Activity activity){
		this.activity = (LoginActivity)activity;
		doit = new LoginAction.ReDoit();
		warnDialog = new AlertDialog.Builder(activity)
		.setTitle("提示").setPositiveButton("确定", null).create();
		errorDialog = new AlertDialog.Builder(activity)
		.setTitle("出错了").setPositiveButton("重试", doit)
		.setNegativeButton("退出", null).create();
		loadingDialog = new ProgressDialog(activity);
		
		// Registers this object with the post office so that onReceive and onError can get the
		// replies to later posts.
		AdapaterClients client = new AdapaterClients(this);
		postOffice.setClient(client);
		init();
	}
	
	public void init(){
		registBtn = activity.findViewById(R.id.to_registe_btn);
		registBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				to(RegisteActivity.class);
			}
			
		});
		loginBtn = activity.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
			
		});
		rememberPasscodeBox = activity.findViewById(R.id.rememberPasscode);
		autoLoginBox = activity.findViewById(R.id.autoLogin);
		loginNameEdit = activity.findViewById(R.id.login_name);
		loginPwEdit = activity.findViewById(R.id.login_password);
		// Fields are filled only when both keys exist; doInLast either writes both or clears the
		// file, so normally both or neither are present.
		SharedPreferences myInfo = activity.getSharedPreferences("memberInfo", 
				Activity.MODE_PRIVATE);
		String name = myInfo.getString("name", null);
		String password = myInfo.getString("password", null);
		if(name != null && password != null){
			loginNameEdit.setText(name);
			loginPwEdit.setText(password);
			rememberPasscodeBox.setChecked(true);
		}
		// Checking auto-login also checks remember-passcode, because doInLast keeps the
		// credentials only when that box is checked. Unchecking auto-login leaves
		// remember-passcode as it is.
		autoLoginBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					rememberPasscodeBox.setChecked(true);
				}
			}
			
		});
	}
	
	/**
	 * Only the name is trimmed, so a password of spaces counts as entered. Examples: name "bob"
	 * with an empty password shows a warning; name "   " with an empty password logs in as a
	 * guest.
	 */
	public void login(){
		String userName = loginNameEdit.getText().toString();
		String password = loginPwEdit.getText().toString();
		if(!userName.trim().equals("") && password.equals("")){
			warnDialog.setMessage("请输入密码");
			warnDialog.show();
			loginPwEdit.requestFocus();
		}else if(userName.trim().equals("") && ! password.equals("")){
			warnDialog.setMessage("请输入用户名");
			warnDialog.show();
			loginNameEdit.requestFocus();
		}else{
			boolean isGuest = false;
			if(userName.trim().equals("") && password.equals("")){
				isGuest = true;
			}
			Request<String> request = new TextRequest(application);
			request.setAction("login");
			if(isGuest){
				request.setRequestData("{guest:true}");
			}else{
				// Both values go through StringUtil.enUnicode before being placed between quotes.
				// The keys are left unquoted, as in the guest payload.
				StringBuffer buffer = new StringBuffer();
				buffer.append("{username:\"" +
						StringUtil.enUnicode(userName)+"\",");
				buffer.append("password:\""+
						StringUtil.enUnicode(password)+"\"}");
				request.setRequestData(buffer.toString());
			}
			// The loading dialog stays up until the IOException branch, onError or an onReceive
			// branch dismisses it.
			loadingDialog.setMessage("正在提交...");
			loadingDialog.show();
			try {
				postOffice.post(request);
			} catch (IOException e) {
				e.printStackTrace();
				//error
				loadingDialog.dismiss();
				errorDialog.setMessage("网络出现异常,暂时无法登录");
				errorDialog.show();
			}
		}
	}

	@Override
	public void onError(Exception e) {
		loadingDialog.dismiss();
		errorDialog.setMessage("网络出现异常,暂时无法登录");
		errorDialog.show();
	}

	@Override
	public void onReceive(Response response) {
		// A reply for any other action is ignored and leaves the loading dialog showing.
		if(response.getAction().equals("login")){
			try {
				JSONObject result = new JSONObject(
						response.getResponseData().toString());
				String type = result.optString("resulttype");
				if("SUCCESS".equals(type)){
					//LOGIN SUCCESS
					TMemberInfo memberInfo = new TMemberInfo();
					// id, loginName, userName and sex use getString, which throws JSONException
					// when a key is missing and leads to the format warning below. The other
					// fields use optString, which falls back to an empty string.
					JSONObject vo = result.getJSONObject("memberinfo");
					memberInfo.setId(vo.getString("id"));
					memberInfo.setLoginName(vo.getString("loginName"));
					memberInfo.setUserName(vo.getString("userName"));
					memberInfo.setSex(vo.getString("sex"));
					memberInfo.setInterest1(vo.optString("interest1"));
					memberInfo.setInterest2(vo.optString("interest2"));
					memberInfo.setInterest3(vo.optString("interest3"));
					memberInfo.setInterest4(vo.optString("interest4"));
					memberInfo.setInterest5(vo.optString("interest5"));
					memberInfo.setPic(vo.optString("pic"));
					memberInfo.setTags(vo.optString("tags"));
					memberInfo.setNowProvince(vo.optString("nowProvince"));
					memberInfo.setNowCity(vo.optString("nowCity"));
					memberInfo.setBirthday(vo.optString("birthday"));
					memberInfo.setConstellation(vo.optString("constellation"));
					application.setMemberInfo(memberInfo);
					// This only clears the guest flag; a guest login leaves the flag as it already
					// was.
					if(!memberInfo.getLoginName().equals(
							StringUtil.enUnicode("guest"))){
						application.setGuest(false);
					}
					// doInLast reads the checkboxes and fields, so it runs before to() finishes
					// the activity.
					doInLast();
					postOffice.revokeClient();
					to(GoogleMapActivity.class);
					loadingDialog.dismiss();
				}else{
					//LOGIN FAIL
					loadingDialog.dismiss();
					warnDialog.setMessage("登录失败，用户名或密码不正确");
					warnDialog.show();
				}
			} catch (JSONException e) {
				loadingDialog.dismiss();
				warnDialog.setMessage("程序异常，服务器数据格式不正确，非JSON格式");
				warnDialog.show();
			}
		}
	}
	
	/**
	 * When remember-passcode is unchecked, clear() removes every key in the file.
	 * SharedPreferences applies a clear before the puts in the same edit, so the autoLogin value
	 * written below still remains after commit.
	 */
	public void doInLast(){
		SharedPreferences myInfo = activity.getSharedPreferences("memberInfo", 
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = myInfo.edit();
		if(rememberPasscodeBox.isChecked()){
			editor.putString("name", loginNameEdit.getText().toString());
			editor.putString("password", loginPwEdit.getText().toString());
		}else{
			editor.clear();
		}
		if(autoLoginBox.isChecked()){
			editor.putBoolean("autoLogin", true);
		}else{
			editor.putBoolean("autoLogin", false);
		}
		editor.commit();
	}
	
	/**
	 * Finishing the login activity after the start removes it from the back stack.
	 */
	private void to(Class<? extends Activity> clazz){
		Intent intent = new Intent();
		intent.setClass(activity, clazz);
		activity.startActivity(intent);
		activity.finish();
	}
	
	class ReDoit implements DialogInterface.OnClickListener{
		/**
		 * Nothing here changes tag, so retry always calls login again.
		 */
		int tag = 0;
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if(tag == 0){
				login();
			}
		}
		
	}

}
