/*
 * Collects feedback text and submits it to the server. Back finishes the screen, and the right
 * action bar button calls doCallBcak. That method trims the text, rejects it if empty, shows
 * progress and posts it with CommunityHttpClient.callback. Success thanks the user and closes the
 * screen. An ErrorEntity failure shows the server's message and may invalidate the user, and any
 * other failure only dismisses the progress dialog.
 */
package com.zalvavan.jiajiabang.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.ErrorEntity;

/**
 * 描述：意见反馈页面
 */
public class FeedBackActivity extends ActionBarFragmentActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        Button rightBtn = (Button) findViewById(R.id.actionbar_right);
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.save);
        rightBtn.setOnClickListener(this);
        title.setText(R.string.feedback);
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two action bar buttons are ignored.
        int tag = v.getId();
        switch (tag) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.actionbar_right:
                doCallBcak();
                break;

        }
    }

    private void doCallBcak() {
        // The field is looked up on each submit instead of being kept as a field.
        EditText feedBackEdit = (EditText) findViewById(R.id.feedBackEdit);
        Editable feedBackEditable = feedBackEdit.getText();
        assert feedBackEditable != null;
        String content = feedBackEditable.toString().trim();
        // Whitespace-only text is empty after trimming, so it is rejected before any request.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "反馈内容不能为空!", Toast.LENGTH_LONG).show();
        } else {
            showProgress(R.string.is_commiting);
            CommunityHttpClient.callback(this, content, new CommunityHttpResponseHandler<ErrorEntity>() {
                @Override
                public void onSuccess(ErrorEntity response) {
                    closeProgress();
                    Toast.makeText(FeedBackActivity.this, "感谢您的反馈，我们会尽快处理!", Toast.LENGTH_LONG).show();
                    // The screen closes only on success, so the typed text is still there after a
                    // failed request.
                    finish();
                }

                @Override
                public void onFailure(ErrorEntity errorInfo) {
                    closeProgress();
                    Toast.makeText(FeedBackActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
                    //返回码为000001时，使当前用户失效
                    if (errorInfo.errCode.equals("000001")) {
                        CustomApplication application = (CustomApplication) getApplication();
                        application.invalidUser(FeedBackActivity.this);
                    }
                }

                @Override
                public void onFailure(Object errorInfo) {
                    // Only the progress dialog is closed here; no message is shown and the screen
                    // stays open.
                    closeProgress();
                }
            });
        }
    }
}
