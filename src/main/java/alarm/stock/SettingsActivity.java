/*
 * Runs a settings screen that loads stored preferences into its widgets in onCreate, writes each
 * user change straight back to the default SharedPreferences, and offers static getters so other
 * code can read the same keys without the screen. The moving-average alarm toggle also stores a
 * change timestamp and uploads the flag and timestamp through SyncClient on a background thread.
 * Feedback text is posted as JSON with up to three attempts, moving from the primary URL to the
 * fallback URL on certain failures. A returned id starts a Timer that polls the fallback URL and
 * redraws the progress text until the status is done or rejected, and network results reach
 * widgets through runOnUiThread.
 */
package alarm.stock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings screen.
 */
public class SettingsActivity extends Activity {
    
    /**
     * Default shared preferences, assigned in onCreate; this is the same store the static getters
     * read, so whatever is written here is what they return.
     */
    private SharedPreferences prefs;
    private CheckBox checkVibrate;
    private CheckBox checkMaAlarm;
    private TextView textRingtone;
    private Button btnSelectRingtone;
    private Button btnSubmitFeedback;
    private EditText editFeedback;
    private TextView textSubmitStatus;
    /**
     * Timer for the feedback currently being tracked. Each successful submit that returns an id
     * replaces it. It is cancelled when polling reaches a final status or in onDestroy, and is
     * null when nothing is polling.
     */
    private Timer pollingTimer;
    private RadioGroup groupColorMode;
    private RadioButton radioColorful;
    private RadioButton radioBw;
    
    /**
     * Preference keys shared by the instance methods and the static accessors; renaming one leaves
     * values already stored under the old key unread.
     */
    private static final String PREF_VIBRATE = "pref_vibrate";
    private static final String PREF_RINGTONE_URI = "pref_ringtone_uri";
    private static final String PREF_COLORFUL_LIST = "pref_colorful_list";
    private static final String PREF_MA_ALARM_ENABLED = "pref_ma_alarm_enabled";
    private static final String PREF_MA_ALARM_ENABLED_TS = "pref_ma_alarm_enabled_ts"; // last change time (ms)
    /**
     * onActivityResult checks for this code together with RESULT_OK, so results for any other
     * request are ignored there.
     */
    private static final int REQUEST_CODE_RINGTONE = 1001;
    
    // Feedback server: the host name first, the IP address as a fallback.
    // A 403 mentioning ICP from the host name switches to the IP address.
    private static final String FEEDBACK_URL_PRIMARY = "https://feedback.example:9000/stock_alarm/soft_dev";
    /**
     * checkFeedbackStatus always polls this URL with the feedback id appended, whichever URL
     * accepted the submit.
     */
    private static final String FEEDBACK_URL_FALLBACK = "https://" + Constants.server_host + "/stock_alarm/soft_dev";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        checkVibrate = (CheckBox) findViewById(R.id.check_vibrate);
        textRingtone = (TextView) findViewById(R.id.text_ringtone);
        btnSelectRingtone = (Button) findViewById(R.id.btn_select_ringtone);
        groupColorMode = (RadioGroup) findViewById(R.id.group_color_mode);
        radioColorful = (RadioButton) findViewById(R.id.radio_colorful);
        radioBw = (RadioButton) findViewById(R.id.radio_bw);
        editFeedback = (EditText) findViewById(R.id.edit_feedback);
        btnSubmitFeedback = (Button) findViewById(R.id.btn_submit_feedback);
        textSubmitStatus = (TextView) findViewById(R.id.text_submit_status);
        // Make the status text scrollable
        textSubmitStatus.setMovementMethod(new ScrollingMovementMethod());
        Button btnBack = (Button) findViewById(R.id.btn_back);
        Button btnSyncAccount = (Button) findViewById(R.id.btn_sync_account);
        
        // The sync button may be missing from the layout, and then it simply gets no handler. The
        // vibrate, ringtone and back buttons get no such check, so the layout must provide them.
        if (btnSyncAccount != null) {
            btnSyncAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, SyncLoginActivity.class);
                    startActivity(intent);
                }
            });
        }
        
        // Load settings
        loadSettings();
        
        // Moving-average alarm setting
        setupMaPriceSettings();
        
        // Vibrate toggle
        checkVibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click listener fires only on user taps and not on setChecked, so restoring the
                // value in loadSettings neither saves it nor shows a toast.
                saveVibrateSetting(checkVibrate.isChecked());
            }
        });
        
        // Ringtone picker button
        btnSelectRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectRingtone();
            }
        });
        
        // Back button
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Colorful / black-and-white list mode
        if (groupColorMode != null) {
            // The listener is attached only after loadSettings has checked the stored radio
            // button. Restoring the saved mode when the screen opens therefore neither rewrites
            // the preference nor shows a toast.
            groupColorMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any other id, such as the -1 that RadioGroup reports when the check is
                    // cleared, saves nothing.
                    if (checkedId == R.id.radio_colorful) {
                        // Colorful
                        saveColorfulListSetting(true);
                    } else if (checkedId == R.id.radio_bw) {
                        // Black and white
                        saveColorfulListSetting(false);
                    }
                }
            });
        }
        
        // Submit feedback
        if (btnSubmitFeedback != null) {
            btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitFeedback();
                }
            });
        }
    }

    /**
     * Wires up the moving-average alarm checkbox when the layout has one. It shows the stored
     * value, which defaults to on, and saves each user click. If the view is missing the field
     * stays null, and no other method reads it.
     */
    private void setupMaPriceSettings() {
        checkMaAlarm = (CheckBox) findViewById(R.id.check_ma_alarm);
        if (checkMaAlarm == null) return;

        checkMaAlarm.setChecked(getMaAlarmEnabled(this));
        checkMaAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMaAlarmSetting(checkMaAlarm.isChecked());
            }
        });
    }

    /**
     * Writes the flag and the current wall-clock time together in one apply, so the pair always
     * changes together. It then shows a short toast and starts the upload with the same ts, which
     * keeps the uploaded timestamp identical to the stored one.
     */
    private void saveMaAlarmSetting(boolean enabled) {
        long ts = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_MA_ALARM_ENABLED, enabled);
        editor.putLong(PREF_MA_ALARM_ENABLED_TS, ts);
        editor.apply();
        Toast.makeText(this, enabled ? "\u5df2\u542f\u7528\u5747\u7ebf\u9884\u8b66" : "\u5df2\u5173\u95ed\u5747\u7ebf\u9884\u8b66", Toast.LENGTH_SHORT).show();

        // Upload to the server in the background
        uploadMaAlarmSettingAsync(enabled, ts);
    }

    /**
     * Uploads off the main thread and returns without uploading when isLoggedIn is false. It tries
     * once and, on any exception, waits 2 seconds and tries one more time. The outer Throwable
     * catch covers failures in the SyncClient constructor or in isLoggedIn, so nothing escapes the
     * thread. Failures are only logged, and the local setting already saved stays as it is.
     */
    private void uploadMaAlarmSettingAsync(final boolean enabled, final long ts) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SyncClient client = new SyncClient(SettingsActivity.this);
                    if (!client.isLoggedIn()) return;
                    try {
                        client.uploadMaAlarmSettings(enabled, ts);
                    } catch (Exception e) {
                        Log.w("Settings", "\u4e0a\u4f20\u5747\u7ebf\u5f00\u5173\u5931\u8d25\uff0c\u91cd\u8bd5\u4e00\u6b21: " + e.getMessage());
                        try {
                            // An interrupt during this wait lands in the e2 catch, so the second
                            // upload is skipped.
                            Thread.sleep(2000);
                            client.uploadMaAlarmSettings(enabled, ts);
                        } catch (Exception e2) {
                            Log.w("Settings", "\u4e0a\u4f20\u5747\u7ebf\u5f00\u5173\u91cd\u8bd5\u4ecd\u5931\u8d25: " + e2.getMessage());
                        }
                    }
                } catch (Throwable t) {
                    Log.w("Settings", "\u4e0a\u4f20\u5747\u7ebf\u5f00\u5173\u5f02\u5e38: " + t.getMessage());
                }
            }
        }).start();
    }

    /**
     * Submits the feedback text to the server, with retries and a fallback
     * from the host name to the IP address.
     */
    private void submitFeedback() {
        // Both views are optional in the layout; without either one the method does nothing.
        if (editFeedback == null || btnSubmitFeedback == null) {
            return;
        }
        
        // The text is trimmed, so input made only of spaces or line breaks counts as empty and
        // shows a prompt instead of sending a request.
        final String feedback = editFeedback.getText().toString().trim();
        if (feedback.length() == 0) {
            Toast.makeText(this, "\u8bf7\u5148\u8f93\u5165\u4fee\u6539\u610f\u89c1", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Disable the button to prevent double submits
        btnSubmitFeedback.setEnabled(false);
        // Every exit from the worker below re-enables the button and restores its label on the UI
        // thread. Any new exit path must do the same, or the button stays disabled.
        btnSubmitFeedback.setText("\u63d0\u4ea4\u4e2d...");
        
        // Network request on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This allows three attempts in total, not three retries. currentUrl starts at the
                // primary URL and can only move to the fallback, never back, so later attempts
                // keep whichever URL was chosen.
                int maxRetries = 3;
                String currentUrl = FEEDBACK_URL_PRIMARY;
                
                for (int attempt = 1; attempt <= maxRetries; attempt++) {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(currentUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(15000);
                        conn.setReadTimeout(15000);
                        // setDoOutput must be set before getOutputStream so the POST can carry a
                        // body.
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        conn.setRequestProperty("Connection", "close"); // no keep-alive
                        
                        // JSON request body
                        String jsonBody = "{\"requirement\":\"" + escapeJsonString(feedback) + "\"}";
                        
                        // Send the request
                        OutputStream os = conn.getOutputStream();
                        // The body is built by hand, with the feedback escaped so quotes,
                        // backslashes and line breaks stay inside the string. For example, He said
                        // "hi" becomes {"requirement":"He said \"hi\""}. The stream is closed
                        // before getResponseCode, which completes the request and waits for the
                        // status.
                        os.write(jsonBody.getBytes("UTF-8"));
                        os.flush();
                        os.close();
                        
                        // Connect or read failures here throw into the catch block, where the
                        // connection-error rules apply, rather than reaching the status branches
                        // below.
                        int responseCode = conn.getResponseCode();
                        Log.i("Settings", "HTTP\u72b6\u6001\u7801: " + responseCode + " (\u5c1d\u8bd5 " + attempt + "/" + maxRetries + " URL: " + currentUrl + ")");
                        
                        // Read the response
                        InputStream inputStream = null;
                        // Any 2xx ends the loop as a success; the body only refines the message
                        // and may supply an id.
                        if (responseCode >= 200 && responseCode < 300) {
                            // A 2xx counts as success even if the body can't be read
                            String serverResponse = "\u2705 \u63d0\u4ea4\u6210\u529f\uff01"; // default message
                            // -1 means no id was found. Polling starts only for ids above zero.
                            long feedbackId = -1;
                            
                            try {
                                inputStream = conn.getInputStream();
                                if (inputStream != null) {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                    StringBuilder response = new StringBuilder();
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        response.append(line);
                                    }
                                    reader.close();
                                    String jsonStr = response.toString();
                                    
                                    // Extract the message from the JSON response
                                    if (jsonStr.contains("\"message\"")) {
                                        // The response is scanned by hand rather than with a JSON
                                        // parser. For {"message":"ok","id":7} the 11-character key
                                        // prefix is found at 1, so msgStart is 12 and the next
                                        // quote is at 14, giving ok. If the key is spaced
                                        // differently, as "message": "ok", indexOf returns -1,
                                        // msgStart becomes 10 and the > 10 guard keeps the default
                                        // message.
                                        int msgStart = jsonStr.indexOf("\"message\":\"") + 11;
                                        int msgEnd = jsonStr.indexOf("\"", msgStart);
                                        if (msgStart > 10 && msgEnd > msgStart) {
                                            serverResponse = jsonStr.substring(msgStart, msgEnd);
                                            // Unescape the check mark (simple handling)
                                            serverResponse = serverResponse.replace("\\u2705", "\u2705");
                                        }
                                    }
                                    
                                    // Extract the id (used to poll the status)
                                    if (jsonStr.contains("\"id\":")) {
                                        // The key prefix is 5 characters. In
                                        // {"message":"ok","id":7} it sits at 16, so idStart is 21
                                        // and the value is 7. If the key is not found, idStart is
                                        // 4 and the > 5 guard rejects it. A value that is not
                                        // numeric fails parseLong, is logged, and leaves the id at
                                        // -1.
                                        int idStart = jsonStr.indexOf("\"id\":") + 5;
                                        int idEnd = jsonStr.indexOf(",", idStart);
                                        // When id is the last field no comma follows it, so the
                                        // closing brace ends the value instead.
                                        if (idEnd == -1) idEnd = jsonStr.indexOf("}", idStart);
                                        if (idStart > 5 && idEnd > idStart) {
                                            try {
                                                feedbackId = Long.parseLong(jsonStr.substring(idStart, idEnd).trim());
                                            } catch (Exception e) {
                                                Log.w("Settings", "\u89e3\u6790id\u5931\u8d25: " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("Settings", "\u8bfb\u53d6\u54cd\u5e94\u5931\u8d25\uff08\u4f46\u5df2\u6210\u529f\uff09: " + e.getMessage());
                                // Still treated as success
                            }
                            
                            final String finalMessage = serverResponse;
                            final long finalFeedbackId = feedbackId;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnSubmitFeedback.setEnabled(true);
                                    btnSubmitFeedback.setText("\u63d0\u4ea4\u610f\u89c1");
                                    editFeedback.setText("");
                                    
                                    // This text shows the server message and a fixed progress
                                    // block. Once a poll returns a status, updateProgressDisplay
                                    // replaces the whole text.
                                    textSubmitStatus.setText(finalMessage + "\n\n\ud83d\udcca \u8fdb\u5ea6\uff1a\n\u2705 \u63d0\u4ea4\u9700\u6c42\n\u2705 \u670d\u52a1\u5668\u63a5\u6536\n\u23f3 \u7b49\u5f85\u5ba1\u6838...");
                                    textSubmitStatus.setVisibility(View.VISIBLE);
                                    
                                    // Start polling the status
                                    if (finalFeedbackId > 0) {
                                        // startPollingStatus cancels any earlier timer, so only
                                        // the most recently submitted feedback is tracked.
                                        startPollingStatus(finalFeedbackId);
                                    }
                                }
                            });
                            return;
                            
                        } else {
                            // Error response
                            inputStream = conn.getErrorStream();
                            // The error body is read on a best-effort basis. getErrorStream can
                            // return null, which leaves responseStr empty, and then the ICP check
                            // below cannot match.
                            StringBuilder response = new StringBuilder();
                            if (inputStream != null) {
                                try {
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                                    String line;
                                    while ((line = reader.readLine()) != null) {
                                        response.append(line);
                                    }
                                    reader.close();
                                } catch (Exception e) {
                                    Log.w("Settings", "\u8bfb\u53d6\u54cd\u5e94\u5931\u8d25: " + e.getMessage());
                                }
                            }
                            
                            String responseStr = response.toString();
                            Log.i("Settings", "\u54cd\u5e94\u5185\u5bb9: " + responseStr);
                            
                            // 403 ICP block on the host name: switch to the IP address and retry,
                            // while an attempt is left
                            if (responseCode == 403 && responseStr.contains("ICP") && 
                                currentUrl.equals(FEEDBACK_URL_PRIMARY) && attempt < maxRetries) {
                                // The switch happens without waiting and takes effect on the next
                                // attempt. Example: attempt 1 on the primary gets a 403 whose body
                                // mentions ICP, so attempt 2 goes straight to the fallback. A 500
                                // there waits a second before attempt 3, and if that fails too the
                                // code and body are shown in a toast.
                                Log.w("Settings", "\u57df\u540d\u88abICP\u62e6\u622a\uff0c\u5207\u6362\u5230IP\u5730\u5740...");
                                currentUrl = FEEDBACK_URL_FALLBACK;
                                if (conn != null) {
                                    try {
                                        conn.disconnect();
                                    } catch (Exception e) {
                                        // ignore disconnect errors
                                    }
                                }
                                continue;
                            }
                            
                            // Attempts left: wait, then retry
                            if (attempt < maxRetries) {
                                Log.w("Settings", "\u63d0\u4ea4\u5931\u8d25\uff0c\u51c6\u5907\u91cd\u8bd5...");
                                // This sleep runs on the worker thread. An interrupt here throws
                                // into the catch below, where the exception's message decides
                                // whether another attempt follows.
                                Thread.sleep(1000);
                                if (conn != null) {
                                    try {
                                        conn.disconnect();
                                    } catch (Exception e) {
                                        // ignore disconnect errors
                                    }
                                }
                                continue;
                            }
                            
                            // The last attempt failed too
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnSubmitFeedback.setEnabled(true);
                                    btnSubmitFeedback.setText("\u63d0\u4ea4\u610f\u89c1");
                                    // The toast shows the raw status code and error body, which
                                    // may be long or empty.
                                    Toast.makeText(SettingsActivity.this, "\u63d0\u4ea4\u5931\u8d25(" + responseCode + "): " + responseStr, Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        
                    } catch (Exception e) {
                        Log.e("Settings", "\u63d0\u4ea4\u4fee\u6539\u610f\u89c1\u5931\u8d25(\u5c1d\u8bd5 " + attempt + "): " + e.getMessage());
                        
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception ex) {
                                // ignore disconnect errors
                            }
                            conn = null; // no further disconnects
                        }
                        
                        // Network problems are retried while an attempt is left; on the host name they
                        // switch to the IP address
                        boolean isConnectionError = e.getMessage() != null && 
                            (e.getMessage().contains("Connection reset") || 
                             e.getMessage().contains("ECONNRESET") ||
                             e.getMessage().contains("timeout"));
                        
                        // isConnectionError is a plain substring test on the exception message.
                        // Any other message, or a null one, skips both retry rules and fails at
                        // once. On the primary URL a connection error moves to the fallback after
                        // 500 ms; on the fallback it retries after 1 second. Example: a reset on
                        // attempt 1 leads to attempt 2 on the fallback, and a timeout there leads
                        // to attempt 3 after a second.
                        if (isConnectionError && currentUrl.equals(FEEDBACK_URL_PRIMARY) && attempt < maxRetries) {
                            Log.i("Settings", "\u57df\u540d\u8fde\u63a5\u5931\u8d25\uff0c\u5207\u6362\u5230IP\u5730\u5740...");
                            currentUrl = FEEDBACK_URL_FALLBACK;
                            try {
                                Thread.sleep(500); // short wait
                            } catch (InterruptedException ie) {
                                // ignore interruption
                            }
                            continue;
                        }
                        
                        if (isConnectionError && attempt < maxRetries) {
                            // Network problem: wait, then retry
                            Log.i("Settings", "\u7f51\u7edc\u5f02\u5e38\uff0c1\u79d2\u540e\u91cd\u8bd5...");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                // ignore interruption
                            }
                            if (conn != null) {
                                try {
                                    conn.disconnect();
                                } catch (Exception ex) {
                                    // ignore disconnect errors
                                }
                            }
                            continue;
                        }
                        
                        // Last attempt failed, or not a network problem
                        final String finalErrorMsg = e.getMessage();
                        final boolean maybeSuccess = isConnectionError; // the request may have gone through
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btnSubmitFeedback.setEnabled(true);
                                btnSubmitFeedback.setText("\u63d0\u4ea4\u610f\u89c1");
                                
                                // A connection error on the last attempt is reported as possibly
                                // delivered: the text box is cleared and a softer message is
                                // shown. Any other exception keeps the text so the user can send
                                // it again, and shows the exception message.
                                if (maybeSuccess) {
                                    editFeedback.setText("");
                                    Toast.makeText(SettingsActivity.this, "\u5df2\u63d0\u4ea4\uff08\u7f51\u7edc\u4e0d\u7a33\u5b9a\uff0c\u8bf7\u7a0d\u540e\u67e5\u770b\uff09", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(SettingsActivity.this, "\u63d0\u4ea4\u5931\u8d25: " + finalErrorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        return;
                    } finally {
                        // Runs after every path, including continue and return. On the continue
                        // paths the connection was already disconnected, and in the catch conn was
                        // set to null, so this covers the success return and the final-failure
                        // return from the status branch.
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception e) {
                                // ignore disconnect errors
                            }
                        }
                    }
                }
            }
        }).start();
    }
    
    /**
     * Fills the widgets from stored values, falling back to vibrate on, colorful list on and the
     * default ringtone label when nothing is stored. A failure to read package info is only
     * logged, and the remaining settings still load.
     */
    private void loadSettings() {
        // Version name and code
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            TextView textVersion = (TextView) findViewById(R.id.text_version);
            if (textVersion != null) {
                textVersion.setText("\u5f53\u524d\u7248\u672c\uff1a" + versionName + " (" + versionCode + ")");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Settings", "\u83b7\u53d6\u7248\u672c\u53f7\u5931\u8d25: " + e.getMessage());
        }
        // Vibrate setting
        boolean vibrate = prefs.getBoolean(PREF_VIBRATE, true);
        // checkVibrate has no null check, so the layout must contain it.
        checkVibrate.setChecked(vibrate);
        
        // Color mode setting
        boolean colorful = prefs.getBoolean(PREF_COLORFUL_LIST, true);
        if (radioColorful != null && radioBw != null) {
            if (colorful) {
                radioColorful.setChecked(true);
            } else {
                radioBw.setChecked(true);
            }
        }
        
        // Ringtone setting
        String ringtoneUri = prefs.getString(PREF_RINGTONE_URI, null);
        // A stored URI is shown by its ringtone title. Any failure while resolving it falls back
        // to the default label, and the stored URI is left unchanged.
        if (ringtoneUri != null) {
            try {
                Uri uri = Uri.parse(ringtoneUri);
                Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                String ringtoneName = ringtone.getTitle(this);
                textRingtone.setText(ringtoneName);
            } catch (Exception e) {
                Log.e("Settings", "\u52a0\u8f7d\u94c3\u58f0\u5931\u8d25: " + e.getMessage());
                textRingtone.setText("\u9ed8\u8ba4\u94c3\u58f0");
            }
        } else {
            textRingtone.setText("\u9ed8\u8ba4\u94c3\u58f0");
        }
    }
    
    /**
     * Writes only the vibrate flag. apply updates the in-memory preferences at once and writes to
     * disk in the background, so getVibrateEnabled sees the new value immediately.
     */
    private void saveVibrateSetting(boolean vibrate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_VIBRATE, vibrate);
        editor.apply();
        Toast.makeText(this, vibrate ? "\u5df2\u542f\u7528\u632f\u52a8" : "\u5df2\u7981\u7528\u632f\u52a8", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Saves the list color mode.
     * @param colorful true = colorful mode, false = black and white
     */
    private void saveColorfulListSetting(boolean colorful) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_COLORFUL_LIST, colorful);
        editor.apply();
        Toast.makeText(this, colorful ? "\u5217\u8868\u989c\u8272\uff1a\u5f69\u8272" : "\u5217\u8868\u989c\u8272\uff1a\u9ed1\u767d", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Starts polling the feedback status every 5 seconds.
     */
    private void startPollingStatus(final long feedbackId) {
        // Cancel any earlier polling
        if (pollingTimer != null) {
            pollingTimer.cancel();
        }
        
        pollingTimer = new Timer();
        // Each tick runs on the Timer's own thread and hands the request to a new thread in
        // checkFeedbackStatus. Ticks run about 3, 8, 13 seconds and so on after the start, until
        // the timer is cancelled.
        pollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkFeedbackStatus(feedbackId);
            }
        }, 3000, 5000); // first after 3 seconds, then every 5 seconds
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the status polling
        if (pollingTimer != null) {
            pollingTimer.cancel();
            pollingTimer = null;
        }
    }

    /**
     * Queries the feedback status.
     */
    private void checkFeedbackStatus(final long feedbackId) {
        // The timer that asked for this check; a newer submit may have replaced pollingTimer
        final Timer timer = pollingTimer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For id 42 the request is a GET on FEEDBACK_URL_FALLBACK + "/42", with
                    // 5-second connect and read timeouts.
                    String baseUrl = FEEDBACK_URL_FALLBACK;
                    String urlStr = baseUrl + "/" + feedbackId;
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    
                    int responseCode = conn.getResponseCode();
                    // Only a 200 is parsed. Other codes and exceptions leave the display
                    // unchanged, and the timer keeps polling.
                    if (responseCode == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        
                        String jsonStr = response.toString();
                        // Extract status and note from the JSON
                        String status = "";
                        String note = "";
                        
                        if (jsonStr.contains("\"status\":\"")) {
                            // This uses the same hand scan as the submit response. The status key
                            // prefix is 10 characters, so the > 9 guard rejects the not-found case
                            // where statusStart would be 9. For {"status":"testing"} the value is
                            // testing. A status that is missing or not a quoted string stays
                            // empty.
                            int statusStart = jsonStr.indexOf("\"status\":\"") + 10;
                            int statusEnd = jsonStr.indexOf("\"", statusStart);
                            if (statusStart > 9 && statusEnd > statusStart) {
                                status = jsonStr.substring(statusStart, statusEnd);
                            }
                        }
                        
                        if (jsonStr.contains("\"note\":\"")) {
                            // The note key prefix is 8 characters, hence the > 7 guard. The value
                            // stops at the first quote after the prefix and is not unescaped.
                            int noteStart = jsonStr.indexOf("\"note\":\"") + 8;
                            int noteEnd = jsonStr.indexOf("\"", noteStart);
                            if (noteStart > 7 && noteEnd > noteStart) {
                                note = jsonStr.substring(noteStart, noteEnd);
                            }
                        }
                        
                        final String finalStatus = status;
                        final String finalNote = note;
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressDisplay(finalStatus, finalNote, feedbackId);
                            }
                        });
                        
                        // Stop polling once done or rejected
                        if ("done".equals(status) || "rejected".equals(status)) {
                            // Only the timer captured for this check is cancelled, and
                            // pollingTimer is cleared only if it still refers to that timer. A
                            // finished older feedback therefore cannot stop polling for a newer
                            // submit.
                            if (timer != null) {
                                timer.cancel();
                                if (pollingTimer == timer) pollingTimer = null;
                            }
                        }
                    }
                    
                    conn.disconnect();
                } catch (Exception e) {
                    Log.w("Settings", "\u67e5\u8be2\u72b6\u6001\u5931\u8d25: " + e.getMessage());
                }
            }
        }).start();
    }
    
    /**
     * Shows the processing progress of a feedback item.
     */
    private void updateProgressDisplay(String status, String note, long feedbackId) {
        // Rebuilds the whole status text on each poll: an id header, one line per step marked
        // ticked, pending or crossed, the note if there is one, and a closing line for done or
        // rejected.
        StringBuilder progress = new StringBuilder();
        progress.append("\ud83d\udccb \u9700\u6c42ID: ").append(feedbackId).append("\n\n");
        progress.append("\ud83d\udcca \u5904\u7406\u8fdb\u5ea6\uff1a\n");
        
        // Steps: received -> reviewed -> developing -> testing -> done
        String[] statusSteps = {"received", "reviewed", "developing", "testing", "done"};
        String[] statusNames = {"\u5df2\u63a5\u6536", "\u5ba1\u6838\u4e2d", "\u5f00\u53d1\u4e2d", "\u6d4b\u8bd5\u4e2d", "\u5df2\u5b8c\u6210"};
        String[] statusIcons = {"\ud83d\udce5", "\ud83d\udc40", "\ud83d\udd28", "\ud83e\uddea", "\u2705"};
        
        // currentStep is the index of the last completed step, and -1 means none.
        int currentStep = -1;
        for (int i = 0; i < statusSteps.length; i++) {
            if (statusSteps[i].equals(status)) {
                currentStep = i;
                break;
            }
        }
        
        // Special statuses
        if ("reviewing".equals(status)) currentStep = 1;
        // These aliases override the lookup above: reviewing counts as the second step and build
        // as the fourth. Rejected is the sentinel -2, which crosses out every step. Any status not
        // listed, including an empty one, leaves -1, so all five lines show as pending.
        if ("build".equals(status)) currentStep = 3;
        if ("rejected".equals(status)) currentStep = -2; // rejected
        
        // Progress lines
        for (int i = 0; i < statusSteps.length; i++) {
            // Every step up to and including currentStep is ticked. For example, testing gives
            // step 3, so received through testing are ticked and done stays pending. Both -2 and
            // -1 fail this test, which is why the rejected case is checked next.
            if (currentStep >= i) {
                progress.append("\u2705 ").append(statusNames[i]).append("\n");
            } else if (currentStep == -2) {
                // Rejected: every step gets a cross
                progress.append("\u274c ").append(statusNames[i]).append("\n");
            } else {
                progress.append("\u23f3 ").append(statusNames[i]).append("\n");
            }
        }
        
        // Note
        if (note != null && note.length() > 0) {
            progress.append("\n\ud83d\udcac ").append(note);
        }
        
        // Final status message
        if ("rejected".equals(status)) {
            progress.append("\n\n\u274c \u9700\u6c42\u88ab\u62d2\u7edd");
        } else if ("done".equals(status)) {
            progress.append("\n\n\ud83c\udf89 \u9700\u6c42\u5df2\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u65b0\u7248\u672c\uff01");
        }
        
        // Runs on the UI thread, posted from checkFeedbackStatus.
        textSubmitStatus.setText(progress.toString());
    }
    
    /**
     * Opens the system notification-sound picker with the stored sound preselected, or the default
     * notification sound if none is stored, and offers the default and silent entries. The choice
     * comes back through onActivityResult. If no activity can handle the picker, the exception is
     * caught and a toast is shown.
     */
    private void selectRingtone() {
        try {
            // Currently saved ringtone URI
            String currentUri = prefs.getString(PREF_RINGTONE_URI, null);
            Uri currentRingtoneUri;
            if (currentUri != null) {
                currentRingtoneUri = Uri.parse(currentUri);
            } else {
                currentRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "\u9009\u62e9\u901a\u77e5\u94c3\u58f0");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtoneUri);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            
            startActivityForResult(intent, REQUEST_CODE_RINGTONE);
        } catch (Exception e) {
            Log.e("Settings", "\u6253\u5f00\u94c3\u58f0\u9009\u62e9\u5668\u5931\u8d25: " + e.getMessage());
            Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u94c3\u58f0\u9009\u62e9\u5668", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled pick returns a code other than RESULT_OK and changes nothing.
        if (requestCode == REQUEST_CODE_RINGTONE && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                // Save the ringtone URI
                SharedPreferences.Editor editor = prefs.edit();
                // The URI is stored as a string, and readers parse it back with Uri.parse.
                editor.putString(PREF_RINGTONE_URI, uri.toString());
                editor.apply();
                
                // Update the display
                try {
                    Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
                    String ringtoneName = ringtone.getTitle(this);
                    textRingtone.setText(ringtoneName);
                    Toast.makeText(this, "\u5df2\u9009\u62e9: " + ringtoneName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("Settings", "\u83b7\u53d6\u94c3\u58f0\u540d\u79f0\u5931\u8d25: " + e.getMessage());
                    // The URI is already saved at this point; only the label falls back.
                    textRingtone.setText("\u81ea\u5b9a\u4e49\u94c3\u58f0");
                }
            } else {
                // User picked silent
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(PREF_RINGTONE_URI);
                editor.apply();
                textRingtone.setText("\u9759\u97f3");
                Toast.makeText(this, "\u5df2\u8bbe\u7f6e\u4e3a\u9759\u97f3", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Returns the vibrate setting.
     */
    public static boolean getVibrateEnabled(Context context) {
        // Defaults to true when the key was never written, the same default loadSettings shows.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_VIBRATE, true);
    }
    
    /**
     * Returns the ringtone URI.
     */
    public static Uri getRingtoneUri(Context context) {
        // Falls back to the system default notification URI when no URI is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uriStr = prefs.getString(PREF_RINGTONE_URI, null);
        if (uriStr != null) {
            return Uri.parse(uriStr);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
    
    /**
     * Returns the list color mode.
     * @return true = colorful mode, false = black and white; defaults to true
     */
    public static boolean getColorfulListEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(PREF_COLORFUL_LIST, true);
    }

    public static boolean getMaAlarmEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to on, the same value the checkbox shows before any change.
        return prefs.getBoolean(PREF_MA_ALARM_ENABLED, true);
    }

    public static long getMaAlarmEnabledTs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no change has been recorded.
        return prefs.getLong(PREF_MA_ALARM_ENABLED_TS, 0);
    }

    /**
     * Unlike saveMaAlarmSetting, this takes the timestamp from the caller and neither shows a
     * toast nor uploads. The flag and timestamp are written in one apply.
     */
    public static void setMaAlarmEnabled(Context context, boolean enabled, long ts) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(PREF_MA_ALARM_ENABLED, enabled).putLong(PREF_MA_ALARM_ENABLED_TS, ts).apply();
    }
    
    /**
     * Escapes a string for use inside a JSON string literal.
     * @param str the string to escape
     * @return the escaped string
     */
    private String escapeJsonString(String str) {
        if (str == null) return "";
        // Backslashes are doubled first; doing it later would double the backslashes just added
        // for quotes and control characters. Example: a"b becomes a\"b, and a line break becomes
        // \n. A null input gives an empty string, so the body carries an empty requirement.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
