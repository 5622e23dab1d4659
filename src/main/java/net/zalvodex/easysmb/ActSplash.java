/*
 * Shows a full-screen splash at launch and then opens ActMain. When the stored "cfg_password"
 * settings turn on fingerprint or hold a non-empty password, ActLogin is started for a result, and
 * ActMain opens only when it returns RESULT_OK. Otherwise the splash layout is shown, a user sync
 * is started, and ActMain opens about one second later. A NetworkUtil monitor listens from onStart
 * until onPause, and its three callbacks only log. While the splash is shown, the back key does
 * nothing and the menu key is consumed.
 */
package net.zalvodex.easysmb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.zalvodex.easysmb.account.UserSync;
import net.zalvodex.easysmb.utils.BaseActivity;
import net.zalvodex.easysmb.utils.NetworkUtil;
import net.zalvodex.easysmb.utils.PreferenceStore;

public class ActSplash extends BaseActivity implements NetworkUtil.NetworkListener {
    private static NetworkUtil netMonitor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // FLAG_FULLSCREEN hides the status bar while the splash is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        JsonObject settings = PreferenceStore.getSetting("cfg_password", getApplicationContext());
        // A fingerprint lock or a non-empty stored password sends the user to login first. The
        // splash layout is not set in this branch, and the main screen only opens from
        // onActivityResult.
        if (
                (settings.has("fingerprint") && settings.get("fingerprint").getAsBoolean()) ||
                (settings.has("password") &&
                !settings.get("password").getAsString().equals(""))
        ) {
            Intent intent = new Intent(getApplicationContext(), ActLogin.class);
            intent.putExtra("started_for_result", true);
            // Request code 1 is the only code onActivityResult acts on.
            startActivityForResult(intent, 1);
        } else {

            setContentView(R.layout.act_splash);

            UserSync userSync = new UserSync(this);
            // The sync is not awaited: startMainActivity runs right after it, so the main screen
            // opens whether the sync succeeds, fails or is still running. Both callbacks only log.
            userSync.syncUser(new UserSync.SyncListener() {
                @Override
                public void onSuccess(Context context) {
                    Log.i("splashhhh", "onDone");
                }

                @Override
                public void onFailure() {
                    Log.i("splashhhh", "onFailed");
                }
            });
            startMainActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, such as the login being cancelled, starts nothing and leaves this
        // activity open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startMainActivity();
        }
    }

    private void startMainActivity() {

        List<View> views = new ArrayList<>();
        views.add(findViewById(R.id.act_splash));

        Log.i("splashhhh", "startMainActivity");

        // The handler is created on the UI thread, so the runnable runs there about 1000 ms later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    // Removing this runnable drops any other pending post of the same instance.
                    // The copy that is already running is unaffected.
                    handler.removeCallbacks(this);
                    Log.i("splashhhh", "handler");
                    Intent intent = new Intent(getApplicationContext(), ActMain.class);
                    // Calling finish right after the start removes the splash, so pressing back on
                    // ActMain does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new monitor is made on each start and kept in a static field. onPause stops the latest
        // one, so it listens only while the activity is between start and pause.
        netMonitor = new NetworkUtil(getApplicationContext(), this);
        netMonitor.startListening();
    }

    @Override
    public void onPause() {
        super.onPause();
        netMonitor.stopListening();
    }

    @Override
    public void onBackPressed() {
        // this prevents back button pressed on splash screen
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // this prevents options menu from opening
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true marks the menu key as handled, so the options menu never opens. Every
            // other key goes to the default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onInternetAvailable(int networkType) {
        Log.i("splashhhh", "onInternetAvailable");
    }

    @Override
    public void onNetworkLost() {
        Log.i("splashhhh", "onInternetNotAvailable");
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
        Log.i("splashhhh", "onNetworkAvailable");
    }
}
