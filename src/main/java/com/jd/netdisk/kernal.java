/*
 * Bridges Java callers to a native transfer library that is loaded when the class loads. It keeps
 * the local root, log and file paths, starts the native engine with the team and user ids read
 * from shared preferences, and forwards download and upload requests. Each request registers its
 * listener in a map keyed by transfer id. The native side reports progress through updateUI, which
 * posts to the main thread and dispatches to that listener. init and setRootPath reset the paths
 * that later calls resolve against.
 */
package com.jd.netdisk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.jd.pan.fileTransfer.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class kernal {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile kernal sInstance = null;
    public Context mContext;
    private final String TAG = "kernal";

    private String APP_Android_ID = "YOUR_APP_ID";
    private String APP_Android_KEY = "YOUR_APP_KEY";

    private String mTeamId = "";
    private String mUserId = "";
    private String mAppVersion = "";
    private String mLanguage = "";
    private boolean IsHttps = true;

    /**
     * These defaults apply only until init or setRootPath recomputes them.
     */
    private String mRootPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "mebox/";
    private String mLogPath = mRootPath + "log/";// 日志文件夹路径
    private String mLocalSrcPath = mRootPath + "file/";// 文件夹路径

    /**
     * Holds one listener per transfer id; a second request with the same id replaces the earlier
     * listener.
     */
    private Map<String, OnSubProgressListener> mMap = new HashMap<String, OnSubProgressListener>();

    static {
        System.loadLibrary("jdDiskKernal");
    }

    public static kernal getInstance(Context context) {
        if (null == sInstance) {
            synchronized (kernal.class) {
                if (null == sInstance) {
                    sInstance = new kernal(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Public, so callers can also build instances outside the singleton that do not share its map
     * or paths.
     */
    public kernal(Context context) {
        mContext = context;
    }


    public int start() {
        mTeamId = SharedPreferencesPluginUtils.getInstance(mContext).getTeamID();
        // May be null when no user id is stored, and that null is then passed to native start.
        mUserId = SharedPreferencesPluginUtils.getInstance(mContext).getUserId();
        mAppVersion = getAppVersionName(mContext);
        Locale locale = mContext.getResources().getConfiguration().locale;
        mLanguage = locale.getLanguage();
        // The callback name passed here matches the Java method updateUI below, which receives the
        // progress reports.
        int ret = this.start(mLogPath, mTeamId, mUserId, mAppVersion, mLanguage, APP_Android_ID, APP_Android_KEY, IsHttps, "updateUI");
        Log.e(TAG, "start:  res:" + ret);
        return ret;
    }

    public void init(Context context) {
        mContext = context;
        // Moves all three paths under the app-specific external files directory; start passes
        // mLogPath, so init has to run first for the native log path to use this directory.
        mRootPath = mContext.getExternalFilesDir(null).getPath() + File.separator + "mebox/";
        mLogPath = mRootPath + "log/";// 日志文件夹路径
        mLocalSrcPath = mRootPath + "file/";// 文件夹路径

        Log.e(TAG, "init: 初始下载日志保存路径");
        boolean res = false;
        // 日志初始化
        File logPath = new File(mLogPath);
        if (!logPath.exists()) {
            res = logPath.mkdirs();
            Log.e(TAG, "init: 初始下载日志保存路径 res:" + res + "\tlogpath:" + mLogPath);

        }

        // 文件下载初始化
        File filePath = new File(mLocalSrcPath);
        if (!filePath.exists()) {
            res = filePath.mkdirs();
            Log.e(TAG, "init: 初始文件保存路径" + "res:" + res + "\tLocalSrcPath:" + mLocalSrcPath);

        }
    }

    public void setRootPath(Context context, String rootPath) {
        mContext = context;

        // Only the root and file paths change here; mLogPath keeps its earlier value.
        mRootPath = rootPath + File.separator + "mebox/";
        mLocalSrcPath = mRootPath + "file/";// 文件夹路径

        boolean res = false;

        Log.e(TAG, "setRootPath: 初始下载日志保存路径");
        // 文件下载初始化
        File filePath = new File(mLocalSrcPath);
        if (!filePath.exists()) {
            res = filePath.mkdirs();
            Log.e(TAG, "init: 初始文件保存路径" + "res:" + res + "\tLocalSrcPath:" + mLocalSrcPath);

        }
    }

    public static void createFileDirectorys(String fileDir) {
        // Each segment is appended after a leading "/", so "a/b" creates "/a" then "/a/b", and
        // even a relative input is treated as rooted.
        String[] fileDirs = fileDir.split("\\/");
        String topPath = "";
        for (int i = 0; i < fileDirs.length; i++) {
            topPath = topPath + "/" + fileDirs[i];
            File file = new File(topPath);
            if (!file.exists()) {
                file.mkdir();
            }
        }
    }

    public void onProgressCallBack(String tuid, int status, String msg) {
        // Status 0 unmaps the transfer id, so later callbacks for it find no listener; statuses 0
        // and 5 return right after their own call.
        OnSubProgressListener listener = mMap.get(tuid);
        if (listener != null) {
            switch (status) {
                case 0:
                    listener.onProgressChange(tuid, status, msg);
                    mMap.remove(tuid);
                    return;
                case 5:
                    listener.onProgressChange(tuid, status, msg);
                    return;
                default:
                    break;
            }
            // 默认执行
            listener.onProgressChange(tuid, status, msg);
        }
    }

    /**
     * Implemented by callers; its int result is not used by onProgressCallBack.
     */
    public interface OnSubProgressListener {
        int onProgressChange(String tuid, int status, String msg);
    }

    public int downloadFile(FileTransferBean model, final OnSubProgressListener listener) {
        File pathFile = null;
        if (!TextUtils.isEmpty(model.fileFullPath)) {
            // fileFullPath is relative to the file directory, and a value containing ".." may
            // resolve outside it, which the next check rejects.
            pathFile = new File(mLocalSrcPath + model.fileFullPath);
            if (!isInsideDirectory(new File(mLocalSrcPath), pathFile)) {
                // Rejected paths return 0 without reaching native code or registering the
                // listener.
                return 0;
            }
            if (!pathFile.exists()) {
                File parentFile = pathFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }
            }
            // Registered before the native call so that callbacks arriving during or after it find
            // the listener.
            mMap.put(model.transferId, listener);
            // Native code receives only the target directory, ending in a separator, and not the
            // file name.
            return download(model.transferId, model.ownerUuid, model.userUuid, model.parentUuid, model.uuid, pathFile.getParent() + File.separator, false);
        } else {
            return 0;
        }
    }

    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve ".." and links, and the trailing separator keeps "/x/file"
            // from accepting "/x/filex/a".
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    public int uploadFile(FileTransferBean model, final OnSubProgressListener listener) {
        File pathFile = null;
        if (!TextUtils.isEmpty(model.localFilePath)) {
            pathFile = new File(model.localFilePath);
            if (pathFile.exists()) {
                mMap.put(model.transferId, listener);
                // The literal text "null", not a null reference, makes the owner default to the
                // uploading user.
                if ("null".equals(model.ownerUuid)) {
                    model.ownerUuid = model.userUuid;
                }
                // The directory and the file name are passed separately, with a separator ending
                // the directory.
                return upload(model.transferId, model.ownerUuid, model.userUuid, model.parentUuid, pathFile.getParent() + File.separator, pathFile.getName());
            }
        }
        // Also reached when the local file does not exist, and then no listener is registered.
        return 0;

    }

    public void startDebugModel(String host, String port) {
        Log.e(TAG, "startDebugModel: host:" + host + "\tport:" + port);

        // A port that is not numeric throws NumberFormatException before the native call.
        runDebug(host, Integer.valueOf(port));
    }


    public native int start(String logpath, String userTeamId, String userId, String appVersion, String language, String appId, String appKey, boolean isHttps, String callbackName);

    public native int stop();

    public native int download(String tuid, String ownerUuid, String userUuid, String parentUuid, String resourceUuid, String localFilePath, boolean isOverwrite);

    public native int upload(String tuid, String ownerUuid, String userUuid, String parentUuid, String localFilePath, String localFileName);

    public native int terminate(String tuid);

    public native void runDebug(String host, int port);

    public native void createThread();

    public void updateUI(final String tuid, final int status, final String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, "updateUI");
        }
        // Called from native code, so it posts to the main looper, and every listener therefore
        // runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "updateUI:" + tuid + ":" + status + ":" + msg);
                onProgressCallBack(tuid, status, msg);
            }

        });
    }

    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            // Reads the version of a fixed package name rather than the context's own package.
            PackageInfo pi = pm.getPackageInfo("com.jdee.pan", 0);
            versionName = pi.versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

}
