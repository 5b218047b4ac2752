/*
 * Drives the startup screen: it shows a progress dialog, checks the shared socket connection,
 * sends a time-sync request and, when stored settings allow, posts a login with saved credentials.
 * Replies come back through onReceive, and a one-shot timer makes the screen stay for at least two
 * seconds. The shared state field links them: whichever of the timer or the login reply finishes
 * second performs the navigation, either directly or through a message to the handler. Errors end
 * in dialogs from onThrowError, and confirming the network-error dialog quits the process.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Request;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.net.interactive.TextRequest;
import com.dorsatia.lbs.net.socketsupply.SocketManager;
import com.dorsatia.lbs.net.socketsupply.SocketManagerImpl;
import com.dorsatia.lbs.po.TMemberInfo;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity implements Client{
	
	private Timer timer = new Timer();
	private LBSApplication app;
	private PostOffice postOffice;
	private ProgressDialog dialog;
	private SocketManager manager;
	/**
	 * Navigation state shared by the timer, onReceive, gotoLogin and onError: 0 means still
	 * waiting, 1 login succeeded, -1 go to the login screen, 2 the two seconds passed with no
	 * result, and -2 an error already reported, for which the timer sends nothing.
	 */
	private int state;
	/**
	 * Built with no looper argument, so it runs on the thread that constructs the activity, and
	 * the timer thread's navigation requests are carried over to it; what -1 opens LoginActivity,
	 * 1 opens GoogleMapActivity, and any other value does nothing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Class<? extends Activity> clazz = null;
			switch (msg.what) {
			case -1:
				clazz = LoginActivity.class;
				break;
			case 1:
				// 正常登录,跳转到主页面
				clazz = GoogleMapActivity.class;
				break;
			default:
				break;
			}
			if(clazz != null){
				gotoActivity(clazz);
			}
		}
	};
	
	/**
	 * Scheduled once in onCreate and runs 2000 ms later on the timer's own thread.
	 */
	private TimerTask timerTask = new TimerTask() {
		
		@Override
		public void run() {
			// With no result yet, this marks the wait as over so onReceive navigates directly when
			// the answer arrives. Both hold the activity's lock, so neither misses the other.
			synchronized (WelcomeActivity.this) {
				if(state == 0){
					// 尚无结果,标记已超过等待时间
					state = 2;
				}else if(state != -2){
					// Reached with state 1 or -1 once a result is known, and passed to the handler
					// so navigation happens on its thread.
					Message msg = new Message();
					msg.what = state;
					handler.sendMessage(msg);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcom);
		this.app = (LBSApplication)getApplicationContext();
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在启动....");
		dialog.show();
		// Starts the two-second minimum display; onDestroy cancels the timer if the activity goes
		// away first.
		timer.schedule(timerTask, 2000);
		System.out.println("----------------------------启动定时器-");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		boolean isConnect = this.testNet();
		if(!isConnect){
			// 网络异常
			this.onThrowError(-1);
			return;
		}
		// Registers an AdapaterClients built around this activity as the post office's client
		// before any request is posted.
		postOffice = PostOffice.getPostOffice();
		AdapaterClients client = new AdapaterClients(this);
		postOffice.setClient(client);
		try {
			// Time sync is sent before login, and its reply comes back through onReceive with
			// action "syn". If sending fails, the network error is shown and neither login nor
			// gotoLogin runs.
			this.synchronizeInfo();
		} catch (IOException e1) {
			e1.printStackTrace();
			this.onThrowError(-1);
			return;
		}
		// Worked case: auto-login is on and the login post fails; login shows the tag 2 dialog and
		// rethrows, the catch below swallows it, and gotoLogin sets state -1 so the timer, if it
		// has not yet fired, opens LoginActivity.
		boolean autoLogin = this.isAutoLogin();
		if(autoLogin){
			dialog.setMessage("正在登录...");
			try {
				this.login();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached without auto-login or after a failed login post; a successful post returns above
		// and leaves navigation to the reply.
		gotoLogin();
	}
	
	/**
	 * 测试网络是否正常,并取得网络连接类;
	 * */
	public boolean testNet(){
		// Keeps the shared manager in the field that the network-error dialog later closes; the
		// result is true only when the manager's state is not -1 and its socket reports connected.
		manager = SocketManagerImpl.getSocketManager();
		boolean isConnected = manager.getSocket().isConnected();
		return (manager.getState() != -1 && isConnected);
	}
	
	/**
	 * 判断用户设定中,是否是自动登录
	 * */
	public boolean isAutoLogin(){
		SharedPreferences myInfo = getSharedPreferences("memberInfo", MODE_PRIVATE);
		boolean autoLogin = myInfo.getBoolean("autoLogin", false);
		// Even with the flag set, a missing or empty name or password turns auto-login off, so a
		// stored name with an empty password returns false.
		if(autoLogin){
			//判断用户名和密码是否为空
			String name = myInfo.getString("name", null);
			String password = myInfo.getString("password", null);
			autoLogin = !((name == null || password == null) 
					|| (name.equals("") || password.equals("")));
		}
		return autoLogin;
	}
	
	/**
	 * 登录
	 * */
	@SuppressWarnings("unchecked")
	public void login() throws Exception{
		SharedPreferences myInfo = getSharedPreferences("memberInfo", MODE_PRIVATE);
		String name = myInfo.getString("name", null);
		String password = myInfo.getString("password", null);
		// Throws when both are null (reached through isAutoLogin, both are already set) and, after
		// its dialog, when the login can't be posted.
		if(name == null && password == null){
			throw new Exception("用户名或密码为空");
		}
		Request<String> request = new TextRequest();
		request.setAction("login");
		request.setSyn(true);
		request.setCharsetEncode("gbk");
		// Builds a JSON-style body with unquoted keys, each value run through StringUtil.enUnicode
		// before quoting, giving {username:"…",password:"…"}.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{username:\"" + StringUtil.enUnicode(name)+"\",");
		buffer.append("password:\"" + StringUtil.enUnicode(password)+"\"}");
		request.setRequestData(buffer.toString());
		try {
			postOffice.post(request);
		} catch (IOException e) {
			e.printStackTrace();
			onThrowError(2);
			throw e;
		}
	}
	
	/**
	 * 去到普通登录界面
	 * */
	public void gotoLogin(){
		// Only records the choice; the timer performs the move to LoginActivity.
		state = -1;
	}
	
	@Override
	public void onError(Exception e) {
		// Set before the dialog so the timer sends no navigation message afterwards.
		state = -2;
		onThrowError(-1);
	}
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void onReceive(Response response) {
		if(response == null){
			// 无法取得服务器的回应
			onThrowError(2);
			return;
		}
		// Only text responses are handled; any other content type is ignored and leaves state
		// unchanged.
		if("text".equals(response.getContentType())){
			String responseData = response.getResponseData().toString();
			if(response.getAction().equals("syn")){
				// The time-sync reply body is the server time as a long; non-numeric text makes
				// Long.parseLong throw NumberFormatException, which is not caught in this method.
				app.setServerTime(Long.parseLong(responseData));
			}else{
				try {
					JSONObject result = new JSONObject(responseData);
					// Any other action is read as a JSON object whose resulttype selects success,
					// failure or a network-fault dialog; a missing required key throws
					// JSONException and lands in the catch below.
					String type = result.getString("resulttype");
					if("SUCCESS".equals(type)){
						// 保存个人信息
						TMemberInfo memberInfo = new TMemberInfo();
						JSONObject vo = result.getJSONObject("memberinfo");
						// id, loginName, userName and sex are required through getString; the
						// remaining fields use optString defaults, empty text except pic, which
						// falls back to null.
						memberInfo.setId(vo.getString("id"));
						memberInfo.setLoginName(vo.getString("loginName"));
						memberInfo.setUserName(vo.getString("userName"));
						memberInfo.setSex(vo.getString("sex"));
						memberInfo.setInterest1(vo.optString("interest1", ""));
						memberInfo.setInterest2(vo.optString("interest2", ""));
						memberInfo.setInterest3(vo.optString("interest3", ""));
						memberInfo.setInterest4(vo.optString("interest4", ""));
						memberInfo.setInterest5(vo.optString("interest5", ""));
						memberInfo.setPic(vo.optString("pic", null));
						memberInfo.setTags(vo.optString("tags", ""));
						memberInfo.setNowProvince(vo.optString("nowProvince",""));
						memberInfo.setNowCity(vo.optString("nowCity",""));
						memberInfo.setBirthday(vo.optString("birthday",""));
						memberInfo.setConstellation(vo.optString("constellation",""));
						app.setMemberInfo(memberInfo);
						app.setGuest(false);
						PostOffice.getPostOffice().revokeClient();
						if(state == 2){
							// 转入GoogleMapActivity,并移除welcom页面
							gotoActivity(GoogleMapActivity.class);
						}else{
							// 登录时间未超过两秒,将交给timer重定向;
							state = 1;
						}
					}else if("FAIL".equals(type)){
						// 登录失败,先判断是否超过规定时间;
						dialog.dismiss();
						if(state == 2){
							gotoActivity(LoginActivity.class);
						}else{
							// 登录时间未超过两秒,将交给timer重定向;
							System.out.println("-------------------登录未超过时间-----");
							state = -1;
						}
					}else{
						dialog.dismiss();
						new AlertDialog.Builder(this)
						.setTitle("网络故障")
						.setPositiveButton("OK", null).create().show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					new AlertDialog.Builder(this)
					.setTitle("程序错误了！").setPositiveButton("OK", null).create().show();
				}
			}
			
		}
	}

	/**
	 * 据tag值,抛出不同的错误提示
	 * */
	private void onThrowError(int tag){
		// Each tag first closes the progress dialog; tags other than -1, 0 and 2 show nothing
		// further.
		dialog.dismiss();
		if(tag == -1){
			// Confirming this dialog closes the socket manager, finishes the activity and ends the
			// process with System.exit(0).
			new AlertDialog.Builder(this)
			.setMessage("网络异常，暂时无法连接服务器!")
			.setPositiveButton("OK", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogI,
						int which) {
					dialogI.dismiss();
					manager.close();
					finish();
					System.exit(0);
				}
				
			}).create().show();
		}else if(tag == 0){
			new AlertDialog.Builder(this)
			.setTitle("自动登录失败!").setMessage("账户名或密码为空")
			.setPositiveButton("OK", null).create().show();
		}else if(tag == 2){
			new AlertDialog.Builder(this)
			.setTitle("网络异常!").setMessage("暂时无法登录").setPositiveButton("OK", null).create().show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialog.dismiss();
		// Cancels a task not yet run, so no navigation is posted after the activity is destroyed.
		timer.cancel();
	}
	
	private void gotoActivity(Class<? extends Activity> clazz){
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		startActivity(intent);
		// Finishing removes the welcome screen, so Back from the new screen does not return here.
		finish();
	}
	/**
	 * Sends action syn with body SYN-TIME; onReceive stores the reply as the application's server
	 * time.
	 */
	private void synchronizeInfo() throws IOException{
		Request<String> request = new TextRequest();
		request.setAction("syn");
		request.setRequestData("SYN-TIME");
		postOffice.post(request);
	}
}
