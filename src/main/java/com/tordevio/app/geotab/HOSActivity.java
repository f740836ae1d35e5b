package com.tordevio.app.geotab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordevio.app.Prefs;
import com.tordevio.app.R;
import com.tordevio.app.geotab.event.DriverClocksEvent;
import com.tordevio.app.geotab.event.RequestClocksEvent;
import com.tordevio.app.inmotion.HOSInfo;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.util.inject.InjectingActionBarActivity;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * The hours-of-service screen: the HOS provider's web app at the URL the driver status gives
 * (hours_of_service_url, or else the one without credentials). The web app reports its clocks
 * through the JavaScript bridge JS_BRIDGE (TordevioHOS.clocks(json), a list of clock items); the
 * screen answers RequestClocksEvent with them for as long as it exists, in the background too.
 * With ARG_LOGOUT it signs the driver out of the web app (spinner_javascript, then
 * logout_javascript, once the page has loaded) and then posts LogoutEvent. Up returns to
 * ARG_CALLING_ACTIVITY.
 */
public class HOSActivity extends InjectingActionBarActivity {

    private static final String LOG_TAG = HOSActivity.class.getName();

    public static final String ARG_CALLING_ACTIVITY = "ARG_CALLING_ACTIVITY";
    public static final String ARG_LOGOUT = "ARG_LOGOUT";
    public static final String JS_BRIDGE = "TordevioHOS";

    @Inject
    protected EventBus mEventBus;

    @Inject
    protected InMotionDetector mInMotionDetector;

    protected WebView mWebView;
    protected View mProgress;
    protected View mEmpty;
    protected String mCallingActivity;
    protected boolean mLogout;
    protected boolean mLoggingOut;
    /** The info whose page is shown; null until a driver status with a HOS url arrived. */
    protected HOSInfo mHOS;
    protected volatile List<LineItem> mClocks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hos);
        setTitle(R.string.hos_info_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mCallingActivity = getIntent().getStringExtra(ARG_CALLING_ACTIVITY);
        mLogout = getIntent().getBooleanExtra(ARG_LOGOUT, false);
        mProgress = findViewById(R.id.hos_progress);
        mEmpty = findViewById(R.id.hos_empty);
        mWebView = (WebView) findViewById(R.id.hos_web_view);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new ClocksBridge(), JS_BRIDGE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
                if (mLogout) {
                    logoutOfProvider();
                }
            }
        });
        mEventBus.register(this);
        Authentication identity = Prefs.getIdentity(this);
        if (identity != null && identity.excludeHOS()) {
            startService(new Intent(this, ClockService.class));
        }
        load(mInMotionDetector.getHOS());
    }

    protected void load(HOSInfo hos) {
        String url = hos == null ? null : hos.url != null ? hos.url : hos.noauth_url;
        if (url == null) {
            if (mLogout) {
                logout();
            } else {
                // Waits for a driver status with a HOS url (InMotionEvent follows each one).
                mEmpty.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
            return;
        }
        mHOS = hos;
        mEmpty.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    public void onEventMainThread(InMotionEvent event) {
        if (mHOS == null && !isFinishing()) {
            load(mInMotionDetector.getHOS());
        }
    }

    /**
     * Answers with the clocks the web app reported last, or null when it reported none.
     */
    public void onEvent(RequestClocksEvent event) {
        List<LineItem> clocks = mClocks;
        HOSInfo hos = null;
        if (clocks != null) {
            hos = new HOSInfo();
            hos.hosItems = clocks;
            hos.setState(HOSInfo.State.CURRENT);
        }
        mEventBus.post(new DriverClocksEvent(hos));
    }

    protected void logoutOfProvider() {
        if (mLoggingOut) {
            return;
        }
        mLoggingOut = true;
        if (mHOS.spinnerJavascript != null) {
            mWebView.evaluateJavascript(mHOS.spinnerJavascript, null);
        }
        if (mHOS.logoutJavascript == null) {
            logout();
            return;
        }
        mWebView.evaluateJavascript(mHOS.logoutJavascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                logout();
            }
        });
    }

    protected void logout() {
        Log.d(LOG_TAG, "Signed out of HOS, logging out");
        mEventBus.post(new LogoutEvent());
        finish();
    }

    /**
     * Back to the screen that opened this one: cleared down to it when it is in the stack, else
     * started.
     */
    protected void navigateUp() {
        if (mCallingActivity != null) {
            Intent up = new Intent().setClassName(this, mCallingActivity);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mEventBus.unregister(this);
        stopService(new Intent(this, ClockService.class));
        mWebView.destroy();
        super.onDestroy();
    }

    /**
     * Called by the HOS web app on a WebView thread.
     */
    protected class ClocksBridge {
        @JavascriptInterface
        public void clocks(String json) {
            mClocks = Arrays.asList(LineItem.createGson().fromJson(json, LineItem[].class));
        }
    }
}
