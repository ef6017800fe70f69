/*
 * Records game analytics events. Each public entry point checks its arguments on the caller's
 * thread, packs them into a JSONObject and queues a matching ...Operation method on a one-thread
 * executor, so all operations run in call order on one worker and share the static state without
 * further locking. init must succeed first: its executor doubles as the "initialized" flag, and
 * the initOperation it queues collects device details before any later task runs. setUser creates
 * the per-user tracker that most operations need. init, setUser and chargeTo3rd also call optional
 * ad-network classes through reflection, directly on the caller's thread.
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.evsanor.util.EvsaNorId;
import com.zenlelix.tyrantdb.util.AdvertisingIdClient;
import com.zenlelix.util.SDStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏数据统计工具
 * <p>
 * 使用示例：<br> <br>
 * <ul>
 * <li>在Activity的onCreate方法中执行类似如下代码（只需执行一次）：<br><br>
 * <code>TyrantdbGameTracker.init(this, "YOUR_APP_ID", "channel01", "1.2.3", true);</code><br><br>
 * <li>在Activity的onResume方法中执行类似如下代码（可多次执行）：<br><br>
 * <code>TyrantdbGameTracker.onResume(this);</code><br><br>
 * <li>在Activity的onStop方法中执行类似如下代码（可多次执行）：<br><br>
 * <code>TyrantdbGameTracker.onStop(this);</code><br><br>
 * <li>用户登录成功后执行类似如下代码：<br><br>
 * <code>TyrantdbGameTracker.setUser("001", TGTUserType.TGTTypeRegistered, TGTUserSex.TGTSexMale, 18, "player01");</code><br><br>
 * <li>用户购买物品时执行类似如下代码：<br><br>
 * <code>TyrantdbGameTracker.onItemPurchase("item01", 1, 100);</code>// 表示购买了1个物品item01，花费了金钱100<br><br>
 * <li>商品扣费时执行类似如下代码：<br><br>
 * <code>TyrantdbGameTracker.onChargeRequest("orderId001", "Week card", 100, "CNY", 100, "AliPay");</code><br>
 * <code>TyrantdbGameTracker.chargeTo3rd("orderId001", 100, "CNY", "AliPay");</code>//该行代码是针对real money 充值的，道具直接计费请不用调用该函数 <br> 
 * <code>TyrantdbGameTracker.onChargeRequest("orderId002", "Month card", 1000, "CNY", 1060, "UnionPay");</code><br><br>
 * <code>TyrantdbGameTracker.onChargeSuccess("orderId001");</code><br>
 * <code>TyrantdbGameTracker.onChargeFail("orderId002", "Canceled by user.");</code><br><br>
 * <li>用户升级、转场景或者切换服务器时执行类似如下代码：<br><br>
 * <code>TyrantdbGameTracker.setLevel(6);</code><br>
 * <code>TyrantdbGameTracker.setServer("BeiJing");</code><br><br>
 * <li>访问服务器时使用异步访问模式，执行如下代码：<br><br>
 * <ul>
 * <li>访问服务器开始：<br><code>TyrantdbGameTracker.onMissionStart("login", "system");</code><br>
 * <li>访问服务器成功：<br><code>TyrantdbGameTracker.onMissionFinish("login");</code><br>
 * <li>访问服务器失败：<br><code>TyrantdbGameTracker.onMissionFail("login", "Cannot connect to server.");</code></ul><br>
 * <li>访问服务器时同步访问模式，执行如下代码：<br>
 * <code>TyrantdbGameTracker.serverHealth(1658, true, "");</code>
 * </ul>
 * 注意：<br>
 * 统计工具的所有方法都是线程安全的。</br>
 */
public class TyrantdbGameTracker {
	
	/**
	 * 枚举类 TGTUserSex 类型的用户性别
	 */
	public enum TGTUserSex{
		TGTSexMale(0), /**< 男性 */
		TGTSexFemale(1), /**< 女性 */
		TGTSexUnknown(2); /**< 性别未知 */
		
		/**
		 * setUser writes this number into "user_sex", so changing a constant's number changes the
		 * recorded data.
		 */
		private int number;

		private TGTUserSex(int n){
			this.number = n;
		}
		
		/**
		 * 获取性别类型对应的数字
		 * @return 该性别类型对应的数字
		 */
		public int getNumber(){
			return this.number;
		}
	}

	/**
	 * 枚举类 TGTUserType 类型的用户类型
	 */
	public enum TGTUserType{
		TGTTypeAnonymous(0), /**< 匿名用户 */
		TGTTypeRegistered(1); /**< 注册用户 */
		
		/**
		 * setUser writes this number into "user_type"; setUserDeprecated takes the raw int and
		 * does not check it against these values.
		 */
		private int number;
		
		private TGTUserType(int n){
			this.number = n;
		}
		
		/**
		 * 获取用户类型对应的数字
		 * @return 该用户类型对应的数字
		 */
		public int getNumber(){
			return this.number;
		}
	}
	
	/**
	 * initOperation joins this to appId with a dash to form the account that both Tyrantdb
	 * instances are registered under.
	 */
	private static String accountPrefix = "game_analysis";
	private static String module = "GameAnalysis";
	/**
	 * Sent as "ga_ver" with almost every event and printed in the init log line.
	 */
	private static String version = "1.8.2";
	/**
	 * SDStorage file that mirrors the logged-users set, which is also kept in SharedPreferences.
	 */
	private static String sdFileName = "__TyrantdbGameTracker__";
	/**
	 * checkAndRequestPermissions requests only the entries in this list that are not yet granted.
	 */
	private static String[] permissions = new String[] {
			"android.permission.READ_PHONE_STATE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult releases the semaphore
	 * only when the code matches it.
	 */
	private static int permissionRequestId = 154;
	/**
	 * Non-null once init has passed validation. Most public methods log and return while it is
	 * null, and a second init returns early because it is already set.
	 */
	private static ThreadPoolExecutor threadPool = null;
	/**
	 * Created by initOperation only after a permission dialog is launched; the worker blocks on it
	 * until the callback or a 60-second timeout.
	 */
	private static Semaphore permissionCheckSemaphore = null;

	/**
	 * Application context taken from the activity, so the static reference does not hold an
	 * Activity.
	 */
	private static Context context = null;
	private static String appId = null; // must not be null or nil.
	private static String channel = null;
	private static String gameVersion = null;
	private static boolean requestPermission = true;
	private static String account = null;
	private static SDStorage sdStorage = null;
	/**
	 * Device-level tracker created in initOperation; because it is queued first, every later
	 * operation can use it.
	 */
	private static Tyrantdb tyrantdbMobile = null;
	/**
	 * User-level tracker created on the first setUserOperation. Operations that need a user log
	 * "please call setUser first" and return while it is null.
	 */
	private static Tyrantdb tyrantdbUser = null;
	/**
	 * initOperation swaps the screen size so that width is always the longer side.
	 */
	private static int width = 0;
	private static int height = 0;
	private static String deviceName = null;
	private static String systemVersion = null;
	private static String provider = null;
	/**
	 * "0" for Wi-Fi, the mobile subtype number for cellular, or "-1" for anything else or no
	 * connection.
	 */
	private static String network = null;
	private static String IMEI = null;
	private static String IMSI = null;
	private static String ANID = null;
	private static String AAID = null;
	/**
	 * startDate marks the session start; pauseDate is set when the last tracked activity stops and
	 * cleared on resume. The session-end thread reads both.
	 */
	private static Date startDate = null, pauseDate = null;
	/**
	 * Last level reported and when it was reached; setLevelOperation uses them to compute
	 * cost_time. Both are cleared when a different user logs in.
	 */
	private static Integer level = null;
	private static Date levelDate = null;
	/**
	 * Charge requests waiting for success or failure, keyed by orderId and capped at 100 pending
	 * entries.
	 */
	private static HashMap<String, JSONObject> orders = null;
	/**
	 * The order id last reported as a charge; a report for the same id immediately afterwards is
	 * dropped.
	 */
	private static String lastOrderId = null;
	/**
	 * Missions that have started but not ended, keyed by missionId and capped at 100; each entry
	 * holds its start Date under "date".
	 */
	private static HashMap<String, JSONObject> missions = null;
	private static String loggedUsersKey = null;
	/**
	 * Distinct user ids that have logged in on this device, stored under loggedUsersKey and capped
	 * at 100.
	 */
	private static HashSet<String> loggedUsers = null;
	/**
	 * Class names of resumed activities; an empty set means the app is treated as being in the
	 * background.
	 */
	private static HashSet<String> activities = null;
	/**
	 * Pending session-end timer started by onStopOperation; it is interrupted on resume or when a
	 * new timer replaces it.
	 */
	private static Thread thread = null;

	/**
	 * Each of these stays null when its class is not on the classpath, and every reflective call
	 * checks for null first.
	 */
	private static Class<?> configClass = null;
	private static Class<?> inmobiClass = null;
	private static Class<?> googleClass = null;
	private static Class<?> unity3dClass = null;
	private static Class<?> googleRemarket = null;
	private static Class<?> inMobiAnalytics = null;

	/**
	 * 初始化统计工具，该方法必须调用，否则后续任何调用都不会产生任何效果。<br>
	 * 该方法的调用应该放在Activity的onCreate方法中。
	 * 
	 * @param activity
	 *            当前的活动
	 * @param appId
	 *            游戏APPID，游戏的唯一ID，请从官方渠道获得
	 * @param channel
	 *            游戏渠道，如果没有渠道请传null
	 * @param gameVersion
	 *            游戏版本，如果传null则会自动读取程序设置中的version
	 * @param requestPermission
	 *            是否弹框请求READ_PHONE_STATE和WRITE_EXTERNAL_STORAGE权限，传false将不会弹框请求。
	 */
	public static synchronized void init(Activity activity, String appId, String channel, String gameVersion, boolean requestPermission) {
		// appId
		if (appId == null || appId.length() == 0 || appId.length() > 256) {
			// An appId that is null, empty or longer than 256 characters stops init before the
			// executor is created, so every later call is ignored.
			log("appId is illegal, TyrantdbGameTracker will not work.");
			return;
		}

		// activity
		if (activity == null) {
			log("activity is illegal, TyrantdbGameTracker will not work.");
			return;
		}

		// duplicately call
		if (threadPool != null) {
			// A second init is ignored, even one with a different appId, because the executor
			// already exists.
			log("duplicately call init, will have no effect.");
			return;
		}

		// application context
		context = activity.getApplicationContext();

		// appId
		TyrantdbGameTracker.appId = appId;

		// channel
		if (channel != null && channel.length() != 0 && channel.length() <= 256) {
			// An invalid channel is silently left null and is then left out of every property set.
			TyrantdbGameTracker.channel = channel;
		}

		// gameVersion
		if (gameVersion != null && gameVersion.length() != 0 && gameVersion.length() <= 256) {
			// An invalid or null gameVersion stays null, and initOperation then falls back to the
			// package versionName.
			TyrantdbGameTracker.gameVersion = gameVersion;
		}

		// requestPermission
		TyrantdbGameTracker.requestPermission = requestPermission;
		
		// threadpool
		threadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		// The pool has one core thread, one maximum thread and an unbounded queue. Tasks therefore
		// run strictly in submission order, which ensures initOperation finishes before any
		// operation queued after it.
		final Activity theActivity = activity;
		// initOperation runs on the worker because it may block for up to 60 seconds waiting for
		// the permission callback.
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.initOperation(theActivity);
			}
		});
		
		/*
		 * Third-party tracking configuration
		 */
		String inmobiID = null,
			   activateConversionID = null, 
			   activateLabel = null, 
			   secondLoginConversionID = null, 
			   secondLoginLabel = null, 
			   unity3dAdsGameId = null;

		// The optional config class is looked up by name; if it is missing, configClass stays null
		// and all config-driven ad reporting is skipped.
		try {
			configClass = Class.forName("com.zenlelix.tyrantdb.TyrantdbGameTrackerConfig");
		}
		catch (ClassNotFoundException e) { }
		catch (LinkageError e) { }
		
		if (configClass != null) {
			// Each field group is read in its own try block, so one missing or mistyped field
			// disables only that integration. The fields are static, hence get(null).
			try {
			    Field inmobiField = configClass.getField("inmobiID");
			    inmobiID = (String)inmobiField.get(null);
			} 
			catch (IllegalArgumentException e) { }
			catch (IllegalAccessException e) { }
			catch (NoSuchFieldException e) { }
			catch (ClassCastException e) { }
			
			try {
			    Field activateConversionIdField = configClass.getField("activateConversionID");
			    Field activateLabelField = configClass.getField("activateLabel");
			    activateConversionID = (String)activateConversionIdField.get(null);
			    activateLabel = (String)activateLabelField.get(null);
			} 
			catch (IllegalArgumentException e) { }
			catch (IllegalAccessException e) { }
			catch (NoSuchFieldException e) { }
			catch (ClassCastException e) { }
			
			try {
			    Field secondLoginConversionIdField = configClass.getField("secondLoginConversionID");
			    Field secondLoginLabelField = configClass.getField("secondLoginLabel");
			    secondLoginConversionID = (String)secondLoginConversionIdField.get(null);
			    secondLoginLabel = (String)secondLoginLabelField.get(null);
			} 
			catch (IllegalArgumentException e) { }
			catch (IllegalAccessException e) { }
			catch (NoSuchFieldException e) { }
			catch (ClassCastException e) { }
			
			try {
			    Field unity3dField = configClass.getField("unity3dAdsGameId");
			    unity3dAdsGameId = (String)unity3dField.get(null);
			} 
			catch (IllegalArgumentException e) { }
			catch (IllegalAccessException e) { }
			catch (NoSuchFieldException e) { }
			catch (ClassCastException e) { }
		}
		
		//inmobi
		try {
			// inmobiClass is set whenever the class exists, but the SDK is initialized only when
			// an inmobiID was configured.
			inmobiClass = Class.forName("com.inmobi.commons.InMobi");
			if (inmobiID != null) {
				// Reads the DEBUG constant of the nested LOG_LEVEL enum by reflection and passes
				// it to setLogLevel before initialize.
				Class<?> logLevelClass = Class.forName("com.inmobi.commons.InMobi$LOG_LEVEL");
				Field debugField = logLevelClass.getDeclaredField("DEBUG");
				Method setLogLevel = inmobiClass.getMethod("setLogLevel", logLevelClass);
				setLogLevel.invoke(null, debugField.get(null));
				Method init = inmobiClass.getMethod("initialize", Context.class, String.class);
				init.invoke(null, new Object[] { context, inmobiID });
			}
		} catch (ClassNotFoundException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (LinkageError e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		//Google
		try {
			googleClass = Class.forName("com.google.ads.conversiontracking.AdWordsConversionReporter");
			// Activation is reported with value "0" on every init that has both the conversion ID
			// and the label configured.
			if (activateConversionID != null && activateLabel != null) {
			    Method activate = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
			    activate.invoke(null, new Object[] { context, activateConversionID, activateLabel, "0", true });
			}
			
			// The first-open time is stored and checked only inside this try block, so it is
			// recorded only when the AdWords conversion class loaded.
			String firstOpenTimeKey = "__TyrantdbGameTracker_FirstOpenTime__";
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		    long firstOpenTime = pref.getLong(firstOpenTimeKey, 0);
		    // A stored time of 0 means first run: the current time is saved. On later runs the
		    // elapsed calendar days are checked instead.
		    if (firstOpenTime > 0) {
		    	long daysBetween = TyrantdbGameTracker.daysBetween(firstOpenTime, new Date().getTime());
		    	// The second-login conversion fires on every later init that falls on the same
		    	// UTC+8 calendar day as the first open. For example, a first open at 10:00 and a
		    	// relaunch at 22:00 the same day give 0 days and report; a relaunch at 00:30 the
		    	// next day gives 1 and does not.
		    	if (daysBetween == 0) {
		    		if (secondLoginConversionID != null && secondLoginLabel != null) {
		 			   Method secondLogin = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
		 			   secondLogin.invoke(null, new Object[] { context, secondLoginConversionID, secondLoginLabel, "0", true });
		 			}
		    	}
		    }
		    else {
		    	// commit writes synchronously on the calling thread.
		    	pref.edit().putLong(firstOpenTimeKey, new Date().getTime()).commit();
		    }
		} catch (ClassNotFoundException e) {

		} catch (NoSuchMethodException e) {
			
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (LinkageError e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		/*
		 * Unity3d Ads Reporter
		 */
		try {
			unity3dClass = Class.forName("com.unity3d.ads.installtracking.UnityAdsInstallTracking");
			// Unity install tracking receives the Activity itself, not the application context.
			if (unity3dClass != null && unity3dAdsGameId != null) {
				Method track = unity3dClass.getMethod("track", Activity.class, String.class);
				track.invoke(null, new Object[] { activity, unity3dAdsGameId });
			}
		} catch (ClassNotFoundException e) {
			
		} catch (NoSuchMethodException e) {

		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (LinkageError e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		/*
		 * Google Remarketing & InMobi Analytics
		 */
		try {
			// The remarketing and InMobi analytics classes are only resolved here; setUser and
			// chargeTo3rd call them later.
			googleRemarket = Class.forName("com.google.ads.conversiontracking.AdWordsRemarketingReporter");
		}
		catch (ClassNotFoundException e) { }
		catch (LinkageError e) { }
		
		try {
			inMobiAnalytics = Class.forName("com.inmobi.analytics.InMobiAnalytics");
		}
		catch (ClassNotFoundException e) { }
		catch (LinkageError e) { }
	}

	/**
	 * 该方法可以取得传给SDK的参数集合，包括appId，channel，返回值是字典类型，用以获取SDK初始化时传给SDK 但是不用于统计的参数
	 */
	public static synchronized Map<String, String> getStartInfo() {
		// Builds a new map on each call. A key is present only if its value was accepted by init,
		// so before init, or with an invalid channel, the map lacks that key.
		Map<String, String> ret = new HashMap<String, String>();
		if (appId != null)
			ret.put("appId", appId);
		if (channel != null)
			ret.put("channel", channel);
		return ret;
	}
	
	/**
	 * 请求权限的回调函数，必须在该方法中调用onRequestPermissionsResult，否则会影响统计工具的回调请求权限操作，
	 * 	 导致统计工具无法获取App权限，从而统计不到数据
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Other request codes belong to the host app and are ignored. A matching code releases the
		// permit that initOperation's tryAcquire is waiting for.
		if(requestCode == TyrantdbGameTracker.permissionRequestId){
			if(TyrantdbGameTracker.permissionCheckSemaphore != null){
				TyrantdbGameTracker.permissionCheckSemaphore.release();
			}
		}
	}

	/**
	 * 用户登录成功后调用，调用时机参见demo。
	 * 
	 * @param userId
	 *            字符个数小于等于256
	 * @param userType
	 *            类型是TGTUserType，不能为null
	 * @param userSex
	 *            类型是TGTUserSex，不能为null
	 * @param userAge
	 *            不能为负数
	 * @param userName
	 *            字符个数小于等于256
	 */
	public static synchronized void setUser(final String userId, TGTUserType userType, TGTUserSex userSex, int userAge, String userName) {
		// threadpool
		if (threadPool == null) {
			// Without init there is no executor, so nothing is queued and no ad reporting happens
			// either.
			log("please call init first.");
			return;
		}

		// userId
		if (userId == null || userId.length() == 0 || userId.length() > 256) {
			log("userId is illegal.");
			return;
		}

		// userAge, userType, userSex
		if (userAge < 0 || userType == null || userSex == null) {
			// A negative age or a null type or sex rejects the whole call.
			log("userAge or userType or userSex is illegal");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		// The JSON is built here on the caller's thread, so the worker receives a snapshot of the
		// arguments.
		try {
			jsonObject.put("user_id", userId);
			jsonObject.put("user_type", userType.getNumber());
			jsonObject.put("user_sex", userSex.getNumber());
			jsonObject.put("user_age", userAge);

			// An omitted user_name is filled with "undefined" by setUserOperation when this is a
			// new identity.
			if (userName != null && userName.length() != 0 && userName.length() <= 256) {
				jsonObject.put("user_name", userName);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Queued behind any earlier task, so for a new id the per-user state reset happens
				// before any later level, charge or mission operation.
				TyrantdbGameTracker.setUserOperation(jsonObject);
			}
		});
		

		/*
		 * Google conversion tracking and InMobi Analytics
		 */
		String userConversionID = null, userLabel = null;

		// The user conversion ID and label are read again on every call rather than cached.
		if (configClass != null) {
			try {
			    Field userConversionIdField = configClass.getField("userConversionID");
			    Field userLabelfield = configClass.getField("userLabel");
			    userConversionID = (String)userConversionIdField.get(null);
			    userLabel = (String)userLabelfield.get(null);
			} 
			catch (IllegalArgumentException e) { }
			catch (IllegalAccessException e) { }
			catch (NoSuchFieldException e) { }
			catch (ClassCastException e) { }
		}
		
		try {
			// This Google report and the InMobi "createUser" goal below run synchronously on the
			// caller's thread on every setUser call, whether or not the user is new.
			if (googleClass != null && userConversionID != null && userLabel != null) {
			    Method user = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
			    user.invoke(null, new Object[] { context, userConversionID, userLabel, "0", true });
			}
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} 
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		try {
			if (inMobiAnalytics != null) {
				Method method = inMobiAnalytics.getMethod("reportCustomGoal", String.class);
				method.invoke(null, "createUser");
			}
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * setUser方法的int参数版本
	 * 
	 * @param userId
	 *            字符个数小于等于256
	 * @param userType
	 *            类型是int值，查看官方文档或者TGTUserType类区分类型
	 * @param userSex
	 *            类型是int值，查看官方文档或者TGTUserSex类区分类型
	 * @param userAge
	 *            不能为负数
	 * @param userName
	 *            字符个数小于等于256
	 */
    @Deprecated
	public static synchronized void setUserDeprecated(final String userId, int userType, int userSex, int userAge, String userName) {
		// threadpool
		if (threadPool == null) {
			// Same flow as setUser, but type and sex arrive as raw ints and are written unchecked.
			log("please call init first.");
			return;
		}

		// userId
		if (userId == null || userId.length() == 0 || userId.length() > 256) {
			log("userId is illegal.");
			return;
		}

		// Only userAge is range-checked here; any int for type or sex is accepted.
		if (userAge < 0) {
			log("userAge is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", userId);
			jsonObject.put("user_type", userType);
			jsonObject.put("user_sex", userSex);
			jsonObject.put("user_age", userAge);

			if (userName != null && userName.length() != 0 && userName.length() <= 256) {
				jsonObject.put("user_name", userName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.setUserOperation(jsonObject);
			}
		});	

		/*
		 * Google conversion tracking and InMobi Analytics
		 */
		String userConversionID = null, userLabel = null;

		if (configClass != null) {
			try {
			    Field userConversionIdField = configClass.getField("userConversionID");
			    Field userLabelfield = configClass.getField("userLabel");
			    userConversionID = (String)userConversionIdField.get(null);
			    userLabel = (String)userLabelfield.get(null);
			} 
			catch (IllegalArgumentException e) { }
			catch (IllegalAccessException e) { }
			catch (NoSuchFieldException e) { }
			catch (ClassCastException e) { }
		}
		
		try {
			if (googleClass != null && userConversionID != null && userLabel != null) {
			    Method user = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
			    user.invoke(null, new Object[] { context, userConversionID, userLabel, "0", true });
			}
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		try {
			if (inMobiAnalytics != null) {
				Method method = inMobiAnalytics.getMethod("reportCustomGoal", String.class);
				method.invoke(null, "createUser");
			}
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 玩家升级或者进入关卡时调用，<strong>该接口建议在用户登录后立即设置一次</strong>。
	 * @param level
	 *            当前等级，不能为负数
	 */
	public static synchronized void setLevel(int level) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// level
		if (level < 0) {
			// A negative level is rejected; zero is accepted.
			log("level is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		// setLevelOperation reads this back with getInt and decides whether cost_time applies.
		try {
			jsonObject.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.setLevelOperation(jsonObject);
			}
		});
	}

	/**
	 * 用户进入区服或者切换区服时调用，<strong>该接口建议在用户登录后立即设置一次</strong>。
	 * @param server
	 *            服务器，字符个数小于等于256
	 */
	public static synchronized void setServer(String server) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// server
		if (server == null || server.length() == 0 || server.length() > 256) {
			// The server name must be 1 to 256 characters or the call is dropped.
			log("server is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("server", server);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.setServerOperation(jsonObject);
			}
		});
	}

	/**
	 * 记录一个事件，参见demo。
	 * 
	 * @param eventName
	 *            事件名称，字符个数小于等于256
	 * @param properties
	 *            事件的详细信息
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onEvent(String eventName, JSONObject properties) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// eventName
		if (eventName == null || eventName.length() == 0 || eventName.length() > 256) {
			log("eventName is illegal");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("event_name", eventName);
			// An empty or null properties object is left out; onEventOperation then sends only
			// event_name and ga_ver.
			if (properties != null && properties.length() != 0) {
				jsonObject.put("properties", properties);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onEventOperation(jsonObject);
			}
		});
	}

	/**
	 * 充值请求时调用。
	 * @param orderId
	 *            订单号，不允许重复，字符个数小于等于256
	 * @param product
	 *            充值产品，比如“月卡”、“周卡”等。字符个数小于等于256
	 * @param amount
	 *            充值金额，以分为单位，必须大于0
	 * @param currencyType
	 *            货币类型，具体参照ISO 4217标准，字符个数小于等于256
	 * @param virtualCurrencyAmount
	 *            充值获得的虚拟币数量，必须大于等于0
	 * @param payment
	 *            充值渠道如支付宝，微信支付，移动基地，字符个数小于等于256
	 */
	public static synchronized void onChargeRequest(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// orderId
		if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
			// orderId is required because it is the key that later links onChargeSuccess or
			// onChargeFail to this request.
			log("orderId is illegal.");
			return;
		}

		// amount, virtualCurrencyAmount
		if (amount <= 0 || virtualCurrencyAmount < 0) {
			// amount is in cents and must be at least 1; virtualCurrencyAmount may be 0.
			log("amount or virtualCurrencyAmount is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		// Optional strings outside 1 to 256 characters are left out; onChargeRequestOperation then
		// fills each with "undefined".
		try {
			jsonObject.put("order_id", orderId);

			if (product != null && product.length() != 0 && product.length() <= 256) {
				jsonObject.put("product", product);
			}

			jsonObject.put("amount", amount);

			if (currencyType != null && currencyType.length() != 0 && currencyType.length() <= 256) {
				jsonObject.put("currency_type", currencyType);
			}

			jsonObject.put("virtual_currency_amount", virtualCurrencyAmount);

			if (payment != null && payment.length() != 0 && payment.length() <= 256) {
				jsonObject.put("payment", payment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onChargeRequestOperation(jsonObject);
			}
		});
	}

	/**
	 * 充值成功时调用。
	 * 
	 * @param orderId
	 *            之前调用onChargeRequest是传入的orderId。字符个数小于等于256
	 */
	public static synchronized void onChargeSuccess(String orderId) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// orderId
		if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
			log("orderId is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			// Only the order id is passed on; the worker sends the product, amount and the other
			// details stored from the matching request.
			jsonObject.put("order_id", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onChargeSuccessOperation(jsonObject);
			}
		});
	}

	/**
	 * 充值失败时调用。
	 * @param orderId
	 *            之前调用onChargeRequest是传入的orderId。字符个数小于等于256
	 * @param reason
	 *            失败原因，字符个数小于等于256
	 */
	public static synchronized void onChargeFail(String orderId, String reason) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// orderId
		if (orderId == null || orderId.length() == 0 || orderId.length() > 256) {
			log("orderId is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			// The failure only clears the pending order on the worker.
			jsonObject.put("order_id", orderId);

			if (reason != null && reason.length() != 0 && reason.length() <= 256) {
				jsonObject.put("reason", reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onChargeFailOperation(jsonObject);
			}
		});
	}

	/**
	 * 直接判定成功的充值时调用。
	 * @param orderId
	 *            订单号，不允许重复，字符个数小于等于256
	 * @param product
	 *            充值产品，比如“月卡”、“周卡”等。字符个数小于等于256
	 * @param amount
	 *            充值金额，以分为单位，必须大于0
	 * @param currencyType
	 *            货币类型，具体参照ISO 4217标准，字符个数小于等于256
	 * @param virtualCurrencyAmount
	 *            充值获得的虚拟币数量，必须大于等于0
	 * @param payment
	 *            充值渠道，字符个数小于等于256
	 */
	public static synchronized void onChargeOnlySuccess(String orderId, String product, long amount, String currencyType, long virtualCurrencyAmount, String payment) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// amount & virtualCurrencyAmount
		if (amount <= 0 || virtualCurrencyAmount < 0) {
			// No pending order is created; the worker reports the charge at once.
			log("amount or virtualCurrencyAmount is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			// If orderId is null, org.json's put removes the key, and onChargeOnlySuccessOperation
			// then records the order as "undefined".
			jsonObject.put("order_id", orderId);

			if (product != null && product.length() != 0 && product.length() <= 256) {
				jsonObject.put("product", product);
			}

			jsonObject.put("amount", amount);

			if (currencyType != null && currencyType.length() != 0 && currencyType.length() <= 256) {
				jsonObject.put("currency_type", currencyType);
			}

			jsonObject.put("virtual_currency_amount", virtualCurrencyAmount);

			if (payment != null && payment.length() != 0 && payment.length() <= 256) {
				jsonObject.put("payment", payment);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onChargeOnlySuccessOperation(jsonObject);
			}
		});
	}

	/**
	 * 3rd party adnetwork reporter
	 * @param orderId 
	 * 			订单号
	 * @param amount 
	 * 			充值金额，以分为单位，必须大于0
	 * @param currencyType 
	 * 			金额币种,如（CNY/USD）
	 * @param payment 
	 * 			支付渠道描述,如（AliPay）
	 */
	public static void chargeTo3rd(String orderId, long amount, String currencyType, String payment) {
		/*
		 * Google conversion tracking and InMobi Analytics
		 */
		String chargeConversionID = null, chargeLabel = null, chargeValue = null;
		// Unlike the other entry points this method is not synchronized and does not check
		// threadPool. Before init every reflective class is null, so it does nothing.
		try {
			// Converts cents to currency units for the ad networks; for example, amount 12345
			// gives "123.45" and amount 100 gives "1.0".
			chargeValue = String.valueOf(amount / 100.0);
			// Without the config class both IDs stay null, so the Google conversion and
			// remarketing reports are skipped; the InMobi goal below does not depend on the
			// config.
			if (configClass != null) {
				Field chargeConversionIdField = configClass.getField("chargeConversionID");
				Field chargeLabelfield = configClass.getField("chargeLabel");
				chargeConversionID = (String)chargeConversionIdField.get(null);
				chargeLabel = (String)chargeLabelfield.get(null);
			}
		} catch (IllegalArgumentException e) {
		
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchFieldException e) {
			
		} catch (ClassCastException e) {
			
		}
		
		try {
			// The charge conversion needs the ID, the label and the value; the remarketing report
			// below needs only the ID and the value.
			if (googleClass != null && chargeConversionID != null && chargeLabel != null && chargeValue != null) {
		        Method charge = googleClass.getMethod("reportWithConversionId", Context.class, String.class, String.class, String.class, boolean.class);
		        charge.invoke(null, new Object[] { context, chargeConversionID, chargeLabel, chargeValue, true });
			}
			
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		try {
			// Remarketing gets a map with action_type "charge" and the decimal value string
			// instead of a label.
			if (googleRemarket != null && chargeConversionID != null && chargeValue != null) {
				Map<String, Object> customMap = new HashMap<String, Object>();
				customMap.put("action_type", "charge");
				customMap.put("value", chargeValue);
				Method method = googleRemarket.getMethod("reportWithConversionId", Context.class, String.class, Map.class);
				method.invoke(null, new Object[] { context, chargeConversionID, customMap });
			}
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		try {
			// The InMobi "charge" goal is sent whenever that class is present, with no amount.
			if (inMobiAnalytics != null) {
				Method method = inMobiAnalytics.getMethod("reportCustomGoal", String.class);
				method.invoke(null, "charge");
			}
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 统计第二日活跃时调用，<strong>在打开游戏的时候调用一次即可</strong>。
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onSecondActive() {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// schedule
		threadPool.execute(new Runnable() {
			// Needs only the mobile tracker, so it works before setUser.
			@Override
			public void run() {
				TyrantdbGameTracker.onSecondActiveOperation();
			}
		});
	}

	/**
	 * 添加虚拟币时候调用。
	 * 
	 * @param virtualCurrencyAmount
	 *            获得的虚拟币数量，必须大于0
	 * @param reason
	 *            获取原因，比如通过答题获取、通过日常奖励获取等。字符个数小于等于256
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onReward(final long virtualCurrencyAmount, String reason) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// virtualCurrencyAmount
		if (virtualCurrencyAmount <= 0) {
			// Zero or negative amounts are rejected; onRewardOperation fills a missing reason with
			// "undefined".
			log("virtualCurrencyAmount is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("virtual_currency_amount", virtualCurrencyAmount);

			if (reason != null && reason.length() != 0 && reason.length() <= 256) {
				jsonObject.put("reason", reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onRewardOperation(jsonObject);
			}
		});
	}

	/**
	 * 开始任务，切换到异步访问服务器模式<br>
	 * 任务是指为了完成游戏目标做的事，比如打开大厅、查询排行、战斗、获取每日礼物等<br>
	 * 注意：<br> 同一个任务需要使用同样的missionId
	 * @param missionId
	 *            任务名，同一个任务需要使用同样的missionId，字符个数小于等于256
	 * @param missionType
	 *            任务类型，登陆、战斗、抽奖等
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onMissionStart(final String missionId, String missionType) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// missionId
		if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
			log("missionId is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			// The mission id is the key that onMissionFinish and onMissionFail use to find this
			// start and compute the elapsed time.
			jsonObject.put("mission_id", missionId);

			if (missionType != null && missionType.length() != 0 && missionType.length() <= 256) {
				jsonObject.put("mission_type", missionType);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onMissionStartOperation(jsonObject);
			}
		});
	}

	/**
	 * 完成任务，结束异步访问服务器模式<br>
	 * 注意：<br> 任务完成传入和onMissionStart传入相同的missionId，相当于一次计时
	 * @param missionId
	 *            任务名，之前调用onMissionStart时传入的missionId，字符个数小于等于256
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onMissionFinish(String missionId) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// missionId
		if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
			log("missionId is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			// Only the id is needed; the worker looks up the start entry by it.
			jsonObject.put("mission_id", missionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onMissionFinishOperation(jsonObject);
			}
		});
	}

	/**
	 * 任务失败
	 * 
	 * @param missionId
	 *            任务名，之前调用onMissionStart时传入的missionId，字符个数小于等于256
	 * @param reason
	 *            失败原因，字符个数小于等于256
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onMissionFail(final String missionId, String reason) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// missionId
		if (missionId == null || missionId.length() == 0 || missionId.length() > 256) {
			log("missionId is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			// The reason is optional; onMissionFailOperation sends "undefined" when it is missing.
			jsonObject.put("mission_id", missionId);

			if (reason != null && reason.length() != 0 && reason.length() <= 256) {
				jsonObject.put("reason", reason);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onMissionFailOperation(jsonObject);
			}
		});
	}

	/**
	 * 统计购买物品。
	 * 
	 * @param item
	 *            物品名，比如金币、道具经验等，字符个数小于等于256
	 * @param count
	 *            购买数量，必须大于0
	 * @param cost
	 *            消耗的虚拟币，必须大于等于0
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onItemPurchase(String item, int count, long cost) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// item
		if (item == null || item.length() == 0 || item.length() > 256) {
			log("item is illegal.");
			return;
		}

		// count, cost
		if (count <= 0 || cost < 0) {
			// count must be at least 1 and cost may be 0.
			log("count or cost is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("item", item);
			jsonObject.put("count", count);
			jsonObject.put("cost", cost);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onItemPurchaseOperation(jsonObject);
			}
		});
	}

	/**
	 * 统计使用物品。
	 * 
	 * @param item
	 *            物品名，字符个数小于等于256
	 * @param count
	 *            消耗数量，必须大于0
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void onItemUse(String item, int count) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// item
		if (item == null || item.length() == 0 || item.length() > 256) {
			log("item is illegal.");
			return;
		}

		// count
		if (count <= 0) {
			// count must be at least 1; zero or negative counts are dropped with a log.
			log("count is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("item", item);
			jsonObject.put("count", count);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.onItemUseOperation(jsonObject);
			}
		});
	}

	/**
	 * 游戏服务器状态<br>
	 * <font color="#ff0000">注意：在无代理环境下，如果网络请求成功，返回值应该为统一值
	 * （以便统计大盘和自定义大盘数据一致）。例如你的服务器是基于HTTP协议请求的，那么无代理环境下请求成功返回200时，
	 * 这里就该统一返回200，而不能随意更改</font>
	 * @param connectMillis
	 *            连接或者请求服务器的时间，超时可以将该值设置为超时时间，不能为负数
	 * @param success
	 *            是否成功，错误码不为0时为失败
	 * @param code
	 *            服务器的错误码
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void serverHealth(long connectMillis, boolean success, String code) {
		// threadpool
		if (threadPool == null) {
			log("please call init first.");
			return;
		}

		// connectMillis
		if (connectMillis < 0) {
			// A negative time is rejected; success and code are passed through as given.
			log("connectMillis is illegal.");
			return;
		}

		// parameters
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("connect_millis", connectMillis);
			// code is added only if it is 1 to 256 characters; serverHealthOperation otherwise
			// sends "undefined".
			jsonObject.put("success", success);

			if (code != null && code.length() != 0 && code.length() <= 256) {
				jsonObject.put("code", code);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// schedule
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				TyrantdbGameTracker.serverHealthOperation(jsonObject);
			}
		});
	}

	/**
	 * 在每个Activity的onResume方法中调用
	 * 
	 * @param activity
	 *            当前活动的activity，必须在所有调用该方法的地方使用同一个activity
	 */
	public static synchronized void onResume(final Activity activity) {
		// Returns without logging when init has not run.
		if (threadPool == null) {
			return;
		}

		// A null activity is ignored; the class name of the given activity is what
		// onResumeOperation and onStopOperation compare.
		if (activity != null) {
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					TyrantdbGameTracker.onResumeOperation(activity);
				}
			});
		}
	}

	/**
	 * 在每个Activity的onStop方法中调用
	 * 
	 * @param activity
	 *            当前活动的activity，必须在所有调用该方法的地方使用同一个activity
	 */
	public static synchronized void onStop(final Activity activity) {
		// Silent before init, like onResume.
		if (threadPool == null) {
			return;
		}

		if (activity != null) {
			threadPool.execute(new Runnable() {
				@Override
				public void run() {
					TyrantdbGameTracker.onStopOperation(activity);
				}
			});
		}
	}

	/*
	 * <<< internal operation >>>
	 */

	private static void initOperation(Activity activity) {
		// Asks for permissions only when the caller allowed it and both the app's target SDK and
		// the running OS are Android 6.0 (M) or newer.
		if (TyrantdbGameTracker.requestPermission
				&& TyrantdbGameTracker.getTargetSdkVersion() >= Build.VERSION_CODES.M
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Returns true only if a permission dialog was actually launched; if everything is
			// already granted, the worker does not wait.
			if (TyrantdbGameTracker.checkAndRequestPermissions(activity)) {
				// The semaphore is created with one permit, which is taken at once, so the
				// following tryAcquire blocks until onRequestPermissionsResult releases it.
				// Interrupts are ignored.
				TyrantdbGameTracker.permissionCheckSemaphore = new Semaphore(1);
				try {
					TyrantdbGameTracker.permissionCheckSemaphore.acquire();
				} catch (InterruptedException e) {
				}
				try {
					// After a 60-second timeout init continues anyway; permissions that were never
					// granted only mean IMEI and IMSI stay null.
					if (!TyrantdbGameTracker.permissionCheckSemaphore.tryAcquire(60,
							TimeUnit.SECONDS)) {
						log("receive request permission callback timeout.");
					}
				} catch (InterruptedException e) {
				}
			}
		}
		
		// sdStorage
		sdStorage = new SDStorage(sdFileName, context);

		// account
		account = accountPrefix + "-" + appId;

		// date
		startDate = new Date();

		// init activities set
		activities = new HashSet<String>();

		// loggedUsers
		loggedUsersKey = String.format("__TyrantdbGameTracker_%s_LoggedUsers__",
				appId);
		// sdStorage, account, startDate and the activities set are all assigned just above, before
		// any queued operation can read them. The key includes appId, so different apps keep
		// separate user lists.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// SharedPreferences is checked first and the SD copy is used only when no preference value
		// exists; setUserOperation writes both.
		String encoded = sp.getString(TyrantdbGameTracker.loggedUsersKey, null);
		if (encoded == null) {
			encoded = sdStorage.readValue(loggedUsersKey);
		}
		// A missing value or one that fails to decode gives an empty set.
		loggedUsers = base64ToHashSet(encoded);
		
		// initialize mobile tyrantdb
		tyrantdbMobile = new Tyrantdb();
		// The device tracker uses the "game_mobile" type; the user tracker created in
		// setUserOperation uses "game_user".
		tyrantdbMobile.setAccount(context, account, module, "game_mobile", false);

		// width & height
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		// For example, a portrait 1080x1920 reading becomes width 1920 and height 1080.
		if (height > width) {
			int t = width;
			width = height;
			height = t;
		}

		// deviceName
		String model = android.os.Build.MODEL;
		String brand = android.os.Build.BRAND;
		// Brand B with model M gives "B M"; a valid model alone gives "M"; a valid brand alone
		// gives "B unknown"; neither gives "unknown". Values that are empty or longer than 256
		// characters count as missing.
		if (model == null || model.length() == 0 || model.length() > 256) {
			if (brand == null || brand.length() == 0 || brand.length() > 256) {
				deviceName = "unknown";
			} else {
				deviceName = brand + " unknown";
			}
		} else {
			if (brand == null || brand.length() == 0 || brand.length() > 256) {
				deviceName = model;
			} else {
				deviceName = brand + " " + model;
			}
		}

		// systemVersion
		systemVersion = android.os.Build.VERSION.RELEASE;
		// A release string such as "9" becomes "Android 9".
		if (systemVersion == null || systemVersion.length() == 0 || systemVersion.length() > 256) {
			systemVersion = "unknown";
		} else {
			systemVersion = "Android " + systemVersion;
		}

		// provider, IMEI, IMSI
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			provider = telephonyManager.getNetworkOperatorName();
			if (provider == null || provider.length() == 0 || provider.length() > 256) {
				provider = "unknown";
			}

			// IMEI and IMSI are read only when READ_PHONE_STATE is granted. Empty or overlong
			// values become null, so they are left out of the properties.
			if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				IMEI = telephonyManager.getDeviceId();
				IMSI = telephonyManager.getSubscriberId();
				if (IMEI != null && (IMEI.length() == 0 || IMEI.length() > 256)) {
					IMEI = null;
				}
				if (IMSI != null && (IMSI.length() == 0 || IMSI.length() > 256)) {
					IMSI = null;
				}
			} else {
				IMEI = null;
				IMSI = null;
			}
		} else {
			provider = "unknown";
			IMEI = null;
			IMSI = null;
		}

		// ANID
		ANID = Settings.Secure.getString(context.getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID is kept only when it is 1 to 256 characters long.
		if (ANID != null && (ANID.length() == 0 || ANID.length() > 256)) {
			ANID = null;
		}
		
		// If no ad info is returned, AAID keeps its previous value, which is null on first init.
		AdvertisingIdClient.AdInfo idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		if(idInfo != null){
			AAID = idInfo.getId();
			if(AAID != null && (AAID.length() == 0 || AAID.length() > 256)){
				AAID = null;
			}
		}
		
		// network
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {
				// For example, an LTE connection reports subtype 13 and is stored as "13"; Wi-Fi
				// is "0".
				int type = activeNetInfo.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					network = "0";
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					int subType = activeNetInfo.getSubtype();
					if (subType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
						network = "-1";
					}
					else {
						network = String.valueOf(subType);
					}
				} else {
					network = "-1";
				}
			}
		}
		// Covers a missing connectivity service and a device with no active connection.
		if(network == null || network.length() == 0) {
			network = "-1";
		}
		
		// gameVersion
		if (gameVersion == null) {
			try {
				// Used only when init got no valid gameVersion; a failed lookup leaves it null and
				// it falls through to "unknown".
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
				if (packageInfo != null) {
					gameVersion = packageInfo.versionName;
				}
			}
			catch (android.content.pm.PackageManager.NameNotFoundException e) {
			}
			if (gameVersion == null || gameVersion.length() == 0 || gameVersion.length() > 256) {
				gameVersion = "unknown";
			}
		}

		// This device property set is repeated in setUserOperation for a new user and partly in
		// its login event, so a new field belongs in all three places.
		JSONObject property = new JSONObject();
		try {
			property.put("identifyType", "mobile");
			property.put("device", "Android");
			if (channel != null) property.put("channel", channel);
			property.put("width", width);
			property.put("height", height);
			property.put("device_name", deviceName);
			property.put("system_version", systemVersion);
			property.put("provider", provider);
			property.put("network", network);
			property.put("ver", gameVersion);
			property.put("ga_ver", version);
			if (IMEI != null) {
				property.put("device_id", IMEI);
			}
			if(AAID != null){
				property.put("device_id2", AAID);
			}
			if (ANID != null) {
				property.put("device_id3", ANID);
			}
			if (IMSI != null) {
				property.put("device_id4", IMSI);
			}
			// Reuses the identity the mobile tracker reports as saved; otherwise it identifies
			// with an id that EvsaNorId.getEvsaNorId computes from AAID and ANID.
			if(tyrantdbMobile.hasSavedIdentify()){
				tyrantdbMobile.autoIdentify(property);
			}
			else{
				tyrantdbMobile.identify(EvsaNorId.getEvsaNorId(AAID, ANID), property);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// log version
		log(String.format("Init success (%s), game version: %s, app id: %s, channel: %s", version, gameVersion, appId, channel));
	}

	private static void setUserOperation(JSONObject jsonObject) {
		// The user tracker is created once and reused for every later login, including logins by
		// different users.
		if (tyrantdbUser == null) {
			tyrantdbUser = new Tyrantdb();
			tyrantdbUser.setAccount(TyrantdbGameTracker.context, TyrantdbGameTracker.account, TyrantdbGameTracker.module, "game_user", false);
		}

		try {
			JSONObject parameter = null;
			String userIdentify = jsonObject.getString("user_id");
			// Per-user state is reset only when the user id differs from the tracker's current
			// identity, so a new user does not inherit the previous user's level timer, pending
			// orders or missions. Repeating setUser with the same id keeps them.
			if (!userIdentify.equals(tyrantdbUser.getIdentify())) {
				level = null;
				levelDate = null;
				orders = new HashMap<String, JSONObject>();
				lastOrderId = null;
				missions = new HashMap<String, JSONObject>();

				// user_id is removed because identify takes it as the identity argument; the
				// remaining fields and the device details become the user's properties.
				jsonObject.remove("user_id");
				if (!jsonObject.has("user_name")) {
					jsonObject.put("user_name", "undefined");
				}
				jsonObject.put("identifyType", "user");
				jsonObject.put("device", "Android");
				if (channel != null) jsonObject.put("channel", channel);
				jsonObject.put("width", width);
				jsonObject.put("height", height);
				jsonObject.put("device_name", deviceName);
				jsonObject.put("system_version", systemVersion);
				jsonObject.put("provider", provider);
				jsonObject.put("network", network);
				jsonObject.put("ver", gameVersion);
				jsonObject.put("ga_ver", version);
				if (IMEI != null) {
					jsonObject.put("device_id", IMEI);
				}
				if (AAID != null) {
					jsonObject.put("device_id2", AAID);
				}
				if (ANID != null) {
					jsonObject.put("device_id3", ANID);
				}
				if (IMSI != null) {
					jsonObject.put("device_id4", IMSI);
				}
				// Links the user record to the device tracker's identity.
				jsonObject.put("mobile_identify", tyrantdbMobile.getIdentify());
				tyrantdbUser.identify(userIdentify, jsonObject);
			}

			// When the id matches the current identity the reset branch is skipped, so these
			// guards make sure the maps exist before charge or mission operations use them.
			if (orders == null) {
				orders = new HashMap<String, JSONObject>();
			}

			if (missions == null) {
				missions = new HashMap<String, JSONObject>();
			}

			// A "login" event with a device snapshot is sent on every setUser call, including
			// repeats for the same user.
			parameter = new JSONObject();
			parameter.put("width", width);
			parameter.put("height", height);
			parameter.put("device_name", deviceName);
			parameter.put("system_version", systemVersion);
			parameter.put("provider", provider);
			parameter.put("network", network);
			parameter.put("ver", gameVersion);
			parameter.put("ga_ver", version);
			if (IMEI != null) {
				parameter.put("device_id", IMEI);
			}
			if(AAID != null){
				parameter.put("device_id2", AAID);
			}
			if (ANID != null) {
				parameter.put("device_id3", ANID);
			}
			if (IMSI != null) {
				parameter.put("device_id4", IMSI);
			}
			tyrantdbUser.event("login", parameter);

			// The device tracker also logs the login, carrying the user id.
			parameter = new JSONObject();
			parameter.put("user_id", userIdentify);
			parameter.put("ga_ver", version);
			tyrantdbMobile.event("login", parameter);

			// Each distinct user is counted once, up to 100. When 100 ids are stored, new ids are
			// no longer added and user_count stays at 100.
			if (!loggedUsers.contains(userIdentify) && loggedUsers.size() < 100) {
				loggedUsers.add(userIdentify);
				// The updated set is persisted to both SharedPreferences and SD storage before
				// user_count is sent as a device property.
				String encoded = hashSetToBase64(loggedUsers);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				sp.edit().putString(TyrantdbGameTracker.loggedUsersKey, encoded).commit();
				sdStorage.writeProperties(TyrantdbGameTracker.loggedUsersKey, encoded);

				parameter = new JSONObject();
				parameter.put("ga_ver", version);
				parameter.put("user_count", loggedUsers.size());
				tyrantdbMobile.setProperties(parameter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void setLevelOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			// This local level hides the static field of the same name, which is why the field is
			// always written with the class name.
			Integer level = jsonObject.getInt("level");
			jsonObject.put("ga_ver", version);

			// cost_time is added only when the new level is exactly one above the previous level
			// and levelDate is set. For example, 5 then 6 gives no cost_time, because levelDate
			// starts being recorded at that change; 7 arriving 120 s later gives cost_time 120. A
			// jump from 6 to 8 gives none but restarts the timer.
			if (TyrantdbGameTracker.level == null || !level.equals(TyrantdbGameTracker.level)) {
				if (TyrantdbGameTracker.level != null && levelDate != null && level - TyrantdbGameTracker.level == 1) {
					long costTime = (System.currentTimeMillis() - levelDate.getTime()) / 1000;
					jsonObject.put("cost_time", costTime);
				}
				// levelDate is not set for the first level ever reported, so the first measurable
				// step is the second increase.
				if (TyrantdbGameTracker.level != null)
					TyrantdbGameTracker.levelDate = new Date();
			}
			// The event is sent even when the level is unchanged.
			TyrantdbGameTracker.level = level;
			tyrantdbUser.event("level", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void setServerOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		// property
		try {
			// The server name is forwarded as given, with only ga_ver added.
			jsonObject.put("ga_ver", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// invoke
		tyrantdbUser.event("server", jsonObject);
	}

	private static void onEventOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String eventName = jsonObject.getString("event_name");
			JSONObject properties = null;
			// A missing "properties" key throws and is caught here, leaving properties null.
			try {
				properties = jsonObject.getJSONObject("properties");
			} catch (JSONException e) {
			}

			if (properties == null) {
				jsonObject = new JSONObject();
			}
			else {
				// The properties are copied via toString into a new top-level object, so
				// event_name and ga_ver are added beside the user's keys; user keys with those
				// names are overwritten.
				jsonObject = new JSONObject(properties.toString());
			}

			jsonObject.put("event_name", eventName);
			jsonObject.put("ga_ver", version);
			tyrantdbUser.event("custom_event", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onChargeRequestOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		// orders is non-null here because tyrantdbUser is only created in setUserOperation, which
		// also creates the map. At 100 pending orders any new request is dropped.
		if (orders.size() >= 100) {
			log("Too many orders are not finished.");
			return;
		}

		try {
			String orderId = jsonObject.getString("order_id");

			// Missing optional fields are filled with "undefined" so the charge event always
			// carries these keys.
			if (!jsonObject.has("product")) {
				jsonObject.put("product", "undefined");
			}

			if (!jsonObject.has("currency_type")) {
				jsonObject.put("currency_type", "undefined");
			}

			if (!jsonObject.has("payment")) {
				jsonObject.put("payment", "undefined");
			}

			// Nothing is sent yet. A repeated orderId replaces the earlier pending request.
			orders.put(orderId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onChargeSuccessOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String orderId = jsonObject.getString("order_id");
			// The order leaves the pending map whether or not it is reported; an unknown orderId
			// sends nothing.
			JSONObject parameter = orders.get(orderId);
			orders.remove(orderId);
			if (parameter != null) {
				// A success for the same order as the last reported charge is skipped, including
				// one already reported through onChargeOnlySuccess. Only the single most recent id
				// is remembered.
				if(!orderId.equals(lastOrderId)){
					parameter.put("ga_ver", version);
					tyrantdbMobile.event("charge", parameter);
					tyrantdbUser.event("charge", parameter);
					lastOrderId = orderId;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onChargeFailOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String orderId = jsonObject.getString("order_id");
			// The pending order is discarded and no event is sent.
			orders.remove(orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onChargeOnlySuccessOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		String orderId = null;
		try {
			// A missing order_id makes getString throw; orderId stays null and the order is
			// recorded as "undefined".
			orderId = jsonObject.getString("order_id");
		} catch (JSONException e) {
		}

		try {
			// Orders recorded as "undefined" bypass the duplicate check and do not change
			// lastOrderId.
			if (orderId == null || orderId.length() == 0) {
				jsonObject.put("order_id", "undefined");
			}else{
				// Repeating the last reported order id drops the whole event.
				if(orderId.equals(lastOrderId)){
					return;
				}
				lastOrderId = orderId;
			}

			if (!jsonObject.has("product")) {
				jsonObject.put("product", "undefined");
			}

			if (!jsonObject.has("currency_type")) {
				jsonObject.put("currency_type", "undefined");
			}

			if (!jsonObject.has("payment")) {
				jsonObject.put("payment", "undefined");
			}

			jsonObject.put("ga_ver", version);
			// The same object goes to both trackers, like a charge completed through
			// onChargeSuccess.
			tyrantdbMobile.event("charge", jsonObject);
			tyrantdbUser.event("charge", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a bare "second_active" event on the device tracker; no user is required.
	 */
	private static void onSecondActiveOperation() {
		// mobile event
		tyrantdbMobile.event("second_active");
	}

	private static void onRewardOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			// The reward goes to the user tracker only.
			if (!jsonObject.has("reason")) {
				jsonObject.put("reason", "undefined");
			}

			jsonObject.put("ga_ver", version);
			tyrantdbUser.event("reward", jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onMissionStartOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		// At 100 unfinished missions, new starts are dropped before any event is sent.
		if (missions.size() >= 100) {
			log("Too many missions are not finished.");
			return;
		}

		try {
			String missionId = jsonObject.getString("mission_id");

			if (!jsonObject.has("mission_type")) {
				jsonObject.put("mission_type", "undefined");
			}

			// The start event is sent immediately with only the id and type; the stored copy later
			// carries these into the finish or fail event.
			JSONObject parameter = new JSONObject();
			parameter.put("mission_id", missionId);
			parameter.put("mission_type", jsonObject.getString("mission_type"));
			tyrantdbUser.event("mission_start", parameter);

			// A Date object is stored in memory only and removed before sending. Starting the same
			// id again replaces the start time.
			jsonObject.put("date", new Date());
			missions.put(missionId, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onMissionFinishOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String missionId = jsonObject.getString("mission_id");
			JSONObject parameter = missions.get(missionId);
			// A finish without a matching start is ignored.
			if (parameter != null && parameter.has("date")) {
				Date theDate = (Date) parameter.get("date");
				missions.remove(missionId);

				// The elapsed time is in whole seconds, truncated; for example, 2500 ms gives cost
				// 2.
				long costTime = (System.currentTimeMillis() - theDate.getTime()) / 1000;
				parameter.put("cost", costTime);
				parameter.remove("date");

				parameter.put("ga_ver", version);
				tyrantdbUser.event("mission_finish", parameter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onMissionFailOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			String missionId = jsonObject.getString("mission_id");
			JSONObject parameter = missions.get(missionId);
			if (parameter != null && parameter.has("date")) {
				Date theDate = (Date) parameter.get("date");
				missions.remove(missionId);

				long costTime = (System.currentTimeMillis() - theDate.getTime()) / 1000;
				parameter.put("cost", costTime);

				// The reason comes from the fail call, not the start; without one, "undefined" is
				// sent.
				if (!jsonObject.has("reason")) {
					parameter.put("reason", "undefined");
				} else {
					parameter.put("reason", jsonObject.getString("reason"));
				}

				parameter.remove("date");

				parameter.put("ga_ver", version);
				tyrantdbUser.event("mission_fail", parameter);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires a logged-in user; the purchase goes to the user tracker with ga_ver added.
	 */
	private static void onItemPurchaseOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			jsonObject.put("ga_ver", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tyrantdbUser.event("item_purchase", jsonObject);
	}

	private static void onItemUseOperation(JSONObject jsonObject) {
		if (tyrantdbUser == null) {
			log("please call setUser first");
			return;
		}

		try {
			jsonObject.put("ga_ver", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tyrantdbUser.event("item_use", jsonObject);
	}

	private static void serverHealthOperation(JSONObject jsonObject) {
		try {
			// mandatory
			if (!jsonObject.has("code")) {
				jsonObject.put("code", "undefined");
			}

			// optional
			if (tyrantdbUser != null) {
				// Works without a user; when one exists, its identity is attached.
				jsonObject.put("user_identify", tyrantdbUser.getIdentify());
			}

			// store current info
			jsonObject.put("cur_sys_ver", systemVersion);
			// The cur_ fields are the values captured once by initOperation, not re-read for each
			// report.
			jsonObject.put("cur_pro", provider);
			jsonObject.put("cur_net", network);
			jsonObject.put("ga_ver", version);

			// mobile event
			tyrantdbMobile.event("server_health", jsonObject);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static void onResumeOperation(Activity activity) {
		// The class name is the key, so two instances of the same Activity class count as one
		// entry.
		String activityName = activity.getClass().getName();

		// A name is added only while the set is empty, so it holds at most one name; onStop must
		// pass that same activity for the set to become empty again.
		if (activities.size() == 0) {
			// gapped the session
			activities.add(activityName);
			
			Date currentDate = new Date();
			
			// interrupt
			if (thread != null) {
				// Interrupting the pending session-end thread makes it log "session continue" and
				// send nothing.
				thread.interrupt();
				thread = null;
			}
			
			// configure start and pause date
			if (startDate == null) {
				// Covers a resume before startDate is set.
				startDate = new Date();
				pauseDate = null;
			} else if (pauseDate != null) {
				// More than 30 s in the background starts a new session, and the earlier one has
				// already been reported by the timer. For example, a resume 20 s after the pause
				// continues the session, while one after 45 s starts a new one.
				if (System.currentTimeMillis() - pauseDate.getTime() > 30000) {
					
					// start with a new session
					log("Start with a new session.");
					startDate = currentDate;
					pauseDate = null;
				} else {
					pauseDate = null;
				}
			}
		}
	}

	private static void onStopOperation(Activity activity) {
		String activityName = activity.getClass().getName();
		// Removing a name that is not in the set does nothing.
		activities.remove(activityName);
		
		// Only when no tracked activity remains does the 30-second session-end countdown begin.
		if (activities.size() == 0) {
			log("all activities stopped.");
			
			// record pause date
			pauseDate = new Date();
			
			// Any earlier countdown is interrupted so only one timer is pending.
			if (thread != null) {
				thread.interrupt();
			}
			
			// The timer runs on its own thread, not the executor, and reads pauseDate and
			// startDate when it wakes.
			thread = new Thread() {
				@Override
				public void run() {
					super.run();
					try {
						// The 30 s wait matches the gap onResumeOperation uses to decide whether a
						// resume continues the session.
						sleep(30000);
						
						// operation
						log("session end.");
						Date theDate = TyrantdbGameTracker.pauseDate;
						Date theStartDate = TyrantdbGameTracker.startDate;
						if (theDate != null && theStartDate != null) {
							// Play time in seconds runs from the session start to the last pause;
							// for example, a start at 10:00:00 and a pause at 10:05:30 give 330.
							long playTime = (theDate.getTime() - theStartDate.getTime()) / 1000;
							if (playTime > 0) {
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("play_time", playTime);
									jsonObject.put("ga_ver", version);
									// play_game always goes to the device tracker, and to the user
									// tracker only if a user has logged in.
									if (tyrantdbUser != null) {
										tyrantdbUser.event("play_game", jsonObject);
									}
									tyrantdbMobile.event("play_game", jsonObject);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						
					} catch (InterruptedException e) {
						log("session continue.");
					}
				}
			};
			thread.start();
		}
	}

	private static HashSet<String> base64ToHashSet(String s) {
		HashSet<String> ret = new HashSet<String>();
		// No stored value gives an empty set.
		if (s == null) {
			return ret;
		}
		
		Object obj = null;
		ObjectInputStream ois = null;
		try {
			// A string that is not valid Base64 throws here and is handled by the catch below.
			byte[] base64Bytes = Base64.decode(s, android.util.Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
			// Deserialization is limited to HashSet and String classes; any other class descriptor
			// throws InvalidClassException, which leads to an empty set.
			ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!HashSet.class.getName().equals(name) && !String.class.getName().equals(name)) {
						throw new InvalidClassException(name, "Unexpected class in logged users");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					// Proxy classes are always rejected.
					throw new InvalidClassException("Unexpected proxy class in logged users");
				}
			};
			obj = ois.readObject();
		} catch (Exception e) {
			// Any failure is logged and obj stays null, so the method returns an empty set.
			new Exception("Decode logged users failed.", e).printStackTrace();
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (obj == null) {
			return ret;
		}

		try {
			// If the decoded object is not a HashSet, the cast fails, the error is logged and the
			// empty set is returned.
			@SuppressWarnings("unchecked")
			HashSet<String> decoded = (HashSet<String>) obj;
			// The ids are copied into a fresh set, so the result is always a plain HashSet owned
			// by the caller.
			for (String userId : decoded) {
				ret.add(userId);
			}
		} catch (ClassCastException e) {
			new Exception("Decode logged users failed.", e).printStackTrace();
		}

		return ret;
	}

	private static String hashSetToBase64(HashSet<String> h) {
		// A null set gives null; a failed encoding also returns null.
		if (h == null) {
			return null;
		}

		String ret = null;
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			oos = new ObjectOutputStream(baos);
			oos.writeObject(h);
			// Flushing before toByteArray makes sure the buffered object data is in the byte
			// array.
			oos.flush();
			byte[] byteArray = baos.toByteArray();
			// DEFAULT flags may insert line breaks in the output; base64ToHashSet decodes with the
			// same flags.
			ret = Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
		} catch (Exception e) {
			new Exception("encode logged users failed.", e).printStackTrace();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	private static void log(String s) {
		// Every message is logged at debug level under the tag "TyrantdbGameTracker".
		Log.d("TyrantdbGameTracker", s);
	}
	
	// Number of calendar days between the two times in UTC+8, never negative
	private static long daysBetween(long startTime, long endTime) {
	     // Each time is shifted by 8 hours and divided by the milliseconds in a day to get a day
	     // index. For example, two times just before and just after midnight UTC+8 differ by 1
	     // even though they are minutes apart, while 01:00 and 23:00 on the same day give 0.
	     long oneDayMillisecond = 1000 * 60 * 60 * 24,
	    	  utc8Millisecond = 8 * 1000 * 60 * 60,
	          days = ((endTime + utc8Millisecond) / oneDayMillisecond)
	                 - ((startTime + utc8Millisecond) / oneDayMillisecond);

	     return days >= 0 ? days : 0;
	 }
	
    /**
     * Returns true only when a permission dialog was launched, which tells initOperation to wait
     * for the callback.
     */
    private static boolean checkAndRequestPermissions(Activity activity){
        List<String> permissions = new ArrayList<String>();
        // The local list hides the static array of the same name, so the array is read through the
        // class name.
        for(String permission : TyrantdbGameTracker.permissions){
            if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                permissions.add(permission);
        }
        int permissionCount = permissions.size();
        // For example, with READ_PHONE_STATE granted and storage not granted, only the storage
        // permission is requested and true is returned.
        if(permissionCount > 0){
            String[] permissionArray = new String[permissionCount];
            for(int i = 0; i < permissionCount; ++i){
                permissionArray[i] = permissions.get(i);
            }
            // The result arrives through the host activity, which must forward it to
            // onRequestPermissionsResult to release the waiting worker.
            ActivityCompat.requestPermissions(activity, permissionArray, TyrantdbGameTracker.permissionRequestId);
            return true;
        }
        return false;
    }

    private static int getTargetSdkVersion(){
        ApplicationInfo appInfo;
        try {
            // Reads the app's own target SDK level.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup returns 0, which is below M, so initOperation skips the permission
            // request.
            return 0;
        }
        if(appInfo == null) return 0;
        return appInfo.targetSdkVersion;
    }

}
