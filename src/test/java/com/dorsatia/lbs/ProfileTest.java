/*
 * Tests the profile screen: each edit dialog, the guest and new-member views, the constellation
 * shown for a birthday, the five-interest limit, choosing and uploading a portrait, and the menu.
 * Most tests register a member, log in through the app and open the profile tab. They confirm an
 * edit dialog, wait for its answer dialog, and then check both the screen and the member record a
 * fresh login returns. Interests are checked both as the comma-joined text on screen and as the
 * five space-joined interest slots.
 */
package com.dorsatia.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorsatia.lbs.activities.HomeActivity;
import com.dorsatia.lbs.activities.InfoActivity;
import com.dorsatia.lbs.activities.LoginActivity;
import com.dorsatia.lbs.activities.ShowImageForUploadActivity;
import com.dorsatia.lbs.net.interactive.Phone;
import com.dorsatia.lbs.service.LBSApplication;
import com.dorsatia.lbs.util.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The profile and its edits, the portrait upload, the menu.
 */
public class ProfileTest extends AppTest {

	@Test
	public void aMemberEditsEachPartOfTheProfile() throws Exception {
		// Registered with nickname 小明, so the later 小红 proves the edit reached the server.
		String name = member();
		InfoActivity info = profile(name);
		assertEquals(name, text(info, R.id.info_member_loginName));
		assertEquals("小明", text(info, R.id.info_member_userName));
		AlertDialog d = edit(info, R.id.nickNameEdit);
		((EditText) d.findViewById(R.id.info_edit_nickName)).setText("小红");
		save(d, "修改成功~~~~");
		d = edit(info, R.id.maleAndAgeEdit);
		((RadioButton) d.findViewById(R.id.info_edit_gril)).setChecked(true);
		save(d, "修改成功~~~~");
		d = edit(info, R.id.birthAndConstellationEdit);
		// The sign shown on the screen comes from the date picked here.
		assertEquals("水瓶座", birthday(d, 2, 1));
		save(d, "修改成功~~~~");
		d = edit(info, R.id.addrEdit);
		((EditText) d.findViewById(R.id.info_edit_province)).setText("浙江");
		((EditText) d.findViewById(R.id.info_edit_city)).setText("杭州");
		save(d, "修改成功~~~~");
		d = edit(info, R.id.interestEdit);
		// Ticked in this order, but shown and stored as 阅读 then 音乐, in the boxes' order.
		tick(d, true, R.id.info_edit_interest_music, R.id.info_edit_interest_read);
		save(d, "修改成功~~~~");
		d = edit(info, R.id.signEdit);
		((EditText) d.findViewById(R.id.info_edit_sign)).setText("说\"好\"");
		save(d, "修改成功~~~~");
		assertEquals("小红", text(info, R.id.info_member_userName));
		assertEquals("女", text(info, R.id.info_member_sex));
		assertEquals("2月1日", text(info, R.id.info_member_birthday));
		assertEquals("水瓶座", text(info, R.id.info_member_constellate));
		assertEquals("浙江省杭州市", text(info, R.id.info_member_address));
		assertEquals("阅读,音乐", text(info, R.id.info_member_interest));
		assertEquals("说\"好\"", text(info, R.id.info_member_sign));
		JSONObject m = stored(name);
		// The stored nickname is unicode-escaped and needs decoding; the other fields compare as
		// stored.
		assertEquals("小红", StringUtil.deUnicode(m.getString("userName")));
		assertEquals("女", m.getString("sex"));
		assertEquals("2月1日 水瓶座", m.getString("birthday") + " " + m.getString("constellation"));
		assertEquals("浙江 杭州", m.getString("nowProvince") + " " + m.getString("nowCity"));
		// Two filled slots and three empty ones joined by spaces leave three trailing spaces.
		assertEquals("阅读 音乐   ", interests(name));
		// The sign is stored under tags with its quotes intact.
		assertEquals("说\"好\"", m.getString("tags"));
	}

	@Test
	public void aGuestGetsNoEditButtonsAndANewMemberOpensWithoutACrash() throws Exception {
		// Empty name and password give the guest view, where the edit buttons are absent from the
		// layout.
		InfoActivity info = profile("", "");
		assertEquals("guest", text(info, R.id.info_member_loginName));
		assertNull(info.findViewById(R.id.nickNameEdit));
		// The connection is reset before the app starts again from launch.
		resetConnection();
		Activity login = next(launch());
		login.findViewById(R.id.to_registe_btn).performClick();
		Activity reg = next(login);
		String name = newName();
		((EditText) reg.findViewById(R.id.reg_username)).setText(name);
		((EditText) reg.findViewById(R.id.reg_password)).setText("secret1");
		((EditText) reg.findViewById(R.id.reg_repassword)).setText("secret1");
		((EditText) reg.findViewById(R.id.reg_email)).setText("m@example.com");
		((EditText) reg.findViewById(R.id.reg_nickname)).setText("新人");
		((CheckBox) reg.findViewById(R.id.reg_is_agree)).setChecked(true);
		reg.findViewById(R.id.regist_btn).performClick();
		// The success dialog must be confirmed before the map opens.
		dialog("注册成功").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity map = next(reg);
		map.findViewById(R.id.tab_infos).performClick();
		info = next(map);
		assertEquals(name, text(info, R.id.info_member_loginName));
		assertEquals("新人", text(info, R.id.info_member_userName));
		// A freshly registered member gets visible edit buttons, and the profile opens without a
		// crash.
		assertTrue(info.findViewById(R.id.nickNameEdit).isShown());
	}

	@Test
	public void eachDayShowsTheSignThatHasBegunByThen() throws Exception {
		AlertDialog d = edit(profile(member()), R.id.birthAndConstellationEdit);
		// Each pair straddles the first day of a sign: Jan 19 and 20, Feb 1 and 19, Dec 21 and 22.
		assertEquals("摩羯座", birthday(d, 1, 19));
		assertEquals("水瓶座", birthday(d, 1, 20));
		assertEquals("水瓶座", birthday(d, 2, 1));
		assertEquals("双鱼座", birthday(d, 2, 19));
		assertEquals("射手座", birthday(d, 12, 21));
		assertEquals("摩羯座", birthday(d, 12, 22));
	}

	@Test
	public void atMostFiveInterestsAreTickedAndSentInTheBoxesOrder() throws Exception {
		String name = member();
		InfoActivity info = profile(name);
		AlertDialog d = edit(info, R.id.interestEdit);
		// The fifth tick disables every box still unticked.
		tick(d, true, R.id.info_edit_interest_ski, R.id.info_edit_interest_film,
				R.id.info_edit_interest_game, R.id.info_edit_interest_yoga, R.id.info_edit_interest_chat);
		assertFalse(d.findViewById(R.id.info_edit_interest_read).isEnabled());
		save(d, "修改成功~~~~");
		// Stored in the boxes' order, not in the order they were ticked.
		assertEquals("电影 聊天 游戏 瑜伽 滑雪", interests(name));
		d = edit(info, R.id.interestEdit);
		// Unticking two leaves three, so the boxes are enabled again.
		tick(d, false, R.id.info_edit_interest_film, R.id.info_edit_interest_ski);
		assertTrue(d.findViewById(R.id.info_edit_interest_read).isEnabled());
		save(d, "修改成功~~~~");
		// Two empty slots give two trailing spaces.
		assertEquals("聊天 游戏 瑜伽  ", interests(name));
		assertEquals("聊天,游戏,瑜伽", text(info, R.id.info_member_interest));
		d = edit(info, R.id.interestEdit);
		// Three plus two reach five again; this is not saved.
		tick(d, true, R.id.info_edit_interest_read, R.id.info_edit_interest_friend);
		assertFalse(d.findViewById(R.id.info_edit_interest_film).isEnabled());
	}

	@Test
	public void aBlankNicknameIsNotSentAndABlankAddressPartIsNotShown() throws Exception {
		String name = member();
		InfoActivity info = profile(name);
		AlertDialog d = edit(info, R.id.nickNameEdit);
		((EditText) d.findViewById(R.id.info_edit_nickName)).setText("  ");
		// No answer dialog is awaited, since a blank nickname sends nothing; the stored nickname
		// stays 小明.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d = edit(info, R.id.addrEdit);
		((EditText) d.findViewById(R.id.info_edit_city)).setText("杭州");
		save(d, "修改成功~~~~");
		// With no province, only the city shows.
		assertEquals("杭州市", text(info, R.id.info_member_address));
		JSONObject m = stored(name);
		assertEquals("小明", StringUtil.deUnicode(m.getString("userName")));
		// The untouched province is stored as a single space.
		assertEquals(" ", m.getString("nowProvince"));
	}

	@Test
	public void aRefusedEditShowsTheServersMessage() throws Exception {
		InfoActivity info = profile(member());
		// An id the server does not know makes the edit fail.
		LBSApplication.instance.getMemberInfo().setId("no-such-member");
		AlertDialog d = edit(info, R.id.signEdit);
		((EditText) d.findViewById(R.id.info_edit_sign)).setText("hi");
		// The failure dialog carries the server's reason as its message.
		assertEquals("用户不存在", shadowOf(save(d, "修改失败")).getMessage());
	}

	@Test
	public void thePortraitIsChosenFromAFolderAndUploaded() throws Exception {
		String name = member();
		InfoActivity info = profile(name);
		// Choosing the album opens the upload screen and finishes the profile.
		info.findViewById(R.id.portraitImage).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.getImageFromAlbum).performClick();
		ShowImageForUploadActivity upload = next(info);
		assertTrue(info.isFinishing());
		// A temporary tree root/DCIM/me.jpg with three bytes of content.
		File root = Files.createTempDirectory("album").toFile();
		File child = new File(root, "DCIM");
		File image = new File(child, "me.jpg");
		child.mkdir();
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		// deleteOnExit deletes in reverse order of registration, so the file goes first, then
		// DCIM, then root.
		root.deleteOnExit();
		child.deleteOnExit();
		image.deleteOnExit();
		upload.showFiles(child.getPath());
		// Going back from DCIM shows its parent, root.
		upload.findViewById(R.id.filepath_goback).performClick();
		assertEquals(root.getPath(), text(upload, R.id.file_path));
		ListView list = upload.getListView();
		// Lays out the list's rows so getChildAt returns a view.
		shadowOf(list).populateItems();
		// DCIM is root's only entry, so row 0 is that folder.
		list.getChildAt(0).findViewById(R.id.file_dir).performClick();
		assertEquals(child.getPath(), text(upload, R.id.file_path));
		upload.findViewById(R.id.file_upload_btn).performClick(); // no image tapped yet: nothing
		assertFalse(upload.isFinishing());
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("me.jpg", text(upload, R.id.preview_image_name));
		// The file was just written, so its date starts with this year.
		assertTrue(text(upload, R.id.preview_image_createdate)
				.startsWith(Calendar.getInstance().get(Calendar.YEAR) + "年"));
		upload.findViewById(R.id.file_upload_btn).performClick();
		dialog("上传成功~~~~").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(next(upload) instanceof InfoActivity);
		// The stored portrait is the file's name.
		assertEquals("me.jpg", stored(name).getString("pic"));
	}

	@Test
	public void homesUploadButtonOpensTheUploadScreenWhoseBackOpensTheProfile() throws Exception {
		// Home is started on its own, with no login.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.uploadImageTest).performClick();
		Activity upload = next(home);
		assertTrue(upload instanceof ShowImageForUploadActivity);
		upload.findViewById(R.id.backToInfo).performClick();
		assertTrue(next(upload) instanceof InfoActivity);
	}

	@Test
	public void theMenuShowsAboutAndLogsOutToALoginOnANewConnection() throws Exception {
		String name = member();
		InfoActivity info = profile(name);
		info.onOptionsItemSelected(new RoboMenuItem(R.id.aboutUs));
		dialog("关于我们");
		info.onOptionsItemSelected(new RoboMenuItem(R.id.logoutSystem));
		assertNull(LBSApplication.instance.getMemberInfo());
		assertTrue(LBSApplication.instance.isGuest());
		Activity login = next(info);
		assertTrue(login instanceof LoginActivity);
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		next(login);
		assertFalse(LBSApplication.instance.isGuest());
		// The + "" keeps a null title from throwing, since it becomes the text "null".
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse((shadowOf((AlertDialog) shown).getTitle() + "").startsWith("出现异常"));
		}
	}

	/** A new member (nickname 小明, 男, password secret1), registered from another phone. */
	private static String member() throws Exception {
		// registered sets nickname 小明, male, and password secret1.
		String name = newName();
		registered(name);
		return name;
	}

	/** From the app's start, logs in with password secret1 and opens the profile. */
	private static InfoActivity profile(String name) throws Exception {
		return profile(name, "secret1");
	}

	/**
	 * Returns the profile activity opened from the map's info tab.
	 */
	private static InfoActivity profile(String name, String password) throws Exception {
		Activity map = loginAs(name, password);
		map.findViewById(R.id.tab_infos).performClick();
		return next(map);
	}

	/** The member as the stand-in stores it, from another phone's login. */
	private static JSONObject stored(String name) throws Exception {
		Phone phone = new Phone();
		// A separate login returns the member as the server now stores it.
		JSONObject m = phone.ask("login", "{username:\"" + name + "\",password:\"secret1\"}")
				.getJSONObject("memberinfo");
		// Closed so this check does not leave a second session open.
		phone.close();
		return m;
	}

	/** The member's five interest slots on the stand-in, joined by spaces. */
	private static String interests(String name) throws Exception {
		JSONObject m = stored(name);
		String slots = m.getString("interest1");
		// Slots 2 to 5 are always appended, so each empty one adds a trailing space.
		for (int i = 2; i <= 5; i++) {
			slots += " " + m.getString("interest" + i);
		}
		return slots;
	}

	private static void tick(AlertDialog d, boolean checked, int... boxes) {
		for (int box : boxes) {
			((CheckBox) d.findViewById(box)).setChecked(checked);
		}
	}

	private static AlertDialog edit(InfoActivity info, int button) {
		info.findViewById(button).performClick();
		// Relies on the click showing the dialog before it returns.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses the dialog's OK and waits for the answer's dialog. */
	private static AlertDialog save(AlertDialog edit, String answer) throws Exception {
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Returned so callers can also check the answer dialog's message.
		return dialog(answer);
	}

	/** Picks month and day in the birthday dialog and returns the sign it shows. */
	private static String birthday(AlertDialog d, int month, int day) throws Exception {
		TextView sign = d.findViewById(R.id.info_edit_constellation_name);
		// Cleared so the wait below sees the sign recomputed for this date, even when it is
		// unchanged.
		sign.setText("");
		((Spinner) d.findViewById(R.id.info_edit_birthday_month)).setSelection(month - 1);
		((Spinner) d.findViewById(R.id.info_edit_birthday_day)).setSelection(day - 1);
		waitFor(() -> !sign.getText().toString().isEmpty());
		return sign.getText().toString();
	}
}
