/*
 * Checks a JSON update list over HTTP for an entry that matches the running app's package,
 * compares its version with the installed one, downloads the new APK through the system
 * DownloadManager, and opens the installer when that download finishes. startCheckVersion runs the
 * check on a worker thread. That thread posts status codes to a main-looper Handler, which drives
 * an UpdateDialog, and it reports the result to the EUExTestObject through checkUpdateCb. The
 * dialog's confirm action calls startDownload(null), which reuses the URL stored by the last
 * check. The enqueued download id is kept in SharedPreferences so the DOWNLOAD_COMPLETE receiver
 * can match it. getInstance returns one shared instance, and each call with arguments replaces its
 * context and callback object.
 */
package com.pelletia.ddbtsdk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zywx.wbpalmstar.engine.universalex.EUExUtil;

/**
 * 功能说明： 检测网络上软件的版本号，并通过DownloadManager下载
 */
public class DownloadMgr {
    private final String TAG = "qjp";
    private IntentFilter filter;
    private MyReceiver receiver;
    /**
     * 需要下载的网络地址
     */
    private String updateUrl = "";
    /**
     * Filled by haveNewVersion from the matching entry's log field after autoGetLog has picked the
     * current locale's text; it is shown in the update dialog and sent in the callback JSON.
     */
    private String updateLog = "";
    private String updateDate = "";
    private Context context;
    private EUExTestObject uexObj;

    /**
     * Set by the dialog's cancel action and read once by haveNewVersion after the HTTP response
     * arrives; startCheckVersion clears it, so a cancel only affects the check in progress.
     */
    private boolean cancelUpdate = false;
    /**
     * Default update-list address; the three-argument startCheckVersion replaces it, and the
     * replacement stays in place for later checks.
     */
    private String baseUrl = "https://updates.vendor.example/app/updateInfo.txt";

    private Handler handler;
    /**
     * Message codes that the check thread posts to handler; their values only need to differ from
     * each other.
     */
    private final int HAVE_UPDATE = 1;
    private final int HAVE_NO_UPDATE = 2;
    private final int CHECK_VERSION = 3;
    private final int NO_NETWORK = 4;

    private UpdateDialog dialog;

    /**
     * Optional download file name without extension, set by the two-argument startDownload and
     * kept for later downloads on this shared instance.
     */
    private String appName = "";

    /**
     * JSON keys read from each entry of the update list.
     */
    private final String packageNameKey = "packageName";
    private final String versionKey = "version";
    private final String logKey = "log";
    private final String dateKey = "date";
    private final String appUrlKey = "appUrl";

    /**
     * Keys of the per-language log object; autoGetLog picks one from the default locale, and
     * KEY_EN is also read as the fallback.
     */
    private static final String KEY_EN="lan_en";
    private static final String KEY_ZH_CN="lan_zh_cn";
    private static final String KEY_TW_HK="lan_zh_tw_hk";
    private static final String KEY_JA_JP="lan_ja_jp";
    private static final String KEY_KO="lan_ko";
    private static final String KEY_VI_VN="lan_vi_vn";
    private static final String KEY_ID="lan_id";

    /** CHECK_VERSION_FOREGROUND 时显示“正在获取版本”的dialog */
    static final int CHECK_VERSION_BACKGROUND = 0;
    static final int CHECK_VERSION_FOREGROUND = 1;

    /**
     * Compared with showUpdateDialog: only with this value does a found update post HAVE_UPDATE
     * and bring up the dialog.
     */
    static final int SHOW_UPDATE_FOREGROUND = 1;

    /**
     * Holds needShowDialog from the last startCheckVersion; a value of 1 makes showGettingVersion
     * show its dialog and lets a newer-or-equal result post HAVE_NO_UPDATE.
     */
    private int showGetVersionDialog = 0;

    private int showUpdateDialog = 0;

    /**
     * Builds an instance with no context, so the receiver is not registered until a context
     * arrives through getInstance(ctx, obj).
     */
    public DownloadMgr(){
        init();
    }
    public DownloadMgr(Context ctx,EUExTestObject obj){
        this.context = ctx;
        this.uexObj = obj;
        init();
    }

    /**
     * Lazily created shared instance, guarded by the class lock that both getInstance methods
     * hold.
     */
    private static DownloadMgr downloadMgr = null;
    /**
     * Creates the shared instance on the first call; later calls swap in the new context and
     * callback object, so results go to whoever called most recently.
     */
    public static synchronized DownloadMgr getInstance(Context ctx,EUExTestObject obj){
        if(downloadMgr == null){
            downloadMgr = new DownloadMgr(ctx,obj);
        }else{
            downloadMgr.updateContextAndUexObj(ctx, obj);
        }
        return downloadMgr;
    }

    public static synchronized DownloadMgr getInstance(){
        if(downloadMgr == null){
            downloadMgr = new DownloadMgr();
        }
        return downloadMgr;
    }

    /**
     * Registers the completion receiver if a context exists, then builds the Handler on the main
     * looper so dialog work runs on the UI thread even though CheckVersionThread posts the
     * messages.
     */
    private void init(){

        filter = new IntentFilter();
        filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
        registerReceiver();
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Shows the dialog even when the version-check dialog stayed hidden, so a
                    // background check can still prompt the user.
                    case HAVE_UPDATE:
                        // The dialog is null until a CHECK_VERSION message has been handled; the
                        // check thread posts CHECK_VERSION first and one Handler keeps the order,
                        // so a dialog exists by the time result messages arrive.
                        if(dialog != null){
                            dialog.updateDialogUI(context.getString(
                                    EUExUtil.getResStringID("uex_sky_update_have_version_update")),
                                    updateLog,
                                    3);
                            dialog.show();
                        }
                        break;
                    case HAVE_NO_UPDATE:
                        // Only changes the dialog's content; if the dialog was never shown,
                        // nothing appears.
                        if(dialog != null){
                            dialog.updateDialogUI(context.getString(
                                    EUExUtil.getResStringID("uex_sky_update_current_version_newest")),
                                    "",
                                    2);
                        }
                        break;
                    case CHECK_VERSION:
                        showGettingVersion();
                        break;
                    case NO_NETWORK:
                        if(dialog != null){
                            dialog.updateDialogUI(context.getString(
                                    EUExUtil.getResStringID("uex_sky_update_fail_to_connect_server")),
                                    "",
                                    4);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Runs for every later getInstance(ctx, obj); the receiver is registered here if the instance
     * was first made without a context.
     */
    private void updateContextAndUexObj(Context ctx,EUExTestObject obj){
        this.context = ctx;
        this.uexObj = obj;
        registerReceiver();
    }

    /**
     * Registers the download receiver on the application context, the one that release()
     * unregisters from, once a context is known (the no-argument getInstance() has none yet) and
     * none is registered.
     */
    private void registerReceiver(){
        if(receiver == null && context != null){
            receiver = new MyReceiver();
            context.getApplicationContext().registerReceiver(receiver,filter);
        }
    }

    /**
     * Unregisters from the application context and clears receiver so a later getInstance(ctx,
     * obj) can register again; a second call does nothing.
     */
    public void release(){
        if(receiver!=null){
            context.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 通过DownloadManager下载apk，文件名取apkImageName
     */
    public void startDownload(String apkUrl,String apkImageName){

        appName = apkImageName;
        this.startDownload(apkUrl);
    }

    /**
     * 通过DownloadManager下载apk
     */
    public void startDownload(String apkUrl){
        // A null argument keeps the URL from the last update check, which the dialog's confirm
        // action relies on; an empty URL skips the download.
        if(apkUrl != null){
            this.updateUrl = apkUrl;
        }
        if(this.updateUrl != null && !this.updateUrl.equals("")){
            DownloadManager dManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(updateUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            String applicationName = getApplicationName();

            // With appName "demo" the file is Downloads/demo.apk; with appName empty it is the
            // application label as is, with no extension added.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, (appName.equals("")? applicationName:(appName+".apk")));

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.setMimeType("application/vnd.android.package-archive");

            request.allowScanningByMediaScanner();
            request.setVisibleInDownloadsUi(true);
            // enqueue returns the id that the completion broadcast carries; only the latest id is
            // stored, so only the most recent download triggers the installer, and commit writes
            // it before this method returns.
            long reference = dManager.enqueue(request);
            SharedPreferences sPreferences = context.getSharedPreferences("downloadplato", 0);
            sPreferences.edit().putLong("plato", reference).commit();

        }
    }

    /**
     * 功能说明：这个方法是监听DownLoadManager的ACTION_DOWNLOAD_COMPLETE，当下载完成后，
     * 会发送访问下载apk软件的Intent.
     */
    class MyReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            // The extra defaults to -1 and the stored id defaults to 0, so a missing id on either
            // side never counts as a match.
            long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SharedPreferences sPreferences =context.getSharedPreferences("downloadplato", 0);
            long reference = sPreferences.getLong("plato", 0);
            if (reference == myDownloadID) {
                String serviceString = Context.DOWNLOAD_SERVICE;
                DownloadManager dManager = (DownloadManager)context.getSystemService(serviceString);
                // The install intent is started from a receiver's context rather than an Activity,
                // which is why FLAG_ACTIVITY_NEW_TASK is added.
                Intent install = new Intent(Intent.ACTION_VIEW);
                Uri downloadFileUri = dManager.getUriForDownloadedFile(myDownloadID);
                install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        }
    }

    /**
     * Dismisses any dialog still showing, then always builds a new one whose confirm downloads
     * updateUrl and whose cancel sets cancelUpdate; it is shown here only when
     * showGetVersionDialog is 1, but later result messages may still update or show it.
     */
    private void showGettingVersion() {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        dialog = new UpdateDialog(context, new UpdateDialog.DialogInter() {
            @Override
            public void onSure(Object... objects) {
                startDownload(null);
            }

            @Override
            public void onCancel(Object... objects) {
                cancelUpdate = true;
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.createDialog();
        dialog.updateDialogUI(context.getString(
                EUExUtil.getResStringID("uex_sky_update_get_version_now")),
                "",
                1);
        if(showGetVersionDialog == 1){
            dialog.show();
        }
    }

    /**
     * Stores the dialog flags for this check, clears any earlier cancel and starts a new thread;
     * each call starts its own thread, and concurrent checks share the same fields.
     */
    public void startCheckVersion(int needShowDialog,int showUpdateDialog){
        showGetVersionDialog = needShowDialog;
        this.showUpdateDialog = showUpdateDialog;
        cancelUpdate = false;
        new CheckVersionThread().start();
    }

    /**
     * Same as the two-argument form, but first replaces baseUrl for this check and all later ones.
     */
    public void startCheckVersion(int needShowDialog,int showUpdateDialog,String url){
        showGetVersionDialog = needShowDialog;
        this.showUpdateDialog = showUpdateDialog;
        baseUrl = url;
        cancelUpdate = false;
        new CheckVersionThread().start();
    }

    /**
     * Fetches baseUrl, reads the body as UTF-8 and acts on the first array entry whose packageName
     * equals this app's; CheckVersionThread ignores the return value, so results travel only
     * through handler messages and uexObj.checkUpdateCb.
     */
    private boolean haveNewVersion(){
        HttpGet getMethod = new HttpGet(baseUrl);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response;
        try {
            response = httpClient.execute(getMethod);
            int code = response.getStatusLine().getStatusCode();
            String ret = EntityUtils.toString(response.getEntity(), "utf-8");
            // Cleared before parsing so a result with no matching entry does not carry a previous
            // log.
            updateLog = "";
            String appVer = getAppVersion();
            // If the installed version name cannot be read, the method returns without posting any
            // message or calling back.
            if(appVer.equals("")){
                return false;
            }
            if(code == 200){
                // A cancel pressed while the request was in flight is consumed here and ends the
                // check silently.
                if(cancelUpdate){
                    cancelUpdate = false;
                    return false;
                }

                try {
                    JSONArray array = new JSONArray(ret);
                    for(int i=0;i<array.length();i++){
                        JSONObject obj =(JSONObject) array.opt(i);
                        if(isTheSamePackageName(obj.optString(packageNameKey))){
                            // getString throws when the matching entry has no version, which ends
                            // in NO_NETWORK through the catch below; the other fields use opt and
                            // default to empty strings.
                            String netVer = obj.getString(versionKey);
                            updateLog = autoGetLog(obj.optString(logKey));
                            updateDate = obj.optString(dateKey);
                            updateUrl = obj.optString(appUrlKey);
                            String data;
                            if(newVersionAvailable(appVer, netVer)){
                                // The dialog depends on showUpdateDialog, but the callback fires
                                // either way.
                                if(showUpdateDialog == SHOW_UPDATE_FOREGROUND){
                                    handler.sendEmptyMessage(HAVE_UPDATE);
                                }
                                // Every newline becomes the literal text "break"; for example, a
                                // log of "fix a\nfix b" is sent as "fix abreakfix b".
                                data = ("{\"releaseVersion\":\""+netVer+"\",\"releaseDate\":\""+updateDate+"\",\"localVersion\":\""+appVer+"\",\"releaseUrl\":\""+updateUrl+"\",\"log\":\""+updateLog+"\"}").replace("\n", "break");
                                uexObj.checkUpdateCb(data);
                                return true;
                            }else{
                                // The no-update message depends on showGetVersionDialog, while the
                                // callback is still sent.
                                if(showGetVersionDialog == 1){
                                    handler.sendEmptyMessage(HAVE_NO_UPDATE);
                                }
                                data = ("{\"releaseVersion\":\""+netVer+"\",\"releaseDate\":\""+updateDate+"\",\"localVersion\":\""+appVer+"\",\"releaseUrl\":\""+updateUrl+"\",\"log\":\""+updateLog+"\"}").replace("\n", "break");
                                uexObj.checkUpdateCb(data);
                                return false;
                            }
                        }
                    }
                    // No entry matched this package, so no callback is made in this case.
                    handler.sendEmptyMessage(HAVE_NO_UPDATE);
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Log.i(TAG, "uexSkyUpdate!!!!!!!error code:"+code);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.i(TAG, "uexSkyUpdate>>>>>>>>ClientProtocolException:"+e.toString());
        } catch (IOException e) {
            Log.i(TAG, "uexSkyUpdate>>>>>>>>IOException:"+e.toString());
        }
        // Reached on a non-200 status, a JSON error or an HTTP exception; one message covers all
        // three.
        handler.sendEmptyMessage(NO_NETWORK);
        return false;
    }

    /**
     * Maps the default locale to a language key by substring tests in a fixed order, then reads
     * that key from logInfo parsed as a JSON object. Locale "zh_TW" lowercases to "zh_tw" and
     * selects KEY_TW_HK, while "en_US" matches no test and selects KEY_EN. If logInfo is not JSON,
     * the parse fails with log still empty, so the raw text is returned. If the key is missing,
     * the English text read first is kept, or the raw text when that is empty too.
     */
    private String autoGetLog(String logInfo){
        String log = "";
        String mLang;
        String locale = Locale.getDefault().toString();
        locale = locale.toLowerCase();
        // Both hyphen and underscore forms are tested, and the zh-tw/zh-hk test runs before the
        // zh-cn one.
        if(locale.indexOf("zh-tw")!=-1 || locale.indexOf("zh_tw")!=-1 || locale.indexOf("zh-hk")!=-1 || locale.indexOf("zh_hk")!=-1){
            mLang = KEY_TW_HK;
        }else if(locale.indexOf("ja-jp") != -1 || locale.indexOf("ja_jp") != -1){
            mLang = KEY_JA_JP;
        }else if(locale.indexOf("zh-cn") != -1 || locale.indexOf("zh_cn") != -1){
            mLang = KEY_ZH_CN;
        }else if(locale.indexOf("vi") != -1 || locale.indexOf("vi-vn") != -1 || locale.indexOf("vi_vn") != -1){
            mLang = KEY_VI_VN;
        }else if(locale.indexOf("id") != -1 || locale.indexOf("id-id") != -1 || locale.indexOf("id_id") != -1
                || locale.indexOf("in-id") != -1 || locale.indexOf("in_id") != -1){
            mLang = KEY_ID;
        }else{
            if(locale.indexOf("ko") != -1){
                mLang = KEY_KO;
            }else{
                mLang = KEY_EN;
            }
        }
        try{
            Log.i(TAG, "mLang:"+mLang);
            JSONObject obj = new JSONObject(logInfo);
            // English log is the fallback when the locale key is missing
            log = obj.optString(KEY_EN);
            log = obj.getString(mLang);
        }catch (JSONException e){
            if(log.equals("")){
                log = logInfo;
            }
        }
        return log;
    }

    /**
     * optString returns "" for a missing key, which never equals a real package name, so such
     * entries are skipped.
     */
    private boolean isTheSamePackageName(String packageName){
        return context.getApplicationInfo().packageName.equals(packageName);
    }

    /**
     * Returns the installed versionName, or "" if the lookup throws; haveNewVersion treats "" as a
     * reason to stop.
     */
    public String getAppVersion() {
        String versionName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
    /**
     * Compares dot-separated numeric parts from the left over the shorter length; the first
     * differing part decides, and if all shared parts are equal, the one with more parts is newer.
     * "1.2" vs "1.10" compares 2 with 10 and returns true; "1.2" vs "1.2.1" ties, then 3 parts > 2
     * gives true; local "1.2.0" vs net "1.2" gives false. Null or empty input returns false.
     */
    private boolean newVersionAvailable(String localVer, String netVer){
        if((localVer==null)||(localVer.equals(""))||(netVer==null)||(netVer.equals(""))){
            return false;
        }else{
            String lArray[] = localVer.split("\\.");
            String nArray[] = netVer.split("\\.");
            int leftLen;
            if(lArray.length > nArray.length){
                leftLen = nArray.length;
            }else{
                leftLen = lArray.length;
            }
            try {
                for(int i=0;i<leftLen;i++){
                    if(Integer.parseInt(nArray[i])>Integer.parseInt(lArray[i])){
                        return true;
                    }else if(Integer.parseInt(nArray[i])<Integer.parseInt(lArray[i])){
                        return false;
                    }
                }
            } catch (NumberFormatException e) {
                // A part that is not a number, such as "1.2.0-beta", cannot be compared.
                return false;
            }
            return nArray.length > lArray.length;
        }
    }

    /**
     * Posts CHECK_VERSION before the network request so the dialog is created on the main thread
     * ahead of any result message.
     */
    class CheckVersionThread extends Thread{
        @Override
        public void run() {
            super.run();
            handler.sendEmptyMessage(CHECK_VERSION);
            haveNewVersion();
        }
    }

    /**
     * Returns the app's label, used as the download file name when no name was given, or "" if the
     * package lookup fails.
     */
    public String getApplicationName() {
        String applicationName = "";
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return applicationName;
    }
}
