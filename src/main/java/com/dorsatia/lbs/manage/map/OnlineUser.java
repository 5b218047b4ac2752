package com.dorsatia.lbs.manage.map;

/**
 * Plain holder with public, unchecked fields. MyOverItem reads only id and userName, and either
 * may be null.
 */
public class OnlineUser
{
	/**
   * 用户id
   */
  public String id;
  
  /**
   * 用户名
   */
  public String loginName;
  
  /**
   * 姓名
   */
  public String userName;
  
  /**
   * 密码
   */
  public String password;
  
  /**
   * 性别
   */
  public String sex;
  
  /**
   * 出生日期
   */
  public String birthday;
  
  /**
   * 身高
   */
  public String tall;
  
  /**
   * 血型
   */
  public String blood;
  
  /**
   * 星座
   */
  public String constellation;
  
  /**
   * 学校
   */
  public String school;
  
  /**
   * 工作单位
   */
  public String unit;
  
  /**
   * 个人标签
   */
  public String tags;
  
  /**
   * 邮箱
   */
  public String email;
  
  /**
   * 微博
   */
  public String weibo;
  
  /**
   * qq
   */
  public String qq;
  
  /**
   * 所在省
   */
  public String nowProvince;
  
  /**
   * 所在城市
   */
  public String nowCity;
  
  /**
   * 头像url
   */
  public String pic;
  
  /**
   * 兴趣爱好
   */
  public String interest;
  
  /**
   * 工作
   */
  public String work;
  
  /**
   * 用户是否在线（0表示下线，1表示在线）
   */
  public String onlineState;
  
  /**
   * 用户纬度
   */
  public double latitude;
  
  /**
   * 用户经度
   */
  public double longitude;
}
