/*
 * Runs the launch-time version check. The current version name and client type are sent as a
 * signed GET. If the server reports a different appVer, the new package is downloaded in an
 * AsyncTask, checked against this app's package name and signatures, and handed to the system
 * installer. Every other outcome (network failure, no MsgData, same version, bad JSON or a failed
 * download) goes to init. init waits one second, then opens the guide or the main screen.
 * nowVersion is written in the response callback and read later by the download and the handler,
 * so the download must not start before it is set.
 */
package com.lx.triptogether;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Methodstatic;
import utils.SharedPreferencesUtils;

import renmerix.DialogUtils;

public class SplashActivity extends AppCompatActivity {
    /**
     * basepath already ends with a slash.
     */
    String basepath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/example/apps/";
    /**
     * Holds the server's appVer. Its last path segment becomes the downloaded file's name.
     */
    String nowVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        checkVersion(Methodstatic.getVersion(this));
    }

    private void init() {
        // After one second, an already-recorded version code goes straight to MainActivity.
        // Otherwise the code is recorded and GuideActivity opens; either way the splash finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int version_code = Methodstatic.getVersionCode(SplashActivity.this);
                if (SharedPreferencesUtils.isHadVersion(SplashActivity.this, version_code)) {
                    goMainActivity();
                } else {
                    SharedPreferencesUtils.setVersion(SplashActivity.this, version_code);
                    Intent intent = new Intent(SplashActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 1000);
    }

    private void goMainActivity() {
        Intent intent = new Intent().setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void checkVersion(final String Version) {
        TreeMap<String, Object> param = new TreeMap<>();
        param.put("appVersion", Version);
        param.put("clientType", "android");
        param.put("sourceType", "1");
        // Despite its name, this is the sorted parameter string. It forms the query, and its
        // HMAC-SHA1 from Methodstatic.getHmacSHA1 is appended as "signature".
        String signature = Methodstatic.generateParamStr(param);
        String url = "http://api.example:8080/yms/appversionapi.i?m=checkVersion&" + signature + "&signature="+Methodstatic.getHmacSHA1(signature,"YOUR_VERSION_API_SECRET");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                Log.i("checkversionerror->",s);
                init();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i("checkversion->", responseInfo.result);
                try {
                    JSONObject json = new JSONObject(responseInfo.result);
                    if (json.isNull("MsgData")) {
                        init();
                    } else {
                        JSONObject data = json.getJSONObject("MsgData");
                        nowVersion = data.getString("appVer");
                        // Only an exact string match of appVer with the local version skips the
                        // update.
                        if (nowVersion.equals(Version)) {
                            init();
                        } else {
                            DialogUtils.show_loading_dialog(SplashActivity.this, "正在更新应用，请稍后，，，", true);
                            String newapkpath = "http://api.example:8080/yms/" + data.getString("appPath");
                            Log.i("newapkpath->", newapkpath);
                            // The download URL is the server prefix joined with appPath. The
                            // loading dialog stays up until the task finishes.
                            DownLoadAppTask task = new DownLoadAppTask(newapkpath);
                            task.execute();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply dismisses any dialog and continues the normal launch.
                    DialogUtils.dismiss_dialog();
                    init();
                }
            }
        });
    }

    /**
     * Runs on the AsyncTask's worker thread. It returns true only when the file downloaded
     * completely and passed the signature check; any IOException yields false.
     */
    public boolean loadAPK(String urlPath) {
        boolean result = false;
        InputStream inputStream = null;
        File fileDir = new File(basepath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(20 * 1000);          //设置读取超时时间
            conn.connect();                 //连接服务器

            // The file name comes from nowVersion, not from the URL. An appVer of "2.0.1" is saved
            // as basepath + "2.0.1".
            String apkFileName = basepath + "/" + new File(nowVersion).getName();
            File apkFile = new File(apkFileName);
            inputStream = conn.getInputStream();

            FileOutputStream fos = new FileOutputStream(apkFile);
            byte[] b = new byte[1024 * 4];
            int len;
            // read returns -1 at end of stream, which ends the copy. Each chunk is at most 4 KB.
            while ((len = inputStream.read(b)) > 0) {
                fos.write(b, 0, len);
            }
            fos.close();
            result = isSignedLikeThisApp(apkFile);
            if (!result) {
                // A package that fails the check is deleted, so only a matching package stays on
                // disk.
                apkFile.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        return result;
    }

    private boolean isSignedLikeThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The package is rejected when it cannot be parsed, has no signatures, or declares a
        // different package name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signatures pairwise in order, so the count and order must
            // match the installed app.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private class DownLoadAppTask extends AsyncTask<String, Object, Object> {
        String path;
        boolean isdown = false;

        public DownLoadAppTask(String path) {
            this.path = path;
        }

        @Override
        protected Object doInBackground(String... params) {
            // loadAPK blocks here off the main thread. The result is kept in a field for
            // onPostExecute.
            isdown = loadAPK(path);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.i("task->", isdown + "");
            DialogUtils.dismiss_dialog();
            if (isdown) {
                // Message 1 starts the install and message 2 resumes the normal launch.
                mHandler.sendEmptyMessage(1);
            } else {
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Created while the activity is being constructed on the main thread, so messages are handled
     * on the UI thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.i("loadsuccess", basepath + nowVersion);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The path is rebuilt exactly as loadAPK built it: basepath plus the last
                    // segment of nowVersion.
                    intent.setDataAndType(Uri.fromFile(new File(basepath,
                                    new File(nowVersion).getName())),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                    SplashActivity.this.finish();
                    // After handing off to the installer, the whole process is ended rather than
                    // just this activity.
                    System.exit(0);
                    break;
                case 2:
                    SplashActivity.this.init();
                    break;
                default:
                    break;
            }
        }
    };
}
