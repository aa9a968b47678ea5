/*
 * Sets up app-wide state once per process in onCreate: the version and channel, the signed-in user
 * rebuilt from SharedPrefs, location updates, a shared OkHttp client, the chat manager, the Qiniu
 * upload manager and a local DAO database. Most results are stored in public static fields, so any
 * screen can read them without holding a reference to the application. The user is kept in
 * currentUser and copied into SharedPrefs under user_* keys. saveUser, updateUser,
 * loadUserFromPrefs and logout must all use the same keys.
 */
package com.share.book.activity;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.hyphenate.chat.EMClient;
import com.qiniu.android.common.AutoZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.share.book.dao.CmdMsgDao;
import com.share.book.dao.DaoMaster;
import com.share.book.dao.DaoSession;
import com.share.book.easechat.ChatManager;
import com.share.book.model.BookInfo;
import com.share.book.utils.AppActivityManager;
import com.share.book.utils.BaiduLocationListener;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.SharedPrefs;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ShareApplication extends Application {

    /**
     * These start at 0, and nothing in this class writes them.
     */
    public static double latitude = 0;// 纬度
    public static double longitude = 0;// 经度
    public static String deviceId;
    public static String channel;
    public static int versionCode = 1;
    public static String versionName = "";
    /**
     * Null when no one is signed in. initAppInfo, saveUser, updateUser and logout read or change
     * it.
     */
    public static BookInfo currentUser = null;
    public static Context appContext;
    /**
     * Set in onCreate, so it is null until the application has been created.
     */
    public static ShareApplication instance;
    /**
     * Null until initDatabase runs, which is the last step of onCreate.
     */
    public static CmdMsgDao cmdMsgDao;

    public static LocationClient locationClient = null;
    public static String address;
    DaoMaster.DevOpenHelper dbOpenHelper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase database;
    /**
     * A single upload manager for the whole app, built in initQiniu.
     */
    public static UploadManager uploadManager;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The listener that initLocation registers with locationClient.
     */
    public BDLocationListener locationListener = new BaiduLocationListener();


    private void initAppInfo() {
        // Any exception stops the rest of the sequence. For example, with no meta-data, metaData
        // is null, so channel, deviceId and currentUser stay unset.
        try {
            versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("BaiduMobAd_CHANNEL");
            deviceId = DeviceUtils.getDeviceId();
            currentUser = loadUserFromPrefs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initChat() {
        ChatManager.getInstance().init(appContext);
    }

    private void initHttp() {
        // The 10-second connect and read timeouts apply to every request made through OkHttpUtils
        // after this call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build();
        com.zhy.http.okhttp.OkHttpUtils.initClient(okHttpClient);

    }







    private void initDatabase() {
        dbOpenHelper = new DaoMaster.DevOpenHelper(appContext, "db_shutong", null);
        // The writable database is opened synchronously while the application is still in
        // onCreate.
        database = dbOpenHelper.getWritableDatabase();
        daoMaster = new DaoMaster(database);
        daoSession = daoMaster.createSession();

        cmdMsgDao = daoSession.getCmdMsgDao();
    }


    private void initQiniu() {
        // Uploads larger than the 1 MB threshold are sent in 512 KB chunks, so a 3 MB file becomes
        // 6 chunks. Smaller files go up in one request.
        Configuration config = new Configuration.Builder()
                .chunkSize(512 * 1024)  //分片上传时，每片的大小
                .putThreshhold(1024 * 1024)  // 启用分片上传阀值
                .connectTimeout(10) // 链接超时
                .useHttps(true)    // 是否使用https上传域名
                .responseTimeout(60) // 服务器响应超时
                .zone(AutoZone.autoZone) // 自动选择上传区域
                .build();
        // 全局共用一个uploadManager
        uploadManager = new UploadManager(config);
    }

    /**
     * The keys written here must match those read by loadUserFromPrefs and removed by logout. A
     * null user clears the in-memory user but leaves stored prefs untouched.
     */
    public void saveUser(BookInfo user) {
        this.currentUser = user;
        if (currentUser != null) {
            // Each key takes the value of a fixed BookInfo getter, for example user_accesskey from
            // getIntro and user_headpic from getAuthorName. loadUserFromPrefs applies the same
            // mapping in reverse.
            SharedPrefs.putString("user_id", currentUser.getBookId());
            SharedPrefs.putString("user_accesskey", currentUser.getIntro());
            SharedPrefs.putString("user_name", currentUser.getBookName());
            SharedPrefs.putString("user_headpic", currentUser.getAuthorName());
            SharedPrefs.putString("user_hx_id", currentUser.getGenre());
            SharedPrefs.putString("user_hx_passward", currentUser.getCategory());
            SharedPrefs.putString("user_gendar", currentUser.getCoverUrl());
            SharedPrefs.putString("user_address", currentUser.getLastChapter());
            SharedPrefs.putString("user_reg_time", currentUser.getWordTotal());
        }
    }

    public void updateUser(String userName, String gender, String headUrl) {
        // Does nothing when no user is signed in. Otherwise headUrl goes to setAuthorName and
        // user_headpic, gender to setCoverUrl and user_gendar, and userName to setBookName and
        // user_name, matching saveUser.
        if (currentUser != null) {
            currentUser.setAuthorName(headUrl);
            currentUser.setCoverUrl(gender);
            currentUser.setBookName(userName);
            SharedPrefs.putString("user_name", currentUser.getBookName());
            SharedPrefs.putString("user_headpic", currentUser.getAuthorName());
            SharedPrefs.putString("user_gendar", currentUser.getCoverUrl());
        }
    }

    public void delayInitLocation() {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initLocation();
            }
        }, 1000);
    }

    private void initLocation() {
        // Each call builds a new client and overwrites the static locationClient field.
        locationClient = new LocationClient(getApplicationContext());
        // 注册监听
        locationClient.registerLocationListener(locationListener);
        // 设置定位参数
        com.baidu.location.LocationClientOption option = new com.baidu.location.LocationClientOption();
        option.setLocationMode(com.baidu.location.LocationClientOption.LocationMode.Battery_Saving);
        // bd09ll requests coordinates as Baidu BD-09 latitude and longitude.
        option.setCoorType("bd09ll");
        // 6 * 60 * 60 * 1000 = 21,600,000 ms, which means one location request every six hours.
        option.setScanSpan(6 * 60 * 60 * 1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        locationClient.setLocOption(option);
        locationClient.start();
    }

    public BookInfo loadUserFromPrefs() {
        BookInfo user = null;
        String id = SharedPrefs.getString("user_id", null);
        // Returns null unless user_id holds a non-empty string. Every other key defaults to the
        // empty string.
        if (!TextUtils.isEmpty(id)) {
            user = new BookInfo();
            user.setBookId(SharedPrefs.getString("user_id", null));
            user.setBookName(SharedPrefs.getString("user_name", ""));
            user.setIntro(SharedPrefs.getString("user_accesskey", ""));
            user.setAuthorName(SharedPrefs.getString("user_headpic", ""));
            user.setGenre(SharedPrefs.getString("user_hx_id", ""));
            user.setCategory(SharedPrefs.getString("user_hx_passward", ""));
            user.setCoverUrl(SharedPrefs.getString("user_gendar", ""));
            user.setLastChapter(SharedPrefs.getString("user_address", ""));
            user.setWordTotal(SharedPrefs.getString("user_reg_time", ""));
        }
        return user;
    }

    public void logout() {
        if (currentUser != null) {
            // Signs out of the chat client before clearing local state.
            EMClient.getInstance().logout(true);
            ShareApplication.currentUser = null;
            // user_reg_time is not removed here, but loadUserFromPrefs still returns null
            // afterwards because it depends on user_id.
            SharedPrefs.remove("user_id");//ID
            SharedPrefs.remove("user_name");//昵称
            SharedPrefs.remove("user_gendar");//性别
            SharedPrefs.remove("user_address");
            SharedPrefs.remove("user_hx_id");//环信账号
            SharedPrefs.remove("user_hx_passward");//环信密码
            SharedPrefs.remove("user_headpic");//头像
            SharedPrefs.remove("user_accesskey");
            SharedPrefs.remove("shoppingmall_num");
        }
    }


    public void clearActivityStack() {

        try {

            // Any exception thrown while finishing the activities is printed and then ignored.
            AppActivityManager.getInstance().finishAll(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // initAppInfo runs first, so currentUser is filled from prefs before the other services
        // start. appContext must already be set at this point because initChat and initDatabase
        // pass it on.
        initAppInfo();
        initLocation();//定位
        initHttp();
        initChat();
        initQiniu();
        initDatabase();
    }


    @Override
    public void onTerminate() {
        Log.w("test", "DongManApplication onTerminate");
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        Log.w("test", "DongManApplication onLowMemory");
        super.onLowMemory();

        // Both calls are requests that the runtime is free to ignore.
        System.gc();
        System.runFinalization();
    }

}
