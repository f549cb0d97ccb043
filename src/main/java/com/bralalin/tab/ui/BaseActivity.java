package com.bralalin.tab.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalin.tab.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the app's screens: a main-thread handler, a status line over the screen, toasts, and
 * registration on EventBus's default bus from onCreate to onDestroy.
 */
public class BaseActivity extends Activity {

    /**
     * Bound to the main looper so that posted work may touch views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TextView mStatusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws here when neither this class nor its subclass declares a @Subscribe
        // method.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops events from reaching a destroyed screen and lets the bus drop its
        // reference.
        EventBus.getDefault().unregister(this);
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Shows the status line with the given text, none for null. The flag has no effect: every
     * caller passes false.
     */
    protected void showStatus(String text, boolean flag) {
        // Created and added over the content on first use only, so hideStatus before any
        // showStatus does nothing.
        if (mStatusView == null) {
            mStatusView = new TextView(this);
            // The fixed id lets others find it with findViewById(R.id.status_text).
            mStatusView.setId(R.id.status_text);
            mStatusView.setGravity(Gravity.CENTER);
            mStatusView.setTextColor(Color.WHITE);
            addContentView(mStatusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        mStatusView.setText(text);
        mStatusView.setVisibility(View.VISIBLE);
    }

    protected void hideStatus() {
        if (mStatusView != null) {
            mStatusView.setVisibility(View.GONE);
        }
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
