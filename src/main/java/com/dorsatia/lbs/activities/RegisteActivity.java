/*
 * Collects registration details, checks them on the device, and sends them as a text request with
 * action "regist" through the shared PostOffice singleton. The activity is installed as the
 * PostOffice client inside an AdapaterClients wrapper, and onReceive and onError each revoke that
 * client when they finish. On a SUCCESS reply that carries member info, the member is stored on
 * the LBSApplication, the guest flag is cleared, and GoogleMapActivity opens once the dialog is
 * confirmed. Back returns to LoginActivity.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorsatia.lbs.R;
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

public class RegisteActivity extends Activity implements Client{
	private Button registBtn;
	private CheckBox isAgreeEdit;
	private EditText userNameEdit;
	private EditText passwordEdit;
	private EditText repasswordEdit;
	private EditText emailEdit;
	private EditText nickNameEdit;
	private RadioButton maleManEdit;
	private RadioButton maleWomanEdit;
	private TextView regAgreementEdit;
	
	/**
	 * Application-wide holder of the member and the guest flag; result fills both in after a
	 * successful registration.
	 */
	private LBSApplication application;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registe);
		registBtn = findViewById(R.id.regist_btn);
		registBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registe();
			}
		});
		isAgreeEdit = findViewById(R.id.reg_is_agree);
		// Checking the agreement box enables the register button, and unchecking it disables the
		// button again.
		isAgreeEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					registBtn.setEnabled(true);
				}else{
					registBtn.setEnabled(false);
				}
			}
		});
		userNameEdit = findViewById(R.id.reg_username);
		passwordEdit = findViewById(R.id.reg_password);
		repasswordEdit = findViewById(R.id.reg_repassword);
		emailEdit = findViewById(R.id.reg_email);
		nickNameEdit = findViewById(R.id.reg_nickname);
		maleManEdit = findViewById(R.id.reg_male_man);
		maleWomanEdit = findViewById(R.id.reg_male_woman);
		regAgreementEdit = findViewById(R.id.reg_agreement);
		regAgreementEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(RegisteActivity.this)
				.setTitle("注册协议")
				.setMessage("示例LBS应用协议.所有权归示例网络工作室所有....!")
				.setPositiveButton("确定", null)
				.show();
				
			}
		});
		// The application object must be an LBSApplication, or this cast throws a
		// ClassCastException.
		application = (LBSApplication)getApplicationContext();
	}
	/**
	 * Reads every field, then runs the checks in order and stops at the first failure, showing a
	 * dialog for it; a request is posted only when all checks pass. Sex is the male value only
	 * when the male radio button is checked, otherwise the female value, so no selection counts as
	 * female.
	 */
	public void registe(){
		String userName = userNameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String repassword = repasswordEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String nickName = nickNameEdit.getText().toString();
		String sex;
		if(maleManEdit.isChecked()){
			sex = "男";
		}else{
			sex = "女";
		}
		// Only the user name is trimmed before its empty check, so a name made of spaces is
		// rejected; the other fields are checked as typed.
		if(userName.trim().equals("")){
			new AlertDialog.Builder(this)
			.setTitle("提示").setMessage("用户名不能为空!").setPositiveButton("确定", null).show();
			userNameEdit.setFocusable(true);
		}else if(password.equals("")||password.length()<6){
			new AlertDialog.Builder(this)
			.setTitle("提示").setMessage("请输入6位以上的密码!").setPositiveButton("确定", null).show();
			passwordEdit.setFocusable(true);
		}else if(!password.equals(repassword)){
			new AlertDialog.Builder(this)
			.setTitle("提示").setMessage("两次输入的秘密不匹配!").setPositiveButton("确定", null).show();
			repasswordEdit.setFocusable(true);
		}else if(email.equals("")||!email.matches("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")){
			new AlertDialog.Builder(this)
			.setTitle("提示").setMessage("请输入合法的邮箱地址!").setPositiveButton("确定", null).show();
			emailEdit.setFocusable(true);
		}else if(nickName.equals("")||nickName.length()<2){
			new AlertDialog.Builder(this)
			.setTitle("提示").setMessage("请输入2位字符以上的昵称!").setPositiveButton("确定", null).show();
			nickNameEdit.setFocusable(true);
		}else{
			
			// The body is built by hand as a JSON-like object with unquoted keys; name, password
			// and nickname pass through StringUtil.enUnicode, while email and sex are appended
			// unchanged, and the request is marked for gbk encoding.
			Request<String> request = new TextRequest();
			request.setAction("regist");
			request.setCharsetEncode("gbk");
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			buffer.append("name:\"").append(StringUtil.enUnicode(userName)).append("\",");
			buffer.append("password:\"").append(StringUtil.enUnicode(password)).append("\",");
			buffer.append("email:\"").append(email).append("\",");
			buffer.append("nickName:\"").append(StringUtil.enUnicode(nickName)).append("\",");
			buffer.append("sex:\"").append(sex).append("\"");
			buffer.append("}");
			request.setRequestData(buffer.toString());
			// Installs this activity, wrapped in AdapaterClients, as the PostOffice client;
			// onReceive and onError below revoke it again.
			PostOffice postOffice = PostOffice.getPostOffice();
			AdapaterClients client = new AdapaterClients(this);
			postOffice.setClient(client);
			// A failure while posting is shown as a dialog with the exception's message.
			try {
				postOffice.post(request);
			} catch (IOException e) {
				e.printStackTrace();
				new AlertDialog.Builder(this)
				.setTitle("出现异常")
				.setMessage(e.getLocalizedMessage())
				.setPositiveButton("确定", null).show();
			}
		}
	}
	/**
	 * Handles only responses whose action is "regist"; all others are ignored. resulttype must
	 * equal SUCCESS exactly, and any other value or a missing key leads to the failure dialog with
	 * the raw response text. Text that is not valid JSON gives the generic program-error dialog.
	 */
	public void result(Response response){
		if("regist".equals(response.getAction())){
			String result = response.getResponseData().toString();
			try {
				JSONObject jo = new JSONObject(result);
				if("SUCCESS".equals(jo.optString("resulttype", null))){
					JSONObject memberInfo = jo.optJSONObject("memberinfo");
					
					// SUCCESS without a memberinfo object means the account was created but no
					// member data arrived, so nothing is stored and the user stays on this screen.
					if(memberInfo==null){
						new AlertDialog.Builder(this)
						.setTitle("出现异常")
						.setMessage("您已经获得一个账号,但是服务器或者网络异常")
						.setPositiveButton("确定", null).show();
					}else{
						// Each field is read with optString, so a missing key becomes an empty
						// string rather than an error.
						TMemberInfo member = new TMemberInfo();
						member.setId(memberInfo.optString("id"));
						member.setLoginName(memberInfo.optString("loginName"));
						member.setUserName(memberInfo.optString("userName"));
						member.setSex(memberInfo.optString("sex"));
						member.setEmail(memberInfo.optString("email"));
						application.setMemberInfo(member);
						application.setGuest(false);
						new AlertDialog.Builder(this)
						.setTitle("注册成功")
						.setMessage("恭喜，您已经获得一个账号").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							// The map screen opens and this activity finishes only after the
							// success dialog is confirmed.
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(RegisteActivity.this, GoogleMapActivity.class);
								startActivity(intent);
								finish();
								
							}
						}).show();
					}
					
					
				}else{
					new AlertDialog.Builder(this)
					.setTitle("注册失败")
					.setMessage(response.getResponseData()==null?"":response.getResponseData().toString())
					.setPositiveButton("确定", null).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				new AlertDialog.Builder(this)
				.setTitle("程序异常")
				.setMessage("程序出现异常").setPositiveButton("确定", null).show();
			}
			
		}
	}

	/**
	 * Processes the response first and then revokes the PostOffice client, as onError also does.
	 */
	public void onReceive(Response response) {
		result(response);
		PostOffice.getPostOffice().revokeClient();
	}

	public void onError(Exception e) {
		new AlertDialog.Builder(this)
		.setTitle("出现异常")
		.setMessage(e.getLocalizedMessage())
		.setPositiveButton("确定", null).show();
		PostOffice.getPostOffice().revokeClient();
	}
	/**
	 * Back starts a new LoginActivity and closes this screen rather than only leaving it.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
