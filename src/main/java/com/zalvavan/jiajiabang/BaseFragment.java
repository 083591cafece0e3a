package com.zalvavan.jiajiabang;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.zalvavan.jiajiabang.views.CustomProgress;

/**
 * Base of the app's fragments: one reused progress dialog, as in ActionBarFragmentActivity, and
 * the default SharedPreferences (where XHelper also writes CENTER_TYPE).
 */
public class BaseFragment extends Fragment {

    protected SharedPreferences sharedPreferences;

    /**
     * Fills sharedPreferences with the app's default preferences.
     */
    public SharedPreferences getSharedPreferences() {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPreferences;
    }

    @Override
    public void onDestroy() {
        closeProgress();
        super.onDestroy();
    }

    private CustomProgress mCustomProgress = null;

    /**
     * Creates the dialog only once. A call while one already exists does nothing.
     */
    public void showProgress() {
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show(getActivity(), null, true, null);
        }
    }

    /**
     * Reuses an existing dialog by updating its message and showing it again.
     */
    public void showProgress(String str) {
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show(getActivity(), str, true, null);
        } else {
            mCustomProgress.setMessage(str);
            mCustomProgress.show();
        }
    }

    public void showProgress(int strId) {
        String str = getString(strId);
        showProgress(str);
    }

    public void closeProgress() {
        if (mCustomProgress != null) {
            mCustomProgress.dismiss();
            // Dropping the reference makes the next showProgress create a fresh dialog.
            mCustomProgress = null;
        }
    }
}
