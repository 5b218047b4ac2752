/*
 * Shows a member's profile and, for members who are not guests, lets them edit it through dialogs:
 * nickname, sex, birthday with its constellation, address, interests and signature. Each confirm
 * button builds a JSON-like string, posts it as a "modifyMember" request through the shared
 * PostOffice, writes the new value into memberInfo and redraws the screen with initText. Replies
 * come back through onReceive, which sends "modifyMember" replies to onResult for a success or
 * failure dialog and "chat" replies to the tab menu. initViews runs only for members, so for
 * guests every dialog, spinner and adapter field stays null.
 */
package com.dorsatia.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsatia.lbs.R;
import com.dorsatia.lbs.manage.CommonManage;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.ErrorResponse;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Request;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.net.interactive.TextRequest;
import com.dorsatia.lbs.po.TMemberInfo;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成员详细信息展示和修改
 */
public class InfoActivity extends Activity implements Client {

	/**
	 * Cast from the application context in onCreate. It supplies the guest flag and the member
	 * record that initText reads and that every edit method uses for the member id.
	 */
	private LBSApplication application;
	private LbsMenu menu;
	private TabButtonGroup tabMenu;
	/**
	 * Obtained from PostOffice.getPostOffice() in onCreate, which also sets its client to an
	 * adapter around this activity so that replies reach onReceive and onError.
	 */
	private PostOffice postOffice;
	/**
	 * Each edit method sets fields on this reference and then calls initText, which reads
	 * application.getMemberInfo() again before it displays anything.
	 */
	private TMemberInfo memberInfo;

	/**
	 * The dialog content views are taken from one inflated info_children layout in initViews, and
	 * each becomes the view of exactly one dialog.
	 */
	private View portraitImage_dialog_layout;// 头像
	private View nickName_dialog_layout; // 昵称
	private View maleAge_dialog_layout; // 性别和年龄
	private View birthAndConstellation_dialog_layout; // 生日和星座
	private View address_dialog_layout; // 地址
	private View interest_dialog_layout; // 兴趣
	private View sign_dialog_layout;// 签名档

	/**
	 * The edit buttons are looked up in the member layout, and each one only shows its matching
	 * dialog.
	 */
	private ImageView nickName_E_Btn; // 昵称编辑按钮
	private ImageView maleAge_E_Btn; // 性别和年龄编辑按钮
	private ImageView birthAndConstellation_E_Btn; // 生日和星座编辑按钮
	private ImageView address_E_Btn; // 地址编辑按钮
	private ImageView interest_E_Btn; // 兴趣编辑按钮
	private ImageView sign_E_Btn;// 签名档编辑按钮

	/**
	 * Each dialog is built once in initViews and shown again on every click, so its views are the
	 * same instances each time it opens.
	 */
	private Dialog interestDialog;
	private Dialog addrDialog;
	private Dialog maleDialog;
	private Dialog imageDialog;
	private Dialog signDialog;
	private Dialog birthdayDialog;
	private Dialog nickNameDialog;
	/**
	 * Both spinners report to birthdayListener, which reads the current selection of both
	 * whichever one changed.
	 */
	private Spinner monthSpinner; // 月份选择器
	private Spinner daySpinner; // 天数选择器
	private TextView constellationName; // 星座名称
	private LayoutInflater inflater;

	/**
	 * The month and day adapters are filled from the months and days string arrays. Their items
	 * must parse as integers for onItemSelected.
	 */
	private ArrayAdapter<CharSequence> adapter_month; // 月选择下拉菜单
	private ArrayAdapter<CharSequence> adapter_day; // 天选择下拉菜单
	private ArrayAdapter<CharSequence> constellationdatas; // 星座日期
	private ArrayAdapter<CharSequence> constellationNames; // 星座名称
	/**
	 * Rebuilt by initInterest each time the interest dialog opens and read by editInterest on
	 * confirm. Its order decides which interest slot each checked box fills.
	 */
	List<CheckBox> interestsCheckBox;
	/**
	 * Shared by both spinners. It keeps the last month, day and constellation that editBirthday
	 * reads when the dialog is confirmed.
	 */
	private BirthdayAndConstellationSpinnerListen birthdayListener = new BirthdayAndConstellationSpinnerListen(); // 日期选择监听
	
	private Uri imageUri;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android refuses window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		application = (LBSApplication) this.getApplicationContext();
		// Guests and members get different layouts, and the same flag later decides whether
		// initViews runs.
		if(application.isGuest())  // 游客和成员在编辑上有区别
			setContentView(R.layout.info_for_guest);  // 游客
		else 
			setContentView(R.layout.info);			  // 成员
		
		inflater = getLayoutInflater();
		menu = new LbsMenu(this);
		
		tabMenu = new TabButtonGroup(this);
		tabMenu.create();
		
		// The client must be set before any edit can post, so that the "modifyMember" reply is
		// delivered to this activity.
		postOffice = PostOffice.getPostOffice();
		AdapaterClients client = new AdapaterClients(this);
		postOffice.setClient(client);
		
		// initViews looks up the edit buttons with findViewById. It therefore has to run after
		// setContentView, and only for the member layout.
		if(!application.isGuest())  // 游客和成员在编辑上有区别
			initViews();
		
		// Both guests and members see the read-only fields, so initText runs in either case.
		initText();
	}


	// 初始化用户信息
	public void initText() {
		// If the application has no member record, nothing is filled in and the layout's default
		// texts remain.
		memberInfo = application.getMemberInfo();
		if(memberInfo != null) {
			TextView loginText = findViewById(R.id.info_member_loginName);
			// The login name and user name pass through StringUtil.deUnicode because editNickName
			// stores the nickname in StringUtil.enUnicode form.
			loginText.setText(StringUtil.deUnicode(memberInfo.getLoginName()));
			
			TextView nameText = findViewById(R.id.info_member_userName);
			nameText.setText(StringUtil.deUnicode(memberInfo.getUserName()));
			
			TextView sexText = findViewById(R.id.info_member_sex);
			sexText.setText(memberInfo.getSex());
			
			TextView constellateText = findViewById(R.id.info_member_constellate);
			constellateText.setText(memberInfo.getConstellation());
			
			TextView birthdayText = findViewById(R.id.info_member_birthday);
			birthdayText.setText(memberInfo.getBirthday());		
			
			TextView addressText = findViewById(R.id.info_member_address);
			String _province = memberInfo.getNowProvince();
			String _city = memberInfo.getNowCity();
			// A part is dropped when CommonManage.isNull is true for it. For example, province "A"
			// and city "B" give "A省B市", and province "A" with a null city gives "A省".
			addressText.setText((CommonManage.isNull(_province)?"":_province+"省") + (CommonManage.isNull(_city)?"":_city+"市"));
			
			TextView interestText = findViewById(R.id.info_member_interest);
			String interests = "";
			String interests1 = memberInfo.getInterest1();
			String interests2 = memberInfo.getInterest2();
			String interests3 = memberInfo.getInterest3();
			String interests4 = memberInfo.getInterest4();
			String interests5 = memberInfo.getInterest5();
			
			// interest1 goes first without a separator, and each non-empty later slot adds a comma
			// before its value. For example, "read", "", "film", "", "" gives "read,film".
			interests = interests + (interests1==null?"":interests1);
			interests = interests + (interests2.equals("")?"":","+interests2);
			interests = interests + (interests3.equals("")?"":","+interests3);
			interests = interests + (interests4.equals("")?"":","+interests4);
			interests = interests + (interests5.equals("")?"":","+interests5);
			
			interestText.setText(interests);
			
			TextView tagsText = findViewById(R.id.info_member_sign);
			tagsText.setText(memberInfo.getTags());
			
			if(memberInfo.getPic() != null && !memberInfo.getPic().equals("null") ) {
				if(memberInfo.getPic().equals("")) {
					
				}else {
					
				}
			}
		}
	}
	
	//  初始化可编辑组件
	private void initViews() {
		nickName_E_Btn = findViewById(R.id.nickNameEdit);
		maleAge_E_Btn = findViewById(R.id.maleAndAgeEdit);
		birthAndConstellation_E_Btn = findViewById(R.id.birthAndConstellationEdit);
		address_E_Btn = findViewById(R.id.addrEdit);
		interest_E_Btn = findViewById(R.id.interestEdit);
		sign_E_Btn = findViewById(R.id.signEdit);
		
		// Inflated with no parent only so the seven dialog content views can be found inside it.
		LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.info_children, null);
		
		portraitImage_dialog_layout = parentLayout.findViewById(R.id.info_portraitImage_dialog);
		nickName_dialog_layout = parentLayout.findViewById(R.id.info_nickName_dialog);
		maleAge_dialog_layout = parentLayout.findViewById(R.id.info_maleAndAge_dialog);
		birthAndConstellation_dialog_layout = parentLayout.findViewById(R.id.info_birthAndConstellation_dialog);
		address_dialog_layout = parentLayout.findViewById(R.id.info_address_dialog);
		interest_dialog_layout = parentLayout.findViewById(R.id.info_interest_dialog);
		sign_dialog_layout = parentLayout.findViewById(R.id.info_sign_dialog);
			
		// The children must be detached from parentLayout before setView. Android throws
		// IllegalStateException when a view that still has a parent is added to another one.
		parentLayout.removeAllViews();
		
		monthSpinner = birthAndConstellation_dialog_layout.findViewById(R.id.info_edit_birthday_month);
		adapter_month = ArrayAdapter.createFromResource(
														this,
														R.array.months, 
														android.R.layout.simple_spinner_item);
		adapter_month.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(adapter_month);
			
		daySpinner = birthAndConstellation_dialog_layout.findViewById(R.id.info_edit_birthday_day);
		adapter_day = ArrayAdapter.createFromResource(
														this, 
														R.array.days, 
														android.R.layout.simple_spinner_item);
		adapter_day.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		daySpinner.setAdapter(adapter_day);
		
		// 监听月份选择和天数选择
		monthSpinner.setOnItemSelectedListener(birthdayListener);
		daySpinner.setOnItemSelectedListener(birthdayListener);
		
			
		// 初始化星座
		constellationdatas = ArrayAdapter.createFromResource(this, R.array.constellationdatas, android.R.layout.simple_spinner_item);
		// constellationdatas and constellationNames are read together by index in
		// searchConstellIndex and onItemSelected.
		constellationNames = ArrayAdapter.createFromResource(this, R.array.constellationNames, android.R.layout.simple_spinner_item);
		// This text view sits inside the birthday dialog and shows the constellation computed by
		// onItemSelected.
		constellationName = birthAndConstellation_dialog_layout.findViewById(R.id.info_edit_constellation_name);
			
			
		// 头像编辑
		AlertDialog.Builder imageBuilder = new AlertDialog.Builder(this);
		imageBuilder.setTitle("修改头像");
		imageBuilder.setView(portraitImage_dialog_layout);
		imageBuilder.setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imageDialog.dismiss();
			}
		});
		imageDialog = imageBuilder.create();
		findViewById(R.id.portraitImage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.show();
			}
		});
		portraitImage_dialog_layout.findViewById(R.id.getImageFromAlbum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageDialog.dismiss();
				editImage();
			}
		});
		
		// 昵称编辑
		AlertDialog.Builder nickNameBuilder = new AlertDialog.Builder(this);
		nickNameBuilder.setTitle("修改昵称");
		nickNameBuilder.setView(nickName_dialog_layout);
		nickNameBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editNickName();
				nickNameDialog.dismiss();
			}
		}).setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nickNameDialog.dismiss();
			}
		});
		nickNameDialog = nickNameBuilder.create();
		nickName_E_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nickNameDialog.show();
			}
		});
			
			
		// 性别和年龄编辑
		AlertDialog.Builder maleBuilder = new AlertDialog.Builder(this);
		maleBuilder.setTitle("修改资料");		
		maleBuilder.setView(maleAge_dialog_layout);
		maleBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editAgeAndMale();
				maleDialog.dismiss();
			}
		}).setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				maleDialog.dismiss();
			}
		});
		maleDialog = maleBuilder.create();
		maleAge_E_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maleDialog.show();
			}
		});
			
			
		// 生日和星座编辑
		AlertDialog.Builder birthdayBuilder = new AlertDialog.Builder(this);
		birthdayBuilder.setTitle("修改资料");
		birthdayBuilder.setView(birthAndConstellation_dialog_layout);
		birthdayBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editBirthday();
				birthdayDialog.dismiss();
			}
		}).setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				birthdayDialog.dismiss();
			}
		});
		birthdayDialog = birthdayBuilder.create();
		birthAndConstellation_E_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				birthdayDialog.show();
			}
		});
		
		// 地址编辑
		AlertDialog.Builder addrBuilder = new AlertDialog.Builder(this);
		addrBuilder.setTitle("修改地址");
		addrBuilder.setView(address_dialog_layout);
		addrBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editAddress();
				addrDialog.dismiss();
			}
		}).setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addrDialog.dismiss();
			}
		});
		addrDialog = addrBuilder.create();
		address_E_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				addrDialog.show();
			}
		});
		
		// 兴趣爱好编辑
		AlertDialog.Builder interestBuilder = new AlertDialog.Builder(this);
		interestBuilder.setTitle("修改兴趣爱好");
		interestBuilder.setView(interest_dialog_layout);
		interestBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editInterest(interestsCheckBox);
				interestDialog.dismiss();
			}
		}).setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				interestDialog.dismiss();
			}
		});
		interestDialog = interestBuilder.create();
		interest_E_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				// initInterest runs on every opening and installs a new list and a new listener on
				// the checkboxes before the dialog is shown.
				initInterest();
				interestDialog.show();
			}
		});
		
		
		// 签名档编辑
		AlertDialog.Builder signBuilder = new AlertDialog.Builder(this);
		signBuilder.setTitle("修改签名");
		signBuilder.setView(sign_dialog_layout);
		signBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editSign();
				signDialog.dismiss();
			}
		}).setNegativeButton("取消",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				signDialog.dismiss();
			}
		});
		signDialog = signBuilder.create();
		sign_E_Btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				signDialog.show();
			}
		});
			
	}
	
	
	// 监听用户修改后的操作
	
	// 头像
	public void editImage() {
		// Starts ShowImageForUploadActivity, and finish() takes this activity off the back stack.
		Intent intent = new Intent();
		intent.setClass(this, ShowImageForUploadActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * 提交用户修改后的数据
	 * @throws IOException 
	 */
	public void submitChange(String jsonData) throws IOException {
		// The JSON text travels inside a TextRequest with action "modifyMember". post may throw
		// IOException, which every edit method catches to show a network dialog, and the server's
		// verdict arrives later through onReceive and onResult.
		Request<String> request = new TextRequest(application);
		request.setAction("modifyMember");
		request.setRequestData(jsonData);
		postOffice.post(request);
		
	}
	
	/**
	 * 返回修改的结果
	 */
	public void onResult(Response response) {
		// ErrorResponse replies get no dialog here. Any other reply is parsed as JSON:
		// "resulttype" equal to "SUCCESS" shows success, and any other value shows the "message"
		// field.
		if (!(response instanceof ErrorResponse)) {
			try {
				JSONObject jObj  = new JSONObject(response.getResponseData().toString());
				String resultType = jObj.getString("resulttype");
				if("SUCCESS".equals(resultType)) {
					new AlertDialog.Builder(this)
					.setTitle("修改成功~~~~")
					.setPositiveButton("OK", null)
					.create()
					.show();
				} else {
					new AlertDialog.Builder(this)
					.setTitle("修改失败")
					.setMessage(jObj.getString("message"))
					.setPositiveButton("OK", null)
					.create()
					.show();
				}
			} catch (JSONException e) {
				// A reply without the expected keys, or one that is not JSON, throws
				// JSONException. The exception is only printed, so the user sees no dialog.
				e.printStackTrace();
			}
		}
	}
	
	// 昵称
	public void editNickName() {
		EditText nickNameEdit = nickName_dialog_layout.findViewById(R.id.info_edit_nickName);
		// Text that is empty or only whitespace sends nothing. Otherwise the untrimmed text is
		// sent.
		if(nickNameEdit.getText().toString().trim().equals(""))  // 如果内容为空，则什么都不做
			return;
		// 否则，加入json数据提交
		String nickNameStr = nickNameEdit.getText().toString();
		// The payload is built by concatenation with unquoted keys. The nickname is encoded with
		// StringUtil.enUnicode before it is placed between the quotes.
		String jsonData = "{memberid:\"" + application.getMemberInfo().getId() + "\",nickname:\""+StringUtil.enUnicode(nickNameStr)+"\"}";
		try {
			submitChange(jsonData);
			// The encoded form is stored so that initText's deUnicode shows it back. This runs as
			// soon as post returns without an IOException, whatever result onResult later reports.
			memberInfo.setUserName(StringUtil.enUnicode(nickNameStr));
			initText();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle("网络异常~~~~")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
	}
	
	// 年龄和性别
	public void editAgeAndMale() {
		RadioButton man = maleAge_dialog_layout.findViewById(R.id.info_edit_boy);
		// A checked info_edit_boy button sends "男", and any other state, including neither button
		// checked, sends "女". The same expression is evaluated again for the local copy.
		String jsonData = "{memberid:\"" + application.getMemberInfo().getId() + "\",sex:\""+(man.isChecked()?"男":"女")+"\"}";
		try {
			submitChange(jsonData);
			memberInfo.setSex(man.isChecked()?"男":"女");
			initText();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle("网络异常~~~~")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
	}
	
	// 生日、星座
	public void editBirthday() {
		// These are the values captured by the listener's last onItemSelected, not read from the
		// spinners at this moment.
		String m = birthdayListener.getMonth();
		String d = birthdayListener.getDay();
		String c = birthdayListener.getConstellation();
		// For example, month "3", day "21" and constellation c give birthday "3月21日" with
		// constelle set to c. The same birthday string is stored locally.
		String jsonData = "{memberid:\"" + application.getMemberInfo().getId() + "\",birthday:\""+m+"月"+d+"日\",constelle:\""+c+"\"}";
		try {
			submitChange(jsonData);
			memberInfo.setBirthday(m+"月"+d+"日");
			memberInfo.setConstellation(c);
			initText();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle("网络异常~~~~")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
	}
	
	// 居住地
	public void editAddress() {
		EditText pEdit = address_dialog_layout.findViewById(R.id.info_edit_province);
		EditText cEdit = address_dialog_layout.findViewById(R.id.info_edit_city);
		String prov = pEdit.getText().toString();
		String city = cEdit.getText().toString();
		// An empty province or city is replaced by one space, so the "prov:city" pair always has
		// both sides. For example, "A" with an empty city sends "A: ".
		if(CommonManage.isNull(prov))
			prov = " ";
		if(CommonManage.isNull(city))
			city = " ";
		// JSONObject.quote adds the quotes and escapes the text. The local province and city also
		// keep the space substitute.
		String jsonData = "{memberid:\"" + application.getMemberInfo().getId() + "\",address:"+JSONObject.quote(prov+":"+city)+"}";
		try {
			submitChange(jsonData);
			memberInfo.setNowProvince(prov);
			memberInfo.setNowCity(city);
			initText();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle("网络异常~~~~")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
	}
	
	private void initInterest() {
		// Creates a new list and listener on each call. setOnCheckedChangeListener replaces the
		// listener a box had before, so only the latest list is counted. The listener holds the
		// list before the boxes are added and sees them because it is the same list object.
		interestsCheckBox = new ArrayList<CheckBox>();
		CompoundButton.OnCheckedChangeListener listener = new InterestCheckBoxCheckListener(interestsCheckBox);   // 设置监听器
		CheckBox readEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_read);
		CheckBox filmEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_film);
		CheckBox friendEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_friend);
		readEdit.setOnCheckedChangeListener(listener);
		filmEdit.setOnCheckedChangeListener(listener);
		friendEdit.setOnCheckedChangeListener(listener);
		// The 27 boxes are added in nine groups of three. This add order is the order in which
		// editInterest fills interest1 to interest5.
		interestsCheckBox.add(readEdit);
		interestsCheckBox.add(filmEdit);
		interestsCheckBox.add(friendEdit);
		
		
		CheckBox animationEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_animation);
		CheckBox constellationEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_constellation);
		CheckBox photographyEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_photography);
		animationEdit.setOnCheckedChangeListener(listener);
		constellationEdit.setOnCheckedChangeListener(listener);
		photographyEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(animationEdit);
		interestsCheckBox.add(constellationEdit);
		interestsCheckBox.add(photographyEdit);
		
		CheckBox travelEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_travel);
		CheckBox chatEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_chat);
		CheckBox tvEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_tv);
		travelEdit.setOnCheckedChangeListener(listener);
		chatEdit.setOnCheckedChangeListener(listener);
		tvEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(travelEdit);
		interestsCheckBox.add(chatEdit);
		interestsCheckBox.add(tvEdit);
		
		CheckBox musicEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_music);
		CheckBox surfNetEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_surfNet);
		CheckBox gameEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_game);
		musicEdit.setOnCheckedChangeListener(listener);
		surfNetEdit.setOnCheckedChangeListener(listener);
		gameEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(musicEdit);
		interestsCheckBox.add(surfNetEdit);
		interestsCheckBox.add(gameEdit);
		
		CheckBox musicalInstrumentEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_musicalInstrument);
		CheckBox chessEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_chess);
		CheckBox majiangEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_majiang);
		musicalInstrumentEdit.setOnCheckedChangeListener(listener);
		chessEdit.setOnCheckedChangeListener(listener);
		majiangEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(musicalInstrumentEdit);
		interestsCheckBox.add(chessEdit);
		interestsCheckBox.add(majiangEdit);
		
		CheckBox singEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_sing);
		CheckBox exerciseEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_exercise);
		CheckBox hhDanceEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_hhDance);
		singEdit.setOnCheckedChangeListener(listener);
		exerciseEdit.setOnCheckedChangeListener(listener);
		hhDanceEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(singEdit);
		interestsCheckBox.add(exerciseEdit);
		interestsCheckBox.add(hhDanceEdit);
		
		CheckBox wushuEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_wushu);
		CheckBox yogaEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_yoga);
		CheckBox runEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_run);
		wushuEdit.setOnCheckedChangeListener(listener);
		yogaEdit.setOnCheckedChangeListener(listener);
		runEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(wushuEdit);
		interestsCheckBox.add(yogaEdit);
		interestsCheckBox.add(runEdit);
		
		CheckBox swimEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_swim);
		CheckBox climbEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_climb);
		CheckBox skiEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_ski);
		swimEdit.setOnCheckedChangeListener(listener);
		climbEdit.setOnCheckedChangeListener(listener);
		skiEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(swimEdit);
		interestsCheckBox.add(climbEdit);
		interestsCheckBox.add(skiEdit);
		
		CheckBox bungeeEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_bungee);
		CheckBox skatingEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_skating);
		CheckBox pulleyEdit = interest_dialog_layout.findViewById(R.id.info_edit_interest_pulley);
		bungeeEdit.setOnCheckedChangeListener(listener);
		skatingEdit.setOnCheckedChangeListener(listener);
		pulleyEdit.setOnCheckedChangeListener(listener);
		interestsCheckBox.add(bungeeEdit);
		interestsCheckBox.add(skatingEdit);
		interestsCheckBox.add(pulleyEdit);
	}
	
	// 兴趣
	public void editInterest(List<CheckBox> interestsCheckBox) {
		// The parameter is the interestsCheckBox field that the dialog's confirm button passes in.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{memberid:\"" + application.getMemberInfo().getId() + "\"");
		String[] interests = new String[5];
		int _count = 0;
		for (int i = 0; i < interestsCheckBox.size(); i++) {
			CheckBox cb = interestsCheckBox.get(i);
			if (cb.isChecked()) {
				// The early break keeps the index inside the five-slot array even if more than
				// five boxes are checked. Slots are filled in the order initInterest added the
				// boxes to the list.
				if(_count > 4)
					break;
				String t = cb.getText().toString();
				interests[_count] = t;
				_count++;
				// The key number is taken after the increment, so the first checked box writes
				// interest1.
				buffer.append(",interest"+_count+":\""+t+"\"");
			}
		}
		
		// The unused slots are sent as empty strings, counting down. For example, with two boxes
		// checked the loop appends interest5, interest4 and interest3 in that order, so the server
		// always receives all five keys.
		for (int j = 5; j > _count; j--) {
			buffer.append(",interest"+j+":\"\"");
		}
		
		buffer.append("}");
		try {
			submitChange(buffer.toString());
			// Slots with no checked box are stored as "", which matches the empty values that
			// initText skips when joining.
			memberInfo.setInterest1(interests[0]==null?"":interests[0]);
			memberInfo.setInterest2(interests[1]==null?"":interests[1]);
			memberInfo.setInterest3(interests[2]==null?"":interests[2]);
			memberInfo.setInterest4(interests[3]==null?"":interests[3]);
			memberInfo.setInterest5(interests[4]==null?"":interests[4]);
			
			initText();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle("网络异常~~~~")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
	}
	
	// 签名档
	public void editSign() {
		EditText signEdit = sign_dialog_layout.findViewById(R.id.info_edit_sign);
		String signText = signEdit.getText().toString();
		// The signature is escaped by JSONObject.quote and stored locally in the tags field, which
		// initText shows as the sign text.
		String jsonData = "{memberid:\"" + application.getMemberInfo().getId() + "\",sign:"+JSONObject.quote(signText)+"}";
		try {
			submitChange(jsonData);
			memberInfo.setTags(signText);
			initText();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(this)
			.setTitle("网络异常~~~~")
			.setPositiveButton("OK", null)
			.create()
			.show();
		}
		
	}
	
	
	/**
	 * 监听年月日选择和星座显示
	 */
	class BirthdayAndConstellationSpinnerListen implements AdapterView.OnItemSelectedListener {
		
		/**
		 * These fields stay null until the first onItemSelected call and then hold that call's
		 * strings.
		 */
		private String month;
		private String day;
		private String constellation;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// Both selections are read whichever spinner fired, so month and day always come from
			// the same moment.
			month = monthSpinner.getSelectedItem().toString();
			day = daySpinner.getSelectedItem().toString();

			// Integer.parseInt throws NumberFormatException if a month or day item is not a plain
			// number.
			int constellationIndex = searchConstellIndex(Integer.parseInt(month), Integer.parseInt(day)); // 获取月和天对应的星座索引
			constellation = constellationNames.getItem(constellationIndex).toString(); 
			constellationName.setText(constellation);
		}
		

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
		/**
		 * 给定的生日时间，该函数来取得对应的星座索引
		 * 日期取自记录中"-"与":"之间的部分
		 * @param month 月份
		 * @param day 日期
		 * @return 星座索引
		 */
		public int searchConstellIndex(int month, int day) {
			// The month selects its row, one per month, and the text between the first "-" and the
			// first ":" is parsed as a day. For example, if March's row holds 21 there, day 10
			// returns index 1 (February's row) and day 25 returns index 2.
			String row = constellationdatas.getItem(month-1).toString();  // 获取该月的星座日期数据
			int dash = row.indexOf("-");
			int colon = row.indexOf(":");
			String startDay = row.substring(dash + 1, colon);  // 截取日
			// The row's day is the first day of the sign at index month - 1. A day before it
			// belongs to the previous month's sign, and in January to the last index,
			// constellationdatas.getCount() - 1. The caller uses the result as an index into
			// constellationNames, so that array must be at least as long as constellationdatas.
			if (Integer.parseInt(startDay) > day) {  // 如果记录中的日大于给出日
				if (month - 1 > 0)
					return month - 2;  // 返回上个月份索引
				else
					return constellationdatas.getCount() - 1;
			} else {
				return month - 1;
			}
		}

		public String getMonth() {
			return month;
		}
		public String getDay() {
			return day;
		}
		public String getConstellation() {
			return constellation;
		}

	}
	
	
	class InterestCheckBoxCheckListener implements CompoundButton.OnCheckedChangeListener {
		List<CheckBox> boxes;
		/**
		 * The count is reset and recounted on every change, so the stored value only reflects the
		 * latest event.
		 */
		int count = 0;
		
		public InterestCheckBoxCheckListener(List<CheckBox> b) {
			boxes = b;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The checked boxes are counted on each change, so boxes still checked from an earlier
			// opening count too. At five checked boxes the unchecked ones are disabled, which
			// matches the five interest slots sent by editInterest. Below five they are enabled
			// again.
			count = 0;
			for (CheckBox cb : boxes)
				if (cb.isChecked())
					count++;
			
			// For example, when a fifth box is checked, the other 22 are disabled. Unchecking one
			// drops the count to 4 and enables every unchecked box again.
			if (count >= 5) {
				for (CheckBox cb : boxes) {
					if (!cb.isChecked())
						cb.setEnabled(false);
				}
			} else if (count < 5) {
				for (CheckBox cb : boxes) {
					if (!cb.isChecked())
						cb.setEnabled(true);
				}
			}

		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		// The options menu is built entirely by LbsMenu.
		return menu.onCreateOptionsMenu(m);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// LbsMenu handles the item, but the return value is always the superclass result.
		menu.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * 监听收到的消息进行分发
	 */
	@Override
	public void onReceive(Response response) {
		// Null replies and replies with any action other than "chat" or "modifyMember" are
		// ignored.
		if (response != null) {
			if ("chat".equals(response.getAction())) {
				tabMenu.onMessage(response);
			} else if ("modifyMember".equals(response.getAction())) {
				onResult(response);
			} 
		}
	}

	@Override
	public void onError(Exception e) {
		// Shows any exception from the post office as a dialog whose title holds the exception's
		// localized message.
		new AlertDialog.Builder(this)
		.setTitle("出现异常:" + e.getLocalizedMessage())
		.setPositiveButton("OK", null)
		.create()
		.show();
	}

	
	@Override
	public void onBackPressed() {
		// Back does not return to the previous screen. It starts GoogleMapActivity and finishes
		// this one.
		Intent intent = new Intent();
		intent.setClass(this, GoogleMapActivity.class);
		startActivity(intent);
		finish();
	}

}
