/*
 * Shows the member's position on a Google map, reports it to the "GoogleMapService" service and
 * draws the nearby users that service returns. Fixes from three location providers reach
 * onLocationChanged, which keeps the latest point in mGeoPoint. It sends updateLocation and
 * getOnlineUserList on the first fix and again once the user has moved 500 m, and it redraws the
 * search circle and the own marker. The distance, filter and refresh buttons and a timed handler
 * resend the user query with the current distance and filterFlags. Replies arrive through the
 * Client callbacks in recive, which rebuilds onlineUserList and redraws every overlay.
 */
package com.dorsatia.lbs.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dorsatia.lbs.R;
import com.dorsatia.lbs.manage.CommonManage;
import com.dorsatia.lbs.manage.map.MapThread;
import com.dorsatia.lbs.manage.map.MyLocationOverlay;
import com.dorsatia.lbs.manage.map.MyOverItem;
import com.dorsatia.lbs.manage.map.OnlineUser;
import com.dorsatia.lbs.net.adapater.AdapaterClients;
import com.dorsatia.lbs.net.adapater.Client;
import com.dorsatia.lbs.net.interactive.PostOffice;
import com.dorsatia.lbs.net.interactive.Response;
import com.dorsatia.lbs.service.LBSApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GoogleMapActivity extends MapActivity implements LocationListener, Client {
	/**
	 * Set in onCreate so that LbsMenu.exit can finish this screen from another activity.
	 */
	public static GoogleMapActivity instance;
	private MapView mMapView;
	private MapController mMapController;
	/**
	 * Latest fix in microdegrees. While it is null or its latitude is 0, no user query is sent
	 * from the buttons or the timer, and the next fix is handled as the first one.
	 */
	private GeoPoint mGeoPoint;
	/**
	 * The point last reported with updateLocation.
	 */
	private GeoPoint reportedPoint;
	/**
	 * Each holds the one overlay of its kind currently on the map, so drawOneOverlay can remove it
	 * before adding a replacement.
	 */
	private MyLocationOverlay meOverlay, distanceOverlay;

	private List<Overlay> overlayList;

	/**
	 * Replaced by recive with each successful getOnlineUserList reply.
	 */
	private List<OnlineUser> onlineUserList = new ArrayList<OnlineUser>();

	/**
	 * 6000 ms and 10 m are passed to all three providers in onCreate, so any of them can call
	 * onLocationChanged.
	 */
	private long minTime = 6000;  // 最小时间间隔(毫秒)
	private float minDistance = 10;  // 最小距离变化 

	/**
	 * In kilometres, used as the slider maximum, while distance is in metres; a slider at 50 gives
	 * 50 * 1000 = 50000 m.
	 */
	private final int MAX_DISTANCE = 50; // 最大搜索距离，单位千米
	private int distance = 1000; // 检索距离,单位米

	/**
	 * Index 0 is the interest-match option and index 1 the offline-users option; both are sent as
	 * true or false in every user query.
	 */
	private boolean[] filterFlags = new boolean[2]; // 过滤选项
	private AdapaterClients listener;
	private PostOffice postOffice;
	private TabButtonGroup tabMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any other setup, so the static reference exists as soon as creation begins.
		instance = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.map);
		System.out.println("-----------------------------创建一个GoogleMap Application-------------");

		// 地图属性，具体请参照官方API
		mMapView = findViewById(R.id.MapView01);
		mMapView.setTraffic(true); // 交通图
		mMapView.setSatellite(false); // 卫星图
		mMapView.setStreetView(true);// 街景
		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true); //设置是否可以在地图运行时在产生zoom的View
		mMapController.setZoom(18); // 放大倍数  
		// Network, GPS and passive updates all go to this activity, so fixes from any source move
		// the point.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 参数1:定位方式； 参数2:间隔触发的最小时间 ， 参数3:消息的最小距离  
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
		lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTime, minDistance, this);

		/**
		 * 距离搜索事件
		 */
		ImageButton distanceBtn = findViewById(R.id.jlBt);
		// The slider works in whole kilometres: a distance of 1000 m opens it at 1000 / 1000 = 1,
		// and a progress of 7 gives 7000 m.
		distanceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater factory = getLayoutInflater();
				View textEntryView = factory.inflate(R.layout.map_distance_dialog, null);

				final SeekBar seekBar = textEntryView.findViewById(R.id.seekBar);
				final TextView textView = textEntryView.findViewById(R.id.distanceText);
				seekBar.setMax(MAX_DISTANCE);
				final int tempDistance = distance / 1000;
				seekBar.setProgress(tempDistance);
				textView.setText("当前设置：" + tempDistance + " KM"); // 更新SeekBar输入框的值  

				AlertDialog.Builder builder = new AlertDialog.Builder(GoogleMapActivity.this);
				builder.setView(textEntryView);
				builder.setMessage("检索距离设置(单位KM)");
				builder.setCancelable(false); // 用户不可以点击返回按钮取消

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						distance = seekBar.getProgress() * 1000;

						// Redraws the circle at once, even before any fix exists.
						drawOneOverlay(mGeoPoint, "distanceCircle", distance);
						// Requests go out only after a fix exists and its latitude is not zero.
						// E6 values become degrees, e.g. 39908765 / 1E6 = 39.908765.
						if (mGeoPoint != null && mGeoPoint.getLatitudeE6() != 0) {
							getOnlineUserList(getMemberId(),
									((float) mGeoPoint.getLongitudeE6() / 1E6) + "",
									((float) mGeoPoint.getLatitudeE6() / 1E6) + "", distance
											+ "");
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						distance = tempDistance * 1000; // the slider's changes are undone
						dialog.cancel();
					}
				});
				/*设置SeekBar滑动事件*/
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Writes distance while the thumb moves, so the value changes before the OK
					// button is pressed; the cancel button restores the value read when the dialog
					// opened.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Zero is pushed back to 1, so the smallest radius is 1 km, that is 1000
						// m.
						if (progress == 0) {
							seekBar.setProgress(1);
							textView.setText("当前设置：1 KM");
							distance = 1000;
						} else {
							distance = progress * 1000;
							textView.setText("当前设置：" + progress + " KM"); // 更新SeekBar输入框的值  
						}
					}
				});

				builder.show();
			}
		});

		/**
		 * 回到当前位置事件
		 */
		ImageButton locateBtn = findViewById(R.id.dwBt);
		locateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the first fix has arrived.
				if (mGeoPoint != null) {
					mMapController.animateTo(mGeoPoint); // 移动到定位位置
				}
			}
		});

		/**
		 * 过滤事件
		 */
		ImageButton filterBtn = findViewById(R.id.glBt);
		filterBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(GoogleMapActivity.this);
				builder.setTitle("过滤选项(勾选则显示)");
				// The boxes start from the current flags, and each tick writes straight into
				// filterFlags.
				builder.setMultiChoiceItems(new String[] { "兴趣匹配", "离线用户" }, new boolean[] {
						filterFlags[0], filterFlags[1] },
						new DialogInterface.OnMultiChoiceClickListener() {
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								filterFlags[which] = isChecked;
							}
						});
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//刷新地图，发送搜索条件  
						if (mGeoPoint != null && mGeoPoint.getLatitudeE6() != 0) {
							// The float cast keeps only about seven significant digits, so the
							// degrees sent from the buttons and the timer can be coarser than
							// those sent from onLocationChanged.
							getOnlineUserList(getMemberId(),
									((float) mGeoPoint.getLongitudeE6() / 1E6) + "",
									((float) mGeoPoint.getLatitudeE6() / 1E6) + "", distance
											+ "");
						}
					}
				});
				builder.setNegativeButton("取消", null).show();
			}
		});

		/**
		 * 刷新事件
		 */
		ImageButton refreshBtn = findViewById(R.id.sxBt);
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGeoPoint != null && mGeoPoint.getLatitudeE6() != 0) {
					getOnlineUserList(getMemberId(),
							((float) mGeoPoint.getLongitudeE6() / 1E6) + "",
							((float) mGeoPoint.getLatitudeE6() / 1E6) + "", distance
									+ "");
				}
			}
		});

		// 定时刷新线程定义
		handler = new Handler() {
			// Runs on the main thread, where it is created, and resends the user query for any
			// message it receives, whatever its content.
			public void handleMessage(Message msg) {
				if (mGeoPoint != null && mGeoPoint.getLatitudeE6() != 0) {
					getOnlineUserList(getMemberId(),
							((float) mGeoPoint.getLongitudeE6() / 1E6) + "",
							((float) mGeoPoint.getLatitudeE6() / 1E6) + "", distance
									+ "");
				}
				super.handleMessage(msg);
			}
		};
		// 1000 * 60 * 10 = 600000 ms is passed with the handler to MapThread.
		mapThread = new Thread(new MapThread(handler, (1000 * 60 * 10)));
		mapThread.start();

		menu = new LbsMenu(this);
		tabMenu = new TabButtonGroup(this);
		tabMenu.create();

		// Kept in a field so that onLocationChanged can cancel the toast on the first fix.
		loadLocationDialog = Toast.makeText(this, "正在定位..", Toast.LENGTH_LONG);
		loadLocationDialog.show();
	}

	private LbsMenu menu;
	private Handler handler;
	private Thread mapThread;
	private Toast loadLocationDialog;

	@Override
	protected void onStart() {
		super.onStart();

		/* 创建一个ClientListener */
		listener = new AdapaterClients(this);
		/* 获取PostOffice对象 */
		postOffice = PostOffice.getPostOffice();
		/* 设置Client */
		postOffice.setClient(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fixes and the ten-minute refresh end with the screen.
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		mapThread.interrupt();
	}

	/**
	 * MapActivity requires this; no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	private LBSApplication application;

	/**
	 * 坐标发生变化时调用
	 */
	public void onLocationChanged(Location location) {

		// The first usable fix reports the position, requests the user list and zooms in. Later
		// fixes report only when they are at least 500 m from the last reported point.
		if (location != null) {
			// Cancels the "locating" toast; this runs on every fix, not only the first.
			loadLocationDialog.cancel();
			boolean zoomFlag = false;
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			String memberId = getMemberId();
			// Example: the last reported point is 39.900000, 116.400000. A fix 300 m away sends
			// nothing, but mGeoPoint still moves and the overlays follow. A fix 600 m away reports
			// and queries, then becomes the new reported point.
			if (mGeoPoint != null && mGeoPoint.getLatitudeE6() != 0) {
				// reportedPoint is set whenever mGeoPoint is, so it is non-null in this branch.
				float compareLat = (reportedPoint.getLatitudeE6() / 1E6f);
				float compareLon = (reportedPoint.getLongitudeE6() / 1E6f);
				if (distanceBetween(compareLat, compareLon, latitude, longitude) >= 500) {
					updateLocation(memberId, (longitude) + "", latitude + "");
					getOnlineUserList(memberId, (longitude) + "", latitude + "", distance + "");
					reportedPoint = null; // this fix becomes the reported point below
				}
			} else {
				zoomFlag = true; // 进行地图放大和定位
				updateLocation(memberId, longitude + "", latitude + "");
				getOnlineUserList(memberId, (longitude) + "", latitude + "", distance + "");
			}

			Log.v("", "latitude=" + latitude);
			Log.v("", "longitude=" + longitude);
			// Degrees times 1E6, truncated to int: 39.9087654 gives 39908765.
			mGeoPoint = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			// True on the first fix or right after a report, so reportedPoint only moves when a
			// position was sent.
			if (zoomFlag || reportedPoint == null) {
				reportedPoint = mGeoPoint;
			}

			// Only the first fix centres and zooms; later fixes leave the user's panning alone.
			if (zoomFlag) {
				mMapController.animateTo(mGeoPoint);
				mMapController.setZoom(18);
				mMapController.setCenter(mGeoPoint);
			}
			mMapView.setBuiltInZoomControls(true); //设置是否可以在地图运行时在产生zoom的View            
			//绘制当前位置，搜索半径  
			drawOneOverlay(mGeoPoint, "distanceCircle", distance);
			//绘制我的位置
			drawOneOverlay(mGeoPoint, "me", 0);

		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Keeps at most one circle and one own marker in the map's overlay list. Types other than
	 * "distanceCircle" and "me" change nothing but the cached list.
	 */
	public void drawOneOverlay(GeoPoint gp, String type, int distance) {
		overlayList = mMapView.getOverlays();
		// distance is in metres and goes to the circle; the own marker always gets 0.
		if ("distanceCircle".equals(type)) {
			if (distanceOverlay != null) {
				overlayList.remove(distanceOverlay);
			}
			// 绘制以当前位置为圆心的搜索范围
			distanceOverlay = new MyLocationOverlay(gp, getResources(), type, distance);
			overlayList.add(distanceOverlay);
		} else if ("me".equals(type)) {
			if (meOverlay != null) {
				overlayList.remove(meOverlay);
			}
			// 绘制当前所在位置
			meOverlay = new MyLocationOverlay(gp, getResources(), type, 0);
			overlayList.add(meOverlay);
		}
	}

	/**
	 * Clears every overlay first, so callers must redraw the circle and the own marker afterwards,
	 * as recive does.
	 */
	public void drawListOverlay(List<OnlineUser> onlineUserList) {
		clearOverlay();
		if (onlineUserList != null && onlineUserList.size() > 0) {
			overlayList = mMapView.getOverlays();

			for (int i = 0; i < onlineUserList.size(); i++) {
				OnlineUser user = onlineUserList.get(i);
				try {
					if (user != null) {
						// The reply's degrees become truncated microdegrees, as for the own point.
						GeoPoint gp = new GeoPoint((int) (user.latitude * 1000000),
								(int) (user.longitude * 1000000));
						// Female users ("女") get the nv images and all others the nan images; the
						// plain image is used when onlineState is "1" and the 0 image otherwise.
						// The image gets its intrinsic size as bounds before it is wrapped.
						Drawable marker;
						// 构造GeoPoint,并设置图片
						if (CommonManage.notNull(user.sex) && "女".equals(user.sex)) { // 女
							if ("1".equals(user.onlineState)) { // 在线
								marker = getResources().getDrawable(R.drawable.nv);
							} else {
								// 离线
								marker = getResources().getDrawable(R.drawable.nv0);
							}
						} else {
							// 男
							if ("1".equals(user.onlineState)) { // 在线
								marker = getResources().getDrawable(R.drawable.nan);
							} else {
								// 离线
								marker = getResources().getDrawable(R.drawable.nan0);
							}
						}
						// 设置位置
						marker.setBounds(0, 0, marker.getIntrinsicWidth(),
								marker.getIntrinsicHeight());
						// 生成ItemizedOverlay(即我们标注的图层)
						MyOverItem personOverlay = new MyOverItem(marker, this, gp, user);
						overlayList.add(personOverlay);
					}
				} catch (Exception e) {
					// One failing entry is logged and skipped, and the others are still drawn.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清除所有图层
	 */
	public void clearOverlay() {
		// Empties the map's own list, removing the circle, the own marker and all user markers.
		overlayList = mMapView.getOverlays();
		if (overlayList != null && overlayList.size() > 0) {
			overlayList.removeAll(overlayList);
		}
	}

	/**
	 * Great-circle distance in metres from Location.distanceBetween, which writes it into the
	 * first array slot.
	 */
	public float distanceBetween(double startLatitude, double startLongitude, double endLatitude,
			double endLongitude) {
		float[] distance = new float[1];
		Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, distance);
		return distance[0];
	}

	/**
	 * All four values and both filter flags go in as XML elements in this order. The string
	 * "recive" is the name of the reply method below.
	 */
	public void getOnlineUserList(String memberId, String longitude, String latitude, String distance) {
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlBuffer.append("<data>");
		xmlBuffer.append("<method>").append("getOnlineUserList").append("</method>");
		xmlBuffer.append("<memberId>").append(memberId).append("</memberId>");
		xmlBuffer.append("<longitude>").append(longitude).append("</longitude>");
		xmlBuffer.append("<latitude>").append(latitude).append("</latitude>");
		xmlBuffer.append("<distance>").append(distance).append("</distance>");
		xmlBuffer.append("<xqFlag>").append(filterFlags[0]).append("</xqFlag>");
		xmlBuffer.append("<lxFlag>").append(filterFlags[1]).append("</lxFlag>");
		xmlBuffer.append("</data>");
		CommonManage.sendRequest("GoogleMapService", xmlBuffer, this, "recive");
	}

	/**
	 * The menu comes from LbsMenu, created in onCreate.
	 */
	public boolean onCreateOptionsMenu(Menu m) {
		return menu.onCreateOptionsMenu(m);
	}

	/**
	 * LbsMenu handles the item, and the result of the base class is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		menu.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With an empty body, the back key cannot leave the map screen.
	 */
	public void onBackPressed() {

	} // 点击back键不做任何操作

	/**
	 * Same envelope as getOnlineUserList without the distance and flags. A SUCCESS reply for this
	 * method is ignored in recive, so only failures are visible.
	 */
	public void updateLocation(String memberId, String longitude, String latitude) {
		StringBuffer xmlBuffer = new StringBuffer();
		xmlBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlBuffer.append("<data>");
		xmlBuffer.append("<method>").append("updateLocation").append("</method>");
		xmlBuffer.append("<memberId>").append(memberId).append("</memberId>");
		xmlBuffer.append("<longitude>").append(longitude).append("</longitude>");
		xmlBuffer.append("<latitude>").append(latitude).append("</latitude>");
		xmlBuffer.append("</data>");
		CommonManage.sendRequest("GoogleMapService", xmlBuffer, this, "recive");
	}

	/**
	 * Handles every reply passed on by onReceive: chat messages, map results and null for a
	 * network failure.
	 */
	public void recive(Response response) {
		if (response == null) {
			new AlertDialog.Builder(GoogleMapActivity.this).setTitle("网络异常~~~~!").setPositiveButton(
					"OK", null).create().show();
		} else {
			// Chat replies go to the tab bar whatever their content type.
			if (response.getAction().equals("chat")) {
				tabMenu.onMessage(response);
			} else {
				String contentType = response.getContentType();
				if ("text".equals(contentType)) {
					String action = response.getAction();
					if ("GoogleMapService".equals(action)) {
						try {
							// Any missing key, such as resulttype, method or a user field, throws
							// JSONException and shows the "程序出错" alert.
							JSONObject result = new JSONObject(response.getResponseData().toString());
							String type = result.getString("resulttype");
							if (type.equals("SUCCESS")) {
								String method = result.getString("method"); // 根据方法名做具体操作
								if (CommonManage.notNull(method)
										&& !"updateLocation".equals(method)) {
									if ("getOnlineUserList".equals(method)) {
										JSONArray array = result.getJSONArray("array");
										// Cleared first, so an empty array leaves no old users on
										// the map.
										onlineUserList.clear();
										if (array != null && array.length() > 0) {
											// A fresh list replaces the cleared one, so a list
											// passed out earlier is not changed.
											onlineUserList = new ArrayList<OnlineUser>();
											for (int i = 0; i < array.length(); i++) {
												JSONObject tmp = array.getJSONObject(i);
												if (tmp != null) {
													String id = tmp.getString("id");
													String userName = tmp.getString("userName");
													String sex = tmp.getString("sex");
													String lon = tmp.getString("lon");
													String lat = tmp.getString("lat");
													String onlineState = tmp.getString("onlineState");
													OnlineUser user = new OnlineUser();
													user.id = id;
													user.userName = userName;
													user.sex = sex;
													user.latitude = Double.parseDouble(lat);
													user.longitude = Double.parseDouble(lon);
													user.onlineState = onlineState;
													onlineUserList.add(user);
												}
											}

											// Users first, because drawListOverlay clears the map;
											// then the circle and the own marker are added back on
											// top.
											drawListOverlay(onlineUserList);
											drawOneOverlay(mGeoPoint, "distanceCircle", distance);
											drawOneOverlay(mGeoPoint, "me", 0);
										} else {
											// With no users the map is still cleared and redrawn,
											// which removes the markers of users who left the
											// radius.
											drawListOverlay(onlineUserList);
											drawOneOverlay(mGeoPoint, "distanceCircle", distance);
											drawOneOverlay(mGeoPoint, "me", 0);
										}
									}
								}
							} else if (type.equals("FAIL")) {
								// Any resulttype other than SUCCESS or FAIL shows the network
								// fault dialog below.
								new AlertDialog.Builder(GoogleMapActivity.this).setTitle("更新失败").setPositiveButton(
										"OK", null).create().show();
							} else {
								new AlertDialog.Builder(GoogleMapActivity.this).setTitle("网络故障").setPositiveButton(
										"OK", null).create().show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new AlertDialog.Builder(GoogleMapActivity.this).setTitle("程序出错").setPositiveButton(
									"OK", null).create().show();
						}
					}
				}
			}
		}
	}

	/**
	 * 获得当前系统会员id
	 * 
	 * @return
	 */
	public String getMemberId() {
		// An empty id is sent when no member is logged in.
		String memberId = "";
		application = (LBSApplication) getApplicationContext();
		if (application != null && application.getMemberInfo() != null) {
			memberId = application.getMemberInfo().getId();
		}
		return memberId;
	}

	/**
	 * Called for each reply routed through the PostOffice client set in onStart.
	 */
	@Override
	public void onReceive(Response response) {
		this.recive(response);
	}

	@Override
	public void onError(Exception e) {
		// Any transport error is logged and shown as a network alert.
		e.printStackTrace();
		new AlertDialog.Builder(GoogleMapActivity.this).setTitle("网络异常~~~~").setPositiveButton("OK",
				null).create().show();
	}

	public Toast getLoadLocationDialog() {
		return loadLocationDialog;
	}

}
