/*
 * Checks a server for a newer build of the app, downloads the package and hands it to the system
 * installer, with two launcher-shortcut helpers alongside. check picks either the JSON version
 * endpoint or a legacy XML one, GetVerFromServer runs the matching AsyncTask, and its
 * onPostExecute fills version_inner_new, version_ext_new and downURL before compareVer asks the
 * user to confirm. Confirming builds pBar and runs getDataSource on a worker thread, which retries
 * failed attempts and posts progress to the main thread through runOnMainThread. A finished file
 * goes to openFile, which checks signatures and install permission and then launches the installer
 * for a result that the host activity forwards to handleInstallActivityResult. apiBaseUrlUsed
 * carries the base chosen during the version check into the download address.
 */
package alarm.stock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends Activity but is built directly with a Context and does all its work through mContext, so
 * no Activity lifecycle callback here ever runs; dialogs built from mContext need an Activity
 * context to show.
 */
public class Update extends Activity {

    private static final String TAG = "DOWNLOADAPK";
    /**
     * Primary base for the JSON API and default download; check and GetVerFromServer treat any URL
     * containing it as a JSON endpoint.
     */
    private static final String API_BASE_URL = "https://" + Constants.server_host;
    /**
     * Secondary base that the version task switches to once when the primary base fails or returns
     * a page instead of JSON.
     */
    private static final String API_BASE_URL_FALLBACK = "https://www.update-host.example:9000";
    private static final String API_VERSION_URL = API_BASE_URL + "/api/version";
    private static final String API_DOWNLOAD_URL = API_BASE_URL + "/download/app.apk";
    private static final String API_DOWNLOAD_URL_FALLBACK = API_BASE_URL_FALLBACK + "/download/app.apk";
    /**
     * Counts every try, the first included: with 3, an attempt that throws is followed by waits of
     * 1200 ms and then 2400 ms before the next try.
     */
    private static final int DOWNLOAD_TOTAL_ATTEMPTS = 3;

    /**
     * Holds the last URL passed to startLegacyDirectDownload; it is read only when writing the
     * error detail log in showDownloadError.
     */
    private String currentFilePath                  = "";
    private String fileExt = "";
    private String fileName = "";
    /**
     * Package URL; filled by SetUrl or by the JSON onPostExecute, and compareVer falls back to
     * API_DOWNLOAD_URL when it is still empty.
     */
    private String downURL                  = "";
    /**
     * Version endpoint with query string; when empty, check calls SetApiUrl so the JSON endpoint
     * is used.
     */
    private String VersionUri       = "";
    /**
     * Base that answered the last successful JSON check; onPostExecute prefixes relative download
     * paths with it, so a check that succeeded on the fallback also downloads from the fallback.
     */
    private String apiBaseUrlUsed   = API_BASE_URL;

    /**
     * Local values come from the package at construction; a new inner version of 0 means the
     * server check failed or has not run, and compareVer reports a failed check in that case.
     */
    private int version_inner_local;
    private String version_ext_local;
    private int version_inner_new;
    private String version_ext_new;
    /**
     * Set only in the legacy branch of check when a login is pending; IsRequestUpdate exposes it
     * to the caller.
     */
    private boolean request_update;
    private String updateLog = "";
    private String updateTime = "";
    /**
     * Used for package queries, file paths, dialogs and broadcasts, so everything this class shows
     * appears on top of whatever this context belongs to.
     */
    private Context mContext;
    private Login m_login;

    /**
     * Reads the installed version once here, so a later install of a new build is not seen by this
     * instance; the new version defaults to 0, meaning not yet known.
     */
    public Update(Context ctx){
        mContext = ctx;
        request_update = false;
        version_ext_new = "1.0";
		version_inner_new = 0;
        version_inner_local = GetLocalVerCode();
        version_ext_local = GetLocalVerName();
    }

    /**
     * 显示状态消息5秒钟
     * 如果Context是AlarmActivity，调用它的方法；否则仅记录日志
     */
    private void showStatusFor5s(final String message) {
        try {
            if (mContext instanceof AlarmActivity) {
                final AlarmActivity act = (AlarmActivity) mContext;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        act.showStatusMessageFor5s(message);
                    }
                });
            } else {
                // 对于其他Context，仅记录日志
                Log.w(TAG, "STATUS: " + message);
            }
        } catch (Exception e) {
            Log.w(TAG, "showStatusFor5s failed: " + e.getMessage());
        }
    }

    /**
     * Supplies the login used by the legacy check path; without one check never defers to a login.
     */
    public void SetLoginer(Login l){
        m_login = l;
    }

    /**
     * Builds legacy URLs by appending the same query to both: a timestamp in yyyyMMddHHmmss form,
     * the device id and the local version code, so the base URLs must not already carry a query
     * string.
     */
    public void SetUrl(String urlapk, String urlver){
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String time = "?time=" + df.format(new Date());
        String user = "&user=" + User.getDeviceid(mContext);
        String curVer = "&cur_ver=" + version_inner_local;
        downURL = urlapk + time + user + curVer;
        VersionUri = urlver + time + user + curVer;
    }

    /**
     * Resets the base to the primary host and points VersionUri at the JSON endpoint with only a
     * timestamp query, which makes check take the JSON path.
     */
    public void SetApiUrl(){
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String time = "?time=" + df.format(new Date());
        apiBaseUrlUsed = API_BASE_URL;
        VersionUri = API_VERSION_URL + time;
    }

    public boolean IsRequestUpdate(){
    	return request_update;
    }

    /**
     * The JSON path is chosen when VersionUri contains the primary base or "/api/version", or when
     * it is empty, in which case SetApiUrl fills it first.
     */
    public void check(){
        boolean useNewApi = (VersionUri != null && !VersionUri.isEmpty()) &&
                (VersionUri.contains(API_BASE_URL) || VersionUri.contains("/api/version"));

        if (VersionUri == null || VersionUri.isEmpty()) {
            SetApiUrl();
            useNewApi = true;
        }

        if(useNewApi){
            // The install child folder is emptied and both folders recreated before every JSON
            // check, so earlier files in it do not survive a check.
            DeleteFolder(Constants.path_install_child);
            CreateFolder(Constants.path_install);
            CreateFolder(Constants.path_install_child);
            GetVerFromServer(VersionUri);
            return;
        }

        // Legacy path: with a login object that is not logged in, the check is not run here;
        // request_update is raised and control passes to the login's Do.
        if(null != m_login && false == m_login.IsLogin()){
            request_update = true;
            if(m_login != null){
                m_login.Do();
            } else {
                GetVerFromServer(VersionUri);
            }
        }else{
            DeleteFolder(Constants.path_install_child);
            CreateFolder(Constants.path_install);
            CreateFolder(Constants.path_install_child);
            GetVerFromServer(VersionUri);
        }
    }

    /**
     * Returns 0 when the package lookup fails, which compareVer then treats like an installed
     * version older than any positive server code.
     */
    public int GetLocalVerCode(){
        int verCode = 0;
        try{
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            verCode = info.versionCode;
        } catch (Exception e){
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Keeps the placeholder name when the lookup throws; the name is shown in the up-to-date
     * status message.
     */
    public String GetLocalVerName(){
        String verName = "未知版本";
        try{
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            verName = info.versionName;
        } catch (Exception e){
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Returns true whether the folder already existed or was created now; false only when mkdirs
     * fails.
     */
    boolean    CreateFolder(    String    strFolder ) {
        File    file    =    new    File(    strFolder    );
        if    (    file.exists()    )    {
            return true;
        }
        if    (    file.mkdirs()    )    {
            return true;
        }
        return false;
    }

    /**
     * show_message controls only the status text for failure and up-to-date cases; the update
     * dialog is shown whenever the server code is above the local one.
     */
    private void compareVer(boolean show_message){
        if (version_inner_new == 0) {
            if (show_message) {
                showStatusFor5s("检测失败");
            }
        } else if (version_inner_new > version_inner_local) {
            //显示提示对话框
            String updateMessage = String.format("发现新版本[%s]，请更新！", version_ext_new);
            // Release notes and time are appended only when the JSON response supplied them; the
            // XML path leaves both empty.
            if (!updateLog.isEmpty()) {
                updateMessage += "\n\n更新说明：\n" + updateLog;
            }
            if (!updateTime.isEmpty()) {
                updateMessage += "\n\n更新时间：" + updateTime;
            }

            Dialog noticeDialog = new AlertDialog.Builder(mContext)
                    .setTitle("系统更新")
                    .setMessage(updateMessage)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog is created only here, before getFile, so every later
                        // use of pBar on the download path finds it set.
                        pBar = new ProgressDialog(mContext);//进度条，在下载的时候实时更新进度，提高用户友好度
                        pBar.setTitle("正在下载");
                        pBar.setMessage("准备开始下载...");
                        pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        pBar.setIndeterminate(false);
                        pBar.setMax(100);
                        pBar.setProgress(0);
                        pBar.setCancelable(false);
                        // Relative or missing download info from the server leaves downURL empty,
                        // and the default package URL on the primary base is used.
                        if (downURL == null || downURL.isEmpty()) {
                            downURL = API_DOWNLOAD_URL;
                        }
                        // The query string is cut off before parsing the name, so
                        // "/download/app.apk?time=..." yields name "app" and extension "apk".
                        String tmpUrl = downURL;
                        if(downURL.contains("?")){
                            tmpUrl = downURL.substring(0, downURL.indexOf("?"));
                        }
                        // Only a dot in the last path segment starts an extension
                        if(tmpUrl.lastIndexOf(".") > tmpUrl.lastIndexOf("/")){
                            fileExt = tmpUrl.substring(tmpUrl.lastIndexOf(".") + 1).toLowerCase();//扩展名
                            fileName = tmpUrl.substring(tmpUrl.lastIndexOf("/") + 1, tmpUrl.lastIndexOf("."));//文件名
                        }else{
                            // A URL without a dot in its last path segment, such as
                            // ".../download", gets the default name "app" and extension "apk".
                            fileExt = "apk";
                            fileName = "app";
                        }
                        getFile(downURL);
                        }
                    })
                    .setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();//创建对话框
            noticeDialog.show();
        } else {
            if(show_message) {
                showStatusFor5s(String.format("已经是最新版本[%s]", version_ext_local));
            }
        }
    }

    /**
     * Created in the update dialog, shown by getFile, updated from the download thread via
     * runOnMainThread, and cancelled by openFile or showDownloadError.
     */
    public ProgressDialog pBar;

    /**
     * Shows the progress dialog before the worker starts, so startLegacyDirectDownload sees it
     * showing and resets it.
     */
    private void getFile(String strPath) {
        pBar.show();
        startLegacyDirectDownload(strPath);
    }

    /**
     * Uses 1024-based units with one decimal in the default locale: 512 gives "512B", 1536 gives
     * "1.5KB" and 3145728 gives "3.0MB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1fKB", bytes / 1024.0);
        }
        return String.format("%.1fMB", bytes / 1024.0 / 1024.0);
    }

    /**
     * Starts the download on a new thread because network calls are not allowed on the main
     * thread; getDataSource errors after all retries end in showDownloadError.
     */
    private void startLegacyDirectDownload(final String strPath) {
        try {
            currentFilePath = strPath;
            // Resets the bar to a 0 to 100 horizontal scale with a message, since the bar is
            // already visible.
            if (pBar != null && pBar.isShowing()) {
                pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pBar.setIndeterminate(false);
                pBar.setMax(100);
                pBar.setProgress(0);
                pBar.setMessage("系统下载不可用，切换直连下载...");
            }

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        getDataSource(strPath);
                    } catch (Exception e) {
                        Log.e(TAG, "直连下载失败: " + e.getMessage(), e);
                        showDownloadError("下载失败\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            };
            new Thread(r).start();
        } catch (Exception e) {
            Log.e(TAG, "启动直连下载失败: " + e.getMessage(), e);
            showDownloadError("启动直连下载失败\n" + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Downloads into a fixed file in getApkDownloadDir and on success opens it on the main thread;
     * throws the last attempt's error after all attempts fail, which the caller turns into an
     * error message.
     */
    private void getDataSource(String strPath) throws Exception {
        // Only http and https URLs pass; anything else fails at once without any attempt.
        if (!URLUtil.isNetworkUrl(strPath)) {
            throw new IllegalArgumentException("下载地址无效: " + strPath);
        }

        File downloadDir = getApkDownloadDir();
        File myTempFile = new File(downloadDir, Constants.install_name);
        File parent = myTempFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The old package is removed first so a failed download never leaves a previous file to be
        // installed.
        if (myTempFile.exists() && !myTempFile.delete()) {
            Log.w(TAG, "删除旧安装包失败: " + myTempFile.getAbsolutePath());
        }

        String currentPath = strPath;
        Exception lastError = null;
        for(int attempt = 1; attempt <= DOWNLOAD_TOTAL_ATTEMPTS; attempt++) {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            // The size is asked for again with a HEAD request on every attempt, so an attempt on a
            // rewritten path gets the size of that path; -1 means unknown.
            long totalBytes = fetchRemoteFileSize(currentPath);
            byte[] buf = new byte[8 * 1024];
            long downloadedBytes = 0;

            try {
                // A partial file from a failed attempt is deleted before retrying, though the
                // stream below opens the file for overwrite anyway.
                if (attempt > 1) {
                    // 重试前清理上次残留的半包
                    if (myTempFile.exists()) {
                        myTempFile.delete();
                    }
                }

                Log.i(TAG, "UPDATE_DOWNLOAD_START: attempt=" + attempt + "/" + DOWNLOAD_TOTAL_ATTEMPTS + ", url=" + currentPath);
                URL url = new URL(currentPath);
                conn = (HttpURLConnection) url.openConnection();
                // Connect wait 25 s, and a read may stall up to 180 s before the attempt fails
                // with a timeout.
                conn.setConnectTimeout(25000);
                conn.setReadTimeout(180000);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "close");
                // Asks for an unencoded body so the byte count written to disk can be compared
                // with Content-Length.
                conn.setRequestProperty("Accept-Encoding", "identity");

                int code = conn.getResponseCode();
                // On the first attempt against the fallback host a non-200 status rewrites the
                // path: the full fallback base is replaced by API_BASE_URL and a bare fallback
                // host and port by Constants.server_host. Since currentPath lives outside the
                // loop, later attempts use the primary host; in any other case the status ends the
                // attempt.
                if (code != 200) {
                    if (currentPath != null && currentPath.contains("update-host.example") && attempt == 1) {
                        currentPath = currentPath.replace("https://www.update-host.example:9000", API_BASE_URL);
                        currentPath = currentPath.replace("www.update-host.example:9000", Constants.server_host);
                        Log.w(TAG, "下载被拦截(HTTP " + code + ")，切换到备用IP: " + currentPath);
                        showStatusFor5s("下载域名异常，已切换备用地址(HTTP " + code + ")");
                    } else {
                        throw new RuntimeException("下载响应异常，HTTP状态码: " + code);
                    }
                }

                // A text or HTML content type on the first attempt against the fallback host means
                // a page came back instead of the package; the path is rewritten as above.
                String contentType = conn.getContentType();
                if (contentType != null) {
                    String ct = contentType.toLowerCase(Locale.ROOT);
                    if ((ct.contains("text/html") || ct.contains("text/plain")) && currentPath != null && currentPath.contains("update-host.example") && attempt == 1) {
                        currentPath = currentPath.replace("https://www.update-host.example:9000", API_BASE_URL);
                        currentPath = currentPath.replace("www.update-host.example:9000", Constants.server_host);
                        Log.w(TAG, "下载返回非APK内容类型(" + ct + ")，切换到备用IP: " + currentPath);
                        showStatusFor5s("下载域名异常，已切换备用地址");
                        // This body is a page, not the package: fetch again from the new address
                        continue;
                    }
                }

                // Content-Length is the fallback size source when HEAD gave nothing; if both are
                // missing the size stays unknown and the bar stays at 0.
                if (totalBytes <= 0) {
                    long contentLength = conn.getContentLengthLong();
                    if (contentLength > 0) {
                        totalBytes = contentLength;
                    }
                }

                is = conn.getInputStream();
                if (is == null) {
                    throw new RuntimeException("下载流为空");
                }
                fos = new FileOutputStream(myTempFile, false);
                int numread;
                // Each chunk of up to 8 KB posts a progress update, so a large file posts many
                // small UI tasks.
                while ((numread = is.read(buf)) > 0) {
                    fos.write(buf, 0, numread);
                    downloadedBytes += numread;
                    updateDirectDownloadProgress(downloadedBytes, totalBytes);
                }
                fos.flush();

                // With a known size, a short or long file fails this attempt and is retried; with
                // an unknown size any length is accepted.
                if (totalBytes > 0 && myTempFile.length() != totalBytes) {
                    throw new RuntimeException("文件大小不匹配: " + myTempFile.length() + "/" + totalBytes);
                }

                Log.i(TAG, "UPDATE_DOWNLOAD_SUCCESS: size=" + myTempFile.length() + ", file=" + myTempFile.getAbsolutePath());
                // Installing touches dialogs and startActivity, so it is posted to the main
                // thread; return then ends the retry loop.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        openFile(myTempFile);
                    }
                });
                return;
            } catch (Exception ex) {
                // Only the last failure is kept and rethrown after the loop; earlier ones survive
                // only in the log.
                lastError = ex;
                Log.e(TAG, "UPDATE_DOWNLOAD_ATTEMPT_FAIL: attempt=" + attempt + ", err=" + ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
                // Linear backoff: after attempt 1 it waits 1200 ms, after attempt 2 it waits 2400
                // ms, and after the final attempt it goes straight on to rethrow.
                if (attempt < DOWNLOAD_TOTAL_ATTEMPTS) {
                    try {
                        Thread.sleep(1200L * attempt);
                    } catch (InterruptedException ignored) {
                    }
                }
            } finally {
                // Runs on success, failure and continue alike, so each attempt releases its file,
                // stream and connection before the next one.
                if (fos != null) {
                    try { fos.close(); } catch (Exception ignore) {}
                }
                if (is != null) {
                    try { is.close(); } catch (Exception ignore) {}
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        if (lastError != null) {
            throw lastError;
        }
        // Reached only when every attempt ended by continue, since a thrown attempt would have set
        // lastError.
        throw new RuntimeException("下载失败：未知错误");
    }

    /**
     * Issues a HEAD request and returns its Content-Length for a 2xx answer with a positive
     * length; every other outcome, exceptions included, returns -1, so it never throws despite its
     * signature.
     */
    private long fetchRemoteFileSize(String strPath) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(strPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Connection", "close");
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                long len = conn.getContentLengthLong();
                if (len > 0) {
                    return len;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "HEAD获取文件大小失败: " + ex.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        Log.w(TAG, "获取文件大小失败，按未知大小下载");
        return -1;
    }

    /**
     * Called from the download thread; the posted task reads pBar on the main thread and skips
     * silently if the dialog is gone or not showing.
     */
    private void updateDirectDownloadProgress(final long downloadedBytes, final long totalBytes) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (pBar == null || !pBar.isShowing()) {
                    return;
                }
                int progress = 0;
                if (totalBytes > 0) {
                    // Percent of bytes, computed in long before the cast: 5242880 of 20971520
                    // bytes gives 25.
                    progress = (int) (downloadedBytes * 100 / totalBytes);
                }
                pBar.setProgress(progress);
                pBar.setMessage("直连下载中\n已下载 " + formatBytes(downloadedBytes) + " / " + (totalBytes > 0 ? formatBytes(totalBytes) : "未知大小"));
            }
        });
    }

    /**
     * Prefers the app-specific external downloads folder, which needs no storage permission, and
     * falls back to internal storage if it is unavailable or the call throws.
     */
    private File getApkDownloadDir() {
        try {
            File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) return dir;
        } catch (Exception ignored) {
        }
        return mContext.getFilesDir();
    }

    /**
     * Callable from any thread: logging and the file append run on the caller's thread, while
     * closing the bar and showing status are posted to the main thread.
     */
    private void showDownloadError(final String message) {
        Log.e(TAG, "UPDATE_DOWNLOAD_ERROR: " + message);
        Log.e(TAG, "UPDATE_ERROR_DETAIL: pkg=" + mContext.getPackageName() + ", thread=" + Thread.currentThread().getName() + ", downURL=" + downURL + ", currentFilePath=" + currentFilePath);
        appendUpdateErrorLog(message);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pBar != null && pBar.isShowing()) {
                        pBar.cancel();
                    }
                } catch (Exception ignored) {
                }
                // Only the first line reaches the user, so "下载失败\nIOException: ..." shows as
                // "下载失败" while the file log keeps the full text.
                String firstLine = message;
                if (firstLine != null && firstLine.contains("\n")) {
                    firstLine = firstLine.substring(0, firstLine.indexOf("\n"));
                }
                showStatusFor5s(firstLine);
            }
        });
    }

    /**
     * Appends one timestamped line to update_error.log next to the downloaded package and returns
     * the log's path, or a fixed marker text if writing failed.
     */
    private String appendUpdateErrorLog(String message) {
        try {
            File dir = getApkDownloadDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File logFile = new File(dir, "update_error.log");
            FileWriter writer = new FileWriter(logFile, true);
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                writer.write(time + " UPDATE_DOWNLOAD_ERROR: " + message + "\n");
            } finally {
                writer.close();
            }
            return logFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "写入错误日志失败: " + e.getMessage(), e);
            return "写入失败";
        }
    }

    /**
     * Runs at once when already on the main thread, so progress and installer steps keep their
     * order there, and otherwise posts to the main looper.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private void delFile(String strFileName) {
        File myFile = new File(strFileName);
        if (myFile.exists()) {
            myFile.delete();
        }
    }

    /**
     * Reached on the main thread after a successful download; each check below ends by showing a
     * message and returning, and only a file that passes all of them reaches the installer.
     */
    private void openFile(File f) {
        // pBar is always set here, because a download only starts from the update dialog that
        // creates it.
        pBar.cancel();
        if (f == null || !f.exists() || f.length() <= 0) {
            showDownloadError("安装失败：安装包不存在或大小为0");
            return;
        }

        Log.i(TAG, "准备安装APK: " + f.getAbsolutePath() + ", size=" + f.length());

        // A mismatch is refused before the installer opens, since the installer would reject the
        // update anyway; any doubt in the check lets the install proceed.
        if (isUpdateSignatureIncompatible(f)) {
            new AlertDialog.Builder(mContext)
                    .setTitle("安装失败")
                    .setMessage("签名不一致，无法覆盖安装。\n请先卸载旧版，再安装新包。")
                    .setPositiveButton("确定", null)
                    .show();
            return;
        }

        // 检查安装未知来源应用的权限
        if (!mContext.getPackageManager().canRequestPackageInstalls()) {
            // When the app may not install packages, the user is sent to the per-app unknown
            // sources screen and the install is not retried automatically; the user must start the
            // update again.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("需要安装权限");
            builder.setMessage("应用需要安装权限才能更新，请在设置中允许安装未知来源的应用。");
            builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        // An Activity context gets request code 10086, which
                        // handleInstallActivityResult does not claim; other contexts need
                        // FLAG_ACTIVITY_NEW_TASK to start an activity.
                        if (mContext instanceof Activity) {
                            ((Activity) mContext).startActivityForResult(intent, 10086);
                        } else {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "打开设置失败: " + e.getMessage(), e);
                        showStatusFor5s("请在设置中允许安装未知来源应用");
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
            return;
        }

        // 创建安装意图
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        // NEW_TASK is set on the install intent even when it is started for a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Derived from the file extension, so the fixed package file name must end in ".apk" to
        // get the package archive type.
        String type = getMIMEType(f);
        Uri apkUri;

        // 通过 FileProvider 生成安装包URI
        try {
            // A file URI cannot be shared with another app, so a content URI from FileProvider is
            // used instead; failure ends the install with an error message.
            apkUri = createFileProviderUri(f);
        } catch (Exception e) {
            Log.e(TAG, "创建FileProvider URI失败: " + e.getMessage(), e);
            showDownloadError("无法打开安装程序: FileProvider异常: " + e.getMessage());
            return;
        }

        intent.setDataAndType(apkUri, type);
        // EXTRA_RETURN_RESULT makes the installer report an outcome back to startActivityForResult
        // instead of just finishing.
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

        // Read access is granted three ways, through the flag, through ClipData and through
        // explicit grants below, to give the installer more than one route to read the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("", apkUri));

        // 授予安装器URI读取权限
        try {
            // Each activity that can handle the install intent gets read permission; a failure
            // here is only logged and the installer is still started.
            List<ResolveInfo> resolveInfos = mContext.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfos) {
                String packageName = resolveInfo.activityInfo.packageName;
                mContext.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception e) {
            Log.w(TAG, "授予安装器URI权限失败: " + e.getMessage());
        }

        // Activity 中通过 startActivityForResult 获取安装结果
        try {
            // Only an Activity context can receive the result; with any other context the outcome
            // is never reported and only a status line is shown.
            if (mContext instanceof Activity) {
                ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_INSTALL_RESULT);
            } else {
                mContext.startActivity(intent);
                showStatusFor5s("已打开安装界面");
            }
        } catch (Exception e) {
            Log.e(TAG, "打开安装程序失败: " + e.getMessage(), e);
            showDownloadError("无法打开安装程序: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Matched by handleInstallActivityResult; distinct from 10086 used for the permission settings
     * screen.
     */
    public static final int REQUEST_CODE_INSTALL_RESULT = 10087;

    /**
     * The host activity calls this from its activity-result handling; false means the request code
     * belongs to someone else and nothing was done.
     */
    public boolean handleInstallActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_INSTALL_RESULT) {
            return false;
        }

        final String title;
        final String message;
        int installStatus = Integer.MIN_VALUE;
        String installMsg = null;
        if (resultCode == Activity.RESULT_OK) {
            title = "安装成功";
            message = "新版本安装成功。";
            Log.i(TAG, "INSTALL_RESULT: success");
        } else {
            if (data != null) {
                installStatus = data.getIntExtra(Intent.EXTRA_INSTALL_RESULT, Integer.MIN_VALUE);
                installMsg = data.getStringExtra("android.intent.extra.INSTALL_RESULT_MESSAGE");
            }
            // A cancel that carries no install status is shown as a hint rather than a failure,
            // since the installer may return before its own screen has finished.
            if (resultCode == Activity.RESULT_CANCELED && installStatus == Integer.MIN_VALUE) {
                title = "安装提示";
                message = "系统安装界面已打开，请以系统安装器页面的最终结果为准。";
                Log.i(TAG, "INSTALL_RESULT: canceled early, treat as installer handoff");
            } else {
                title = "安装失败";
                message = buildInstallFailMessage(resultCode, installStatus, installMsg);
            }
            Log.e(TAG, "INSTALL_RESULT: failed, resultCode=" + resultCode + ", installStatus=" + installStatus + ", msg=" + installMsg);
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
        return true;
    }

    /**
     * Known install status codes take priority over the result code; otherwise a plain cancel gets
     * its own text, and the rest get the installer's message, the numeric code, or a bare failure
     * text in that order.
     */
    private String buildInstallFailMessage(int resultCode, int installStatus, String installMsg) {
        // INSTALL_FAILED_UPDATE_INCOMPATIBLE
        if (installStatus == -7) {
            return "签名不一致，无法覆盖安装。\n请先卸载旧版，再安装新包。";
        }
        // INSTALL_FAILED_VERSION_DOWNGRADE
        if (installStatus == -25) {
            return "安装包版本低于当前已安装版本，系统拒绝降级安装。";
        }
        // INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES
        if (installStatus == -104) {
            return "安装包签名校验失败。";
        }
        // INSTALL_FAILED_INVALID_APK
        if (installStatus == -2) {
            return "安装包无效，请重新下载。";
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            return "已取消安装。";
        }
        // Worked cases: a message "X" gives "安装失败：X"; no message with status -3 gives "安装失败（错误码:
        // -3）"; neither gives "安装失败。".
        StringBuilder sb = new StringBuilder("安装失败");
        if (installMsg != null && !installMsg.isEmpty()) {
            sb.append("：").append(installMsg);
        } else if (installStatus != Integer.MIN_VALUE) {
            sb.append("（错误码: ").append(installStatus).append("）");
        } else {
            sb.append("。");
        }
        return sb.toString();
    }

    /**
     * Returns true only when both sets of signatures could be read and differ; missing package
     * info, missing signatures or any exception give false.
     */
    private boolean isUpdateSignatureIncompatible(File apkFile) {
        try {
            PackageManager pm = mContext.getPackageManager();

            // 比较已安装应用与安装包的签名
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (installed == null || archive == null) return false;
            if (installed.signatures == null || archive.signatures == null) return false;

            // Signatures are compared as sets of their character strings, so order and duplicate
            // entries do not matter.
            HashSet<String> installedSet = new HashSet<String>();
            for (Signature s : installed.signatures) {
                if (s != null) installedSet.add(s.toCharsString());
            }
            HashSet<String> archiveSet = new HashSet<String>();
            for (Signature s : archive.signatures) {
                if (s != null) archiveSet.add(s.toCharsString());
            }
            boolean mismatch = !installedSet.equals(archiveSet);
            if (mismatch) {
                Log.e(TAG, "INSTALL_PRECHECK_FAIL: signature mismatch, installed=" + installedSet.size() + ", archive=" + archiveSet.size());
            }
            return mismatch;
        } catch (Exception e) {
            Log.w(TAG, "INSTALL_PRECHECK_WARN: signature check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match a provider declared
     * for this app; FileProvider throws if the file lies outside that provider's configured paths.
     */
    private Uri createFileProviderUri(File file) throws Exception {
        String authority = mContext.getPackageName() + ".fileprovider";
        return FileProvider.getUriForFile(mContext, authority, file);
    }
    private String    getMIMEType(File    f    )    {
        String    type = "*";
        String    fName =    f.getName();
        String    end=fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();
        if(end.equals("m4a")||end.equals("mp3")||end.equals("mid")||end.equals("xmf")||end.equals("ogg")||end.equals("wav"))    {
            type = "audio";
        }else if(end.equals("3gp")||end.equals("mp4"))    {
            type = "video";
        }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")||end.equals("jpeg")||end.equals("bmp"))    {
            type = "image";
        }    else  if(end.equals("apk"))    {
            type = "application/vnd.android.package-archive";
        }
        if(end.equals("apk")==false){
            type +="/*";
        }
        return    type;
    }

    /**
     * The same URL test as in check decides the response format: JSON for the new API, XML
     * otherwise.
     */
    private void GetVerFromServer(String resourceUrl) {
        // 新接口返回JSON，旧接口返回XML
        if (resourceUrl != null && (resourceUrl.contains("/api/version") || resourceUrl.contains(API_BASE_URL))) {
            GetNewVerJson gv = new GetNewVerJson();
            gv.execute(new String[]{resourceUrl});
        } else {
            GetNewVer gv = new GetNewVer();
            gv.execute(new String[]{resourceUrl});
        }
    }

    /**
     * Fetches the JSON version document in the background, trying each base at most once per
     * switch, and turns it into version fields and a download URL on the main thread.
     */
    class GetNewVerJson extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... urlVer) {
            JSONObject jsonResponse = null;
            Exception lastError = null;
            String urlString = urlVer[0];

            // Three attempts in all; a switch to the fallback base is made at most once, because
            // the check skips URLs that already contain the fallback.
            for (int attempt = 1; attempt <= 3; attempt++) {
                HttpURLConnection conn = null;
                InputStream in = null;
                BufferedReader reader = null;
                try {
                    Log.d(TAG, "正在检查版本更新，URL: " + urlString + ", attempt=" + attempt + "/3");
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Connection", "close");
                    conn.setRequestProperty("Accept", "application/json,text/plain,*/*");
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    // The local version code goes into the User-Agent so the server can tell which
                    // build is asking.
                    conn.setRequestProperty("User-Agent", "stock-alarm/" + version_inner_local + " (Android)");

                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    // A non-200 from the primary base switches to the fallback and retries at once
                    // via continue, skipping the wait at the loop's end; from the fallback it
                    // fails this attempt.
                    if (responseCode != 200) {
                        if (urlString != null && urlString.contains(API_BASE_URL) && !urlString.contains(API_BASE_URL_FALLBACK)) {
                            urlString = urlString.replace(API_BASE_URL, API_BASE_URL_FALLBACK);
                            apiBaseUrlUsed = API_BASE_URL_FALLBACK;
                            showStatusFor5s("更新域名访问异常(HTTP " + responseCode + ")，已切换备用地址");
                            continue;
                        }
                        throw new IOException("HTTP " + responseCode);
                    }
                    in = conn.getInputStream();
                    // readLine drops line breaks between lines, which does not matter for JSON
                    // text.
                    reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    String responseStr = response.toString();
                    Log.d(TAG, "服务器响应: " + responseStr);

                    String respLower = responseStr == null ? "" : responseStr.toLowerCase(Locale.ROOT);
                    // A body that looks like a web page or a block notice is not JSON; the
                    // keywords are matched on the lowercased body.
                    boolean looksLikeHtml = respLower.contains("<html") || respLower.contains("<!doctype html");
                    boolean looksLikeIcpBlock = respLower.contains("non-compliance icp filing")
                            || respLower.contains("beian-block")
                            || respLower.contains("aliyun.com/beian")
                            || respLower.contains("beian.miit.gov.cn")
                            || respLower.contains("关于域名备案")
                            || respLower.contains("未备案")
                            || respLower.contains("备案信息")
                            || respLower.contains("网站暂时无法访问")
                            || respLower.contains("该站点未备案")
                            || respLower.contains("没有找到站点")
                            || respLower.contains("页面不存在")
                            || respLower.contains("404 not found")
                            || respLower.contains("403 forbidden");

                    if (looksLikeHtml || looksLikeIcpBlock) {
                        if (urlString != null && urlString.contains(API_BASE_URL) && !urlString.contains(API_BASE_URL_FALLBACK)) {
                            urlString = urlString.replace(API_BASE_URL, API_BASE_URL_FALLBACK);
                            apiBaseUrlUsed = API_BASE_URL_FALLBACK;
                            showStatusFor5s("更新域名访问异常，已切换备用地址");
                            continue;
                        }
                        // Thrown only when already on the fallback, and caught by the
                        // JSONException handler below, so no further switch happens.
                        throw new JSONException("Response is not JSON (HTML/ICP block)");
                    }
                    if (responseStr == null || responseStr.trim().isEmpty()) {
                        throw new RuntimeException("服务器返回空响应");
                    }

                    jsonResponse = new JSONObject(responseStr);
                    // Records which base answered, for onPostExecute to build a relative download
                    // URL from.
                    if (urlString != null && urlString.contains(API_BASE_URL_FALLBACK)) {
                        apiBaseUrlUsed = API_BASE_URL_FALLBACK;
                    } else {
                        apiBaseUrlUsed = API_BASE_URL;
                    }
                    return jsonResponse;
                } catch (UnknownHostException e) {
                    // These three are caught before the general socket and IO handlers, so unknown
                    // hosts, timeouts and refused connections retry the same URL; only the later
                    // handlers switch to the fallback.
                    lastError = e;
                    Log.e(TAG, "无法解析服务器地址, attempt=" + attempt + ": " + e.getMessage(), e);
                } catch (SocketTimeoutException e) {
                    lastError = e;
                    Log.e(TAG, "检查更新超时, attempt=" + attempt + ": " + e.getMessage(), e);
                } catch (ConnectException e) {
                    lastError = e;
                    Log.e(TAG, "无法连接到服务器, attempt=" + attempt + ": " + e.getMessage(), e);
                } catch (SocketException e) {
                    lastError = e;
                    Log.e(TAG, "网络连接被重置, attempt=" + attempt + ": " + e.getMessage(), e);
                    // Unlike the HTTP status case, this switch falls through to the normal wait
                    // before the next attempt.
                    if (urlString != null && urlString.contains(API_BASE_URL) && !urlString.contains(API_BASE_URL_FALLBACK)) {
                        urlString = urlString.replace(API_BASE_URL, API_BASE_URL_FALLBACK);
                        apiBaseUrlUsed = API_BASE_URL_FALLBACK;
                        showStatusFor5s("更新域名连接异常，已切换备用地址");
                    }
                } catch (IOException e) {
                    lastError = e;
                    Log.e(TAG, "网络连接错误, attempt=" + attempt + ": " + e.getMessage(), e);
                    if (urlString != null && urlString.contains(API_BASE_URL) && !urlString.contains(API_BASE_URL_FALLBACK)) {
                        urlString = urlString.replace(API_BASE_URL, API_BASE_URL_FALLBACK);
                        apiBaseUrlUsed = API_BASE_URL_FALLBACK;
                        showStatusFor5s("更新域名网络异常，已切换备用地址");
                    }
                } catch (JSONException e) {
                    lastError = e;
                    Log.e(TAG, "JSON解析错误, attempt=" + attempt + ": " + e.getMessage(), e);
                } catch (Exception e) {
                    lastError = e;
                    Log.e(TAG, "获取版本信息失败, attempt=" + attempt + ": " + e.getMessage(), e);
                } finally {
                    if (reader != null) {
                        try { reader.close(); } catch (Exception ignore) {}
                    }
                    if (in != null) {
                        try { in.close(); } catch (Exception ignore) {}
                    }
                    if (conn != null) {
                        try { conn.disconnect(); } catch (Exception ignore) {}
                    }
                }

                // Waits 1200 ms after the first attempt and 2400 ms after the second; attempts
                // ended by continue skip this wait.
                if (attempt < 3) {
                    try {
                        Thread.sleep(attempt * 1200L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            if (lastError != null) {
                Log.e(TAG, "检查更新最终失败: " + lastError.getClass().getSimpleName() + ": " + lastError.getMessage(), lastError);
            }
            // Still null when every attempt failed, which onPostExecute reports as a connection
            // failure.
            return jsonResponse;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * Runs on the main thread, so compareVer may show its dialog directly from here.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            boolean show_message = true;
            String time = StockTime.GetTime();
            // When the current time text contains the auto-update time, status messages are
            // suppressed, so scheduled checks stay silent unless an update dialog is needed.
            if (time.indexOf(Constants.time_of_auto_update) != -1) {
                show_message = false;
            }

            if (result != null) {
                try {
                    version_ext_new = result.optString("version", "1.0.0");
                    version_inner_new = result.optInt("versionCode", 0);
                    updateLog = result.optString("updateLog", "");
                    updateTime = result.optString("updateTime", "");

                    // A missing downloadUrl defaults to "/download/app.apk"; a path starting with
                    // "/" is joined to the base that answered, so a check answered by the fallback
                    // downloads from the fallback.
                    String downloadUrlPath = result.optString("downloadUrl", "/download/app.apk");

                    if (downloadUrlPath.startsWith("/")) {
                        String base = (apiBaseUrlUsed != null && apiBaseUrlUsed.length() > 0)
                                ? apiBaseUrlUsed
                                : API_BASE_URL;
                        downURL = base + downloadUrlPath;
                    } else if (downloadUrlPath.startsWith("http://") || downloadUrlPath.startsWith("https://")) {
                        downURL = downloadUrlPath;
                    } else {
                        // Any other value, such as a bare file name, is ignored and the default
                        // download URL for the base in use is taken.
                        downURL = API_BASE_URL_FALLBACK.equals(apiBaseUrlUsed) ? API_DOWNLOAD_URL_FALLBACK : API_DOWNLOAD_URL;
                    }

                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    String timeQuery = "?time=" + df.format(new Date());
                    // A timestamp is added to the download URL on each check, as "&t=" when a
                    // query already exists and as "?time=" otherwise.
                    if (downURL.contains("?")) {
                        downURL = downURL + "&t=" + df.format(new Date());
                    } else {
                        downURL = downURL + timeQuery;
                    }

                    Log.d(TAG, "版本信息: version=" + version_ext_new + ", versionCode=" + version_inner_new);
                    Log.d(TAG, "下载地址: " + downURL);

                    // A missing or non-positive versionCode stops here before compareVer, so no
                    // dialog is shown.
                    if (version_inner_new <= 0) {
                        if (show_message) {
                            showStatusFor5s("服务器返回的版本号无效");
                        }
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "解析版本信息失败: " + e.getMessage(), e);
                    // Resetting to 0 keeps a partly parsed response from being treated as a valid
                    // newer version later.
                    version_inner_new = 0;
                    if (show_message) {
                        showStatusFor5s("解析版本信息失败");
                    }
                    return;
                }

                compareVer(show_message);
            } else {
                // A failed fetch also clears any version from an earlier check.
                version_inner_new = 0;
                if (show_message) {
                    showStatusFor5s("检查更新失败，无法连接服务器");
                }
            }
        }
    }

    /**
     * Legacy check: parses an XML document for ver_inner and ver_ext and returns the inner version
     * as text, or "0" when fetching or parsing throws.
     */
    class GetNewVer extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... urlVer) {
            URL url=null;
            try {
                url = new URL(urlVer[0]);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            String ver_inner = "";
            try{
                InputSource inStream = new InputSource(url.openStream());
                inStream.setEncoding("UTF-8");
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser saxParser = spf.newSAXParser();

                VesionXMLContent handler = new VesionXMLContent();
                saxParser.parse(inStream, handler);
                ver_inner = handler.getVersionInner();
                version_ext_new = handler.getVersionExt();
	        	} catch (Exception e) {
	        		e.printStackTrace();
                // "0" makes onPostExecute set version_inner_new to 0, so compareVer reports a
                // failed check.
                ver_inner = "0";
                }
            return ver_inner;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // Unlike the JSON task, the auto-update time chooses silent or verbose mode by calling
            // compareVer with false or true.
            version_inner_new = Integer.parseInt(result);
            String time = StockTime.GetTime();
            if(time.indexOf(Constants.time_of_auto_update) != -1) {
                compareVer(false);
            }else {
                compareVer(true);
            }
        }
    }

    /**
     * Keeps the text of ver_inner and ver_ext by remembering the element just opened;
     * startDocument resets both to empty strings.
     */
    class VesionXMLContent extends DefaultHandler {
        /* 存放标签名 */
        private String preTag;
        private String version_inner;
        private String version_ext;

        public String getVersionInner(){
            return version_inner;
        }

        public String getVersionExt(){
            return version_ext;
        }

        @Override
        public void startDocument() throws SAXException {
            version_inner = new String();
            version_ext = new String();
        }
        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {

            String data = new String(ch, start, length);
            // Text is kept only while inside one of the two elements; clearing preTag in
            // endElement stops whitespace between elements from overwriting a value.
            if ("ver_inner".equals(preTag)) {
                version_inner = data;
            }
            if ("ver_ext".equals(preTag)) {
                version_ext = data;
            }

        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {

            preTag = localName;

        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            preTag = null;

        }
    }
    /**
     * Deletes only the files found by getFiles, leaving folders in place; the result reflects only
     * the last file tried, and is false when there were no files or an exception occurred.
     */
    private boolean DeleteFolder(String    pathname    )    {
        boolean    delete_ok    =    false;
        try{
            ArrayList<File> files    =    new    ArrayList<File>();
            getFiles(files, pathname);
            for    (int    i=0;    i<files.size();    i++)    {
                File    file    =    files.get(i);
                if    (file.exists()    ==    true)    {
                    delete_ok   =    file.delete();
                }
            }
        }    catch    (Exception    e)    {
            e.printStackTrace();
            showStatusFor5s("删除临时文件失败");
        }
        return delete_ok;
    }

    /**
     * Recursively adds every file under filePath to fileList; a missing or unreadable folder lists
     * as null and adds nothing, and folders whose path contains ".thumnail" are not entered.
     */
    private void getFiles(ArrayList<File> fileList, String filePath) {
        File[] allFiles = new File(filePath).listFiles();//存放着文件和文件夹的数组
        int i;
        if(null==allFiles) return;
        for (i = 0; i < allFiles.length; i++) {
            File file = allFiles[i];
            if (file.isFile()) {
                fileList.add(file);
            }else{
                if(file.getAbsolutePath().contains(".thumnail")==false)
                    getFiles(fileList, file.getAbsolutePath());
            }
        }
    }
    
    /**
     * Looks for a home-screen favorite titled with the app name in two launcher settings
     * providers; a match in either one gives true.
     */
    public boolean IfaddShortCut() {  
        boolean isInstallShortcut = false;  
        final ContentResolver cr = mContext.getContentResolver();  
        final String AUTHORITY = "com.android.launcher.settings";  
        final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");  

        final Uri CONTENT_URI2 = Uri.parse("content://com.android.launcher2" + ".settings/favorites?notify=true");  

        Cursor c = cr.query(CONTENT_URI, new String[] { "title", "iconResource" }, "title=?", new String[] { mContext.getResources().getString(R.string.app_name) },  
                null);  //在主页寻找快捷方式 

        if (c != null && c.getCount() > 0) {  
            isInstallShortcut = true;  
        }  
        // Each cursor is closed before the next query reuses the variable.
        if (c != null) c.close();

        c = cr.query(CONTENT_URI2, new String[] { "title", "iconResource" }, "title=?", new String[] {  
                mContext.getResources().getString(R.string.app_name) }, null);  

        if (c != null && c.getCount() > 0) {  
            isInstallShortcut = true;  
        }  
        if (c != null) c.close();

        return isInstallShortcut;
    }

    /**
     * Asks the launcher by broadcast to add a home-screen shortcut that reopens the class of
     * mContext, named and iconed with the app's launcher resources.
     */
    public void createSystemSwitcherShortCut() {
        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Parcelable icon = Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher); // 获取快捷键的图标
        addIntent.putExtra("duplicate", false); // 向系统标识，重复创建快捷方式，false表示不重复，默认为true

        // The shortcut opens the class of the context passed to the constructor, so it points at
        // whichever activity created this instance.
        Intent myIntent = new Intent(mContext, mContext.getClass());
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); // 在新任务中启动，必要时重置任务栈
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(R.string.app_name)); // 快捷方式的标题
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon); // 快捷方式的图标
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent); // 快捷方式的动作
        mContext.sendBroadcast(addIntent);
    }
}
