/*
 * Drives login, guest entry, remembered login, automatic login and registration end to end from
 * the launcher activity, against the server AppTest starts. Each test registers a fresh name from
 * a separate Phone connection, so accounts never collide. The screens are walked with next() and
 * dialog(), which run the main looper until the next activity or alert shows. Results are checked
 * on the shared LBSApplication state: member info, the guest flag and the decoded names.
 */
package com.dorsatia.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorsatia.lbs.activities.GoogleMapActivity;
import com.dorsatia.lbs.activities.InfoActivity;
import com.dorsatia.lbs.activities.LoginActivity;
import com.dorsatia.lbs.activities.RegisteActivity;
import com.dorsatia.lbs.net.interactive.Phone;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import org.junit.Test;

/**
 * Accounts: login, guest, remembered and automatic login, registration.
 */
public class AccountsTest extends AppTest {

	/**
	 * Sets the text directly, as typing would end up, without sending key events.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void aMemberLogsInAndOpensTheMap() throws Exception {
		String name = newName();
		String id = registered(name);
		loginAs(name, "secret1");
		LBSApplication app = LBSApplication.instance;
		assertFalse(app.isGuest());
		assertEquals(id, app.getMemberInfo().getId());
		// The nickname comes back in enUnicode form, so it is decoded before it is compared.
		assertEquals("小明", StringUtil.deUnicode(app.getMemberInfo().getUserName()));
	}

	@Test
	public void loginWarnsOfAMissingFieldOrAWrongPassword() throws Exception {
		String name = newName();
		registered(name);
		Activity login = next(launch());
		type(login, R.id.login_name, name);
		click(login, R.id.login_btn);
		// An empty password is reported first, then an empty name, then the server's rejection of
		// a wrong password.
		dialog("请输入密码").dismiss();
		type(login, R.id.login_name, "");
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_btn);
		dialog("请输入用户名").dismiss();
		type(login, R.id.login_name, name);
		type(login, R.id.login_password, "wrong12");
		click(login, R.id.login_btn);
		dialog("登录失败，用户名或密码不正确");
		// A failed login must leave no member set.
		assertNull(LBSApplication.instance.getMemberInfo());
		// Once the server is stopped, a login attempt fails on the network instead. stopServer
		// leaves server null, so the next test's setup starts it again.
		stopServer();
		dialog("网络出现异常,暂时无法登录");
	}

	@Test
	public void emptyFieldsEnterAsAGuestWithTheGuestProfile() throws Exception {
		// An empty name and password enter as a guest, which leaves the guest flag true.
		GoogleMapActivity map = loginAs("", "");
		assertTrue(LBSApplication.instance.isGuest());
		click(map, R.id.tab_infos);
		InfoActivity info = next(map);
		// The guest profile screen has no nickname field.
		assertNull(info.findViewById(R.id.nickNameEdit));
	}

	@Test
	public void rememberedLoginRefillsTheFormAndAutoLoginStartsTheMap() throws Exception {
		String name = newName();
		registered(name);
		Activity login = next(launch());
		CheckBox remember = login.findViewById(R.id.rememberPasscode);
		remember.setChecked(true);
		type(login, R.id.login_name, name);
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_btn);
		next(login);
		// The second launch must find the name and the remember box restored from what the first
		// login saved.
		login = next(launch());
		assertEquals(name, ((EditText) login.findViewById(R.id.login_name)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.rememberPasscode)).isChecked());
		remember = login.findViewById(R.id.rememberPasscode);
		remember.setChecked(false);
		((CheckBox) login.findViewById(R.id.autoLogin)).setChecked(true);
		// Ticking automatic login ticks remember again, even though it was just cleared.
		assertTrue(remember.isChecked());
		click(login, R.id.login_btn);
		next(login);
		// Forgetting the member makes the next launch log in on its own instead of finding an
		// existing session.
		LBSApplication.instance.refresh();
		// the answer handled before the two seconds are up: the timer opens the map
		assertTrue(next(launch()) instanceof GoogleMapActivity);
		assertEquals(name, StringUtil.deUnicode(LBSApplication.instance.getMemberInfo().getLoginName()));
		// handled after them: the answer itself opens the map
		Activity welcome = launch();
		// The extra 300 ms past the two seconds make sure the timer has already run when the
		// answer is handled.
		Thread.sleep(2300);
		assertTrue(next(welcome) instanceof GoogleMapActivity);
	}

	@Test
	public void autoLoginWithAStalePasswordFallsBackToTheLoginScreen() throws Exception {
		String name = newName();
		registered(name);
		// Writes the saved login straight into the memberInfo preferences, using a password the
		// server will refuse.
		LBSApplication.instance.getSharedPreferences("memberInfo", 0).edit()
				.putString("name", name).putString("password", "changed").putBoolean("autoLogin", true)
				.commit();
		// A refused automatic login must land on the login screen with no member set.
		assertTrue(next(launch()) instanceof LoginActivity);
		assertNull(LBSApplication.instance.getMemberInfo());
		LBSApplication.instance.getSharedPreferences("memberInfo", 0).edit()
				.putString("password", "").commit();
		// no password kept: no automatic login is tried
		Activity login = next(launch());
		assertTrue(login instanceof LoginActivity);
	}

	@Test
	public void backAsksBeforeLeavingAndCancelStays() throws Exception {
		Activity login = next(launch());
		login.onBackPressed();
		AlertDialog ask = dialog("是否要退出");
		// The positive button keeps the screen open, as isFinishing shows.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(login.isFinishing());
	}

	@Test
	public void registrationChecksTheFormInOrderThenOpensTheMapAsTheNewMember() throws Exception {
		Activity login = next(launch());
		click(login, R.id.to_registe_btn);
		RegisteActivity form = next(login);
		// The register button stays disabled until the agreement box is ticked.
		assertFalse(form.findViewById(R.id.regist_btn).isEnabled());
		((CheckBox) form.findViewById(R.id.reg_is_agree)).setChecked(true);
		assertTrue(form.findViewById(R.id.regist_btn).isEnabled());
		click(form, R.id.reg_agreement);
		dialog("注册协议").dismiss();
		// Each row holds what to type and the alert it must raise. The form checks its fields in a
		// fixed order, so each fix uncovers the next error.
		String[][] steps = { { "", "用户名不能为空!" }, { newName(), "请输入6位以上的密码!" },
				{ "secret", "两次输入的秘密不匹配!" }, { "secret", "请输入合法的邮箱地址!" },
				{ "a@b", "请输入合法的邮箱地址!" }, { "a@example.com", "请输入2位字符以上的昵称!" },
				{ "明", "请输入2位字符以上的昵称!" } };
		// fields[i] is the field that steps[i][0] is typed into, so both arrays must keep the same
		// length and order.
		int[] fields = { R.id.reg_username, R.id.reg_username, R.id.reg_password,
				R.id.reg_repassword, R.id.reg_email, R.id.reg_email, R.id.reg_nickname };
		type(form, R.id.reg_password, "12345");
		for (int i = 0; i < steps.length; i++) {
			type(form, fields[i], steps[i][0]);
			click(form, R.id.regist_btn);
			dialog(steps[i][1]).dismiss();
		}
		type(form, R.id.reg_nickname, "小明");
		click(form, R.id.regist_btn);
		dialog("注册成功").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(next(form) instanceof GoogleMapActivity);
		String id = LBSApplication.instance.getMemberInfo().getId();
		assertFalse(LBSApplication.instance.isGuest());
		// A second connection reads the profile back from the server to show that registration
		// stored the nickname.
		Phone other = new Phone();
		assertEquals("小明", StringUtil.deUnicode(
				other.ask("getMemberInfo", "{memberid:\"" + id + "\"}").getString("userName")));
		other.close();
	}

	@Test
	public void aTakenNameFailsAndBackReturnsToLogin() throws Exception {
		String name = newName();
		registered(name);
		Activity login = next(launch());
		click(login, R.id.to_registe_btn);
		RegisteActivity form = next(login);
		((CheckBox) form.findViewById(R.id.reg_is_agree)).setChecked(true);
		type(form, R.id.reg_username, name);
		type(form, R.id.reg_password, "secret1");
		type(form, R.id.reg_repassword, "secret1");
		type(form, R.id.reg_email, "a@example.com");
		type(form, R.id.reg_nickname, "小红");
		click(form, R.id.regist_btn);
		// The server refuses a name that is already registered.
		dialog("注册失败");
		form.onBackPressed();
		// Back on the form returns to the login screen.
		assertTrue(next(form) instanceof LoginActivity);
	}
}
