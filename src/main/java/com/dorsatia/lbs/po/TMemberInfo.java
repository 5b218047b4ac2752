/*
 * Holds the logged-in member's profile as plain fields with getters and setters and no logic of
 * their own. The five interests start as empty strings, while every other field stays null until
 * it is set. loginName and userName stay encoded here, and whoever shows them must decode them
 * with StringUtil.deUnicode.
 */
package com.dorsatia.lbs.po;

/**
 * The logged-in member, as the server's memberinfo describes it. loginName and userName are kept in
 * StringUtil.enUnicode form.
 */
public class TMemberInfo {

	/**
	 * This is the member's server id, kept as text. The tests compare it with the id the server
	 * returns on registration.
	 */
	private String id;
	/**
	 * The value is stored in enUnicode form, so a login name typed as plain text has to be encoded
	 * before it is compared with this.
	 */
	private String loginName;
	/**
	 * The nickname is encoded the same way. The tests decode it and expect the plain nickname
	 * back.
	 */
	private String userName;
	private String sex;
	private String email;
	/**
	 * Each interest starts as "" rather than null, so an interest that is never set reads as empty
	 * text and needs no null check.
	 */
	private String interest1 = "";
	private String interest2 = "";
	private String interest3 = "";
	private String interest4 = "";
	private String interest5 = "";
	private String pic;
	private String tags;
	private String nowProvince;
	private String nowCity;
	private String birthday;
	private String constellation;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getInterest1() {
		return interest1;
	}

	public void setInterest1(String interest1) {
		this.interest1 = interest1;
	}

	public String getInterest2() {
		return interest2;
	}

	public void setInterest2(String interest2) {
		this.interest2 = interest2;
	}

	public String getInterest3() {
		return interest3;
	}

	public void setInterest3(String interest3) {
		this.interest3 = interest3;
	}

	public String getInterest4() {
		return interest4;
	}

	public void setInterest4(String interest4) {
		this.interest4 = interest4;
	}

	public String getInterest5() {
		return interest5;
	}

	public void setInterest5(String interest5) {
		this.interest5 = interest5;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getNowProvince() {
		return nowProvince;
	}

	public void setNowProvince(String nowProvince) {
		this.nowProvince = nowProvince;
	}

	public String getNowCity() {
		return nowCity;
	}

	public void setNowCity(String nowCity) {
		this.nowCity = nowCity;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getConstellation() {
		return constellation;
	}

	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}
}
