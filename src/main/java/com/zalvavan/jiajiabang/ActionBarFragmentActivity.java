/*
 * Base activity that puts one of several inflated title bars above a content layout and binds the
 * bar's widgets to protected fields for subclasses. A subclass calls setContentView(layout,
 * barType), which stacks the bar and the content in a vertical LinearLayout, binds the fields for
 * that bar type and wires the back button to finish(). Search-bar edits go to an optional
 * SearchListener. The class also records each instance in CloseMe from onCreate to onDestroy. It
 * owns one progress dialog that is created lazily and dismissed on close or destroy.
 */
package com.zalvavan.jiajiabang;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvavan.jiajiabang.utils.CloseMe;
import com.zalvavan.jiajiabang.views.CustomProgress;

import java.util.List;

public class ActionBarFragmentActivity extends FragmentActivity {
    public static final int TITLE_ACTION_BAR = 0;
    public static final int TAB_ACTION_BAR = 1;
    public static final int MORE_TITLE_ACTION_BAR = 2;
    public static final int SEARCH_ACTION_BAR = 3;
    public static final int RED_TITLE__ACTION_BAR = 4;
    public static final int WHITE_TAB__ACTION_BAR = 5;
    private View actionBar;
    protected EditText search;
    protected Button back, action;
    protected TextView title;
    protected RadioButton tab1, tab2, title1, title2, title3;
    private SearchListener listener;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Resources res = getResources();
        // setToDefaults resets every configuration field, for example font scale to 1. Pushing
        // that into the resources makes later resource lookups ignore the user's system settings.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The second argument must be one of the six *_ACTION_BAR constants. It picks which bar layout
     * goes above layoutResID, and the same resource reset as in the one-argument overload follows.
     */
    public void setContentView(int layoutResID, int actionBar) {
        super.setContentView(createLinearLayoutActionBar(this, layoutResID, actionBar));
        Resources res = getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Builds the same stacked layout with the generic actionbar layout. It binds no widget fields
     * and attaches no back handler, so back, title and the others keep their previous values.
     */
    public View createLinearLayoutActionBar(Activity context, int layoutResID) {
        LinearLayout rootLinear = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLinear.setOrientation(LinearLayout.VERTICAL);
        rootLinear.setLayoutParams(params);
        actionBar = context.getLayoutInflater().inflate(R.layout.actionbar, null);
        assert (actionBar != null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.actionbar_height));
        rootLinear.addView(actionBar, layoutParams);
        View viewMain = context.getLayoutInflater().inflate(layoutResID, null);
        assert (viewMain != null);
        LayoutParams layoutMainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLinear.addView(viewMain, layoutMainParams);
        return rootLinear;
    }

    /**
     * The bar gets a fixed height from R.dimen.actionbar_height and the content fills the rest.
     * Only the fields bound in the chosen case are usable afterwards; the rest stay null unless an
     * earlier call set them.
     */
    public View createLinearLayoutActionBar(Activity context, int layoutResID, int view) {
        LinearLayout rootLinear = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLinear.setOrientation(LinearLayout.VERTICAL);
        rootLinear.setLayoutParams(params);
        // Only the six constants match a case. Any other value leaves actionBar and back with
        // whatever they held before.
        switch (view) {
        case TITLE_ACTION_BAR:
            actionBar = context.getLayoutInflater().inflate(R.layout.app_action_bar_title, null);
            title = (TextView) actionBar.findViewById(R.id.title);
            back = (Button) actionBar.findViewById(R.id.back);
            action = (Button) actionBar.findViewById(R.id.action);
            // This call must follow the inflate, because setActionBarBackground writes to
            // actionBar. The search and white-tab bars skip it and keep their layout's own
            // background.
            setActionBarBackground(R.color.red_title);
            break;
        case TAB_ACTION_BAR:
            actionBar = context.getLayoutInflater().inflate(R.layout.app_action_bar_tab, null);
            back = (Button) actionBar.findViewById(R.id.back);
            tab1 = (RadioButton) actionBar.findViewById(R.id.tab1);
            tab2 = (RadioButton) actionBar.findViewById(R.id.tab2);
            action = (Button) actionBar.findViewById(R.id.action);
            setActionBarBackground(R.color.red_title);
            break;
        case MORE_TITLE_ACTION_BAR:
            actionBar = context.getLayoutInflater().inflate(R.layout.app_action_bar_more, null);
            back = (Button) actionBar.findViewById(R.id.back);
            title1 = (RadioButton) actionBar.findViewById(R.id.tab1);
            title2 = (RadioButton) actionBar.findViewById(R.id.tab2);
            title3 = (RadioButton) actionBar.findViewById(R.id.tab3);
            action = (Button) actionBar.findViewById(R.id.action);
            setActionBarBackground(R.color.red_title);
            break;
        case SEARCH_ACTION_BAR:
            actionBar = context.getLayoutInflater().inflate(R.layout.app_action_bar_search, null);
            back = (Button) actionBar.findViewById(R.id.back);
            search = (EditText) actionBar.findViewById(R.id.search);
            action = (Button) actionBar.findViewById(R.id.action);
            // Registering the watcher here means search text reaches the listener only for the
            // search bar type.
            search.addTextChangedListener(textWatcher);
            break;
        // Despite its name, this case gives the bar a white background.
        case RED_TITLE__ACTION_BAR:
            actionBar = context.getLayoutInflater().inflate(R.layout.app_action_wtireback_bar_title, null);
            title = (TextView) actionBar.findViewById(R.id.title);
            back = (Button) actionBar.findViewById(R.id.back);
            action = (Button) actionBar.findViewById(R.id.action);
            setActionBarBackground(R.color.white);
            break;
        case WHITE_TAB__ACTION_BAR:
            actionBar = context.getLayoutInflater().inflate(R.layout.app_action_bar_white_tab, null);
            back = (Button) actionBar.findViewById(R.id.back);
            tab1 = (RadioButton) actionBar.findViewById(R.id.tab1);
            tab2 = (RadioButton) actionBar.findViewById(R.id.tab2);
            action = (Button) actionBar.findViewById(R.id.action);
            break;
        }
        assert (actionBar != null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.actionbar_height));
        rootLinear.addView(actionBar, layoutParams);
        View viewMain = context.getLayoutInflater().inflate(layoutResID, null);
        assert (viewMain != null);
        LayoutParams layoutMainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLinear.addView(viewMain, layoutMainParams);
        // Runs after the switch because back is bound in every case. Each bar therefore closes the
        // activity from its back button.
        setOnclick();
        return rootLinear;
    }

    /**
     * Created as an instance field, so it already exists when a subclass later calls
     * setContentView with SEARCH_ACTION_BAR.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Sends the whole current text after every edit. If no listener has been set yet, the edit
        // is ignored, and a listener set later receives only later edits.
        @Override
        public void afterTextChanged(Editable s) {
            if (listener != null) {
                listener.search(s.toString());
            }
        }
    };

    /**
     * Valid only after MORE_TITLE_ACTION_BAR, the only case that binds title1 to title3. The
     * chosen tab gets size 25 and the other two get 20; for example, R.id.tab2 gives 20, 25, 20.
     * Any other id changes nothing.
     */
    protected void moreActionBarFont(int id) {
        switch (id) {
        case R.id.tab1:
            title1.setTextSize(25f);
            title2.setTextSize(20f);
            title3.setTextSize(20f);
            break;
        case R.id.tab2:
            title1.setTextSize(20f);
            title2.setTextSize(25f);
            title3.setTextSize(20f);
            break;
        case R.id.tab3:
            title1.setTextSize(20f);
            title2.setTextSize(20f);
            title3.setTextSize(25f);
            break;
        }
    }

    /**
     * back must already be bound, which the three-argument createLinearLayoutActionBar ensures
     * before calling this.
     */
    private void setOnclick() {
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * resid is a color resource resolved to a single color. setTitleBarbackground takes a drawable
     * resource instead.
     */
    protected void setActionBarBackground(int resid) {
        actionBar.setBackgroundColor(getResources().getColor(resid));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * May be called before or after the search bar is built, because the watcher reads the field
     * on each edit.
     */
    protected void setSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {
        public void search(String value);
    }

    /**
     * Reports true when this package's process is in the foreground, or when a process named
     * android.process.media is foreground, visible, background or service.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device

        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        // A null list is treated as not in the foreground.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        for (RunningAppProcessInfo appProcess : appProcesses) {

            // && binds tighter than ||, so each process name is paired with its own importance
            // test. The first matching process ends the loop with true.
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || appProcess.processName.equals("android.process.media")
                    && ((appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE
                            || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND || appProcess.importance == RunningAppProcessInfo.IMPORTANCE_SERVICE))

            ) {

                return true;
            }
        }

        return false;
    }

    /**
     * Registering in CloseMe lets CloseMe.close() reach every live instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CloseMe.add(this);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the activity finishes destroying. The instance
        // is then removed from CloseMe.
        closeProgress();
        super.onDestroy();
        CloseMe.remove(this);
    }

    /**
     * The single dialog shared by all showProgress overloads. It is null whenever no dialog is
     * held.
     */
    private CustomProgress mCustomProgress = null;

    /**
     * If a dialog already exists, this neither re-shows it nor changes its message.
     */
    public void showProgress() {
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show(this, null, true, null);
        }
    }

    /**
     * Unlike the no-argument overload, this replaces the message and shows the existing dialog
     * again.
     */
    public void showProgress(String str) {
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show(this, str, true, null);
        } else {
            mCustomProgress.setMessage(str);
            mCustomProgress.show();
        }
    }

    /**
     * Takes a drawable resource and needs actionBar to have been built already.
     */
    @Deprecated
    public void setTitleBarbackground(int resid) {
        actionBar.setBackgroundResource(resid);
    }

    /**
     * Resolves the string resource and then behaves like showProgress(String).
     */
    public void showProgress(int strId) {
        String str = getString(strId);
        showProgress(str);
    }

    /**
     * Clearing the field after dismiss means the next showProgress call creates a new dialog.
     */
    public void closeProgress() {
        if (mCustomProgress != null) {
            mCustomProgress.dismiss();
            mCustomProgress = null;
        }
    }
}
