/*
 * Lets the user set a family number once, after which it is shown read-only. onCreate reads num
 * from the user held by CustomApplication: when it is empty the action bar's right button becomes
 * a save button, and otherwise the field is filled, disabled and a dialog says the number cannot
 * be changed. Saving trims the input, rejects it if empty or if RegExpValidator.IsNumOrLetter
 * fails, then sends it with CommunityHttpClient.setfamilynum. On success the screen locks itself
 * the same way, and the number is written into the shared user object and cached.
 */
package com.zalvavan.jiajiabang.setting;

import android.app.AlertDialog;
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
import com.zalvavan.jiajiabang.models.UserEntity;
import com.zalvavan.jiajiabang.utils.RegExpValidator;

/**
 * 描述：设置家人号
 */
public class FamilyNumSettingActivity extends ActionBarFragmentActivity implements View.OnClickListener {

    /**
     * Kept as a field because the success callback hides it once the number is saved.
     */
    private Button rightBtn;
    private EditText numEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_num_setting);
        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        rightBtn = (Button) findViewById(R.id.actionbar_right);
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        numEdit = (EditText) findViewById(R.id.numEdit);
        CustomApplication customApplication = ((CustomApplication) getApplication());
        String num = customApplication.user.num;
        // TextUtils.isEmpty is true for both null and "", so either one counts as not set yet.
        if (TextUtils.isEmpty(num)) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setText(R.string.save);
            rightBtn.setOnClickListener(this);
        } else {
            // Only in this branch is the field disabled and the save button left without a
            // listener, so a set number cannot be resubmitted from here.
            numEdit.setEnabled(false);
            numEdit.setText(num);
            // Inflated with no parent because the view goes into the dialog rather than into this
            // layout.
            View view = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
            assert view != null;
            ((TextView) view.findViewById(R.id.dialog_text)).setText("家人号只能设置一次，不能再次进行修改");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setView(view);
            // A null listener means the button only dismisses the dialog.
            alertDialog.setPositiveButton("确定", null);
            alertDialog.show();
        }
        title.setText(R.string.fm_number_setting);
    }

    @Override
    public void onClick(View view) {
        // Clicks from other view ids do nothing. The right button has this listener only when no
        // number was stored, so onSave runs only in that case.
        switch (view.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.actionbar_right:
                onSave();
                break;
        }
    }

    private void onSave() {
        Editable numEditable = numEdit.getText();
        assert numEditable != null;
        // Trimmed so input made only of spaces is caught by the empty check below.
        String num = numEditable.toString().trim();
        if (TextUtils.isEmpty(num)) {
            Toast.makeText(this, "请输入家人号", Toast.LENGTH_LONG).show();
        } else {
            boolean bValid = RegExpValidator.IsNumOrLetter(num);
            if (!bValid) {
                Toast.makeText(this, R.string.fm_number_error, Toast.LENGTH_LONG).show();
            } else {
                doSave(num);
            }
        }
    }

    private void doSave(final String num) {
        showProgress(R.string.is_commiting);
        CommunityHttpClient.setfamilynum(this, num, new CommunityHttpResponseHandler<ErrorEntity>() {
            @Override
            public void onSuccess(ErrorEntity response) {
                closeProgress();
                Toast.makeText(FamilyNumSettingActivity.this, "操作成功", Toast.LENGTH_LONG).show();
                // Locks the screen the same way as the already-set branch of onCreate.
                numEdit.setEnabled(false);
                rightBtn.setVisibility(View.INVISIBLE);
                CustomApplication customApplication = ((CustomApplication) getApplication());
                UserEntity user = customApplication.user;
                // Changes the shared user object in place and then caches it, so the next time
                // this screen opens it takes the read-only branch.
                user.num = num;
                customApplication.cacheUser(user);
            }

            @Override
            public void onFailure(ErrorEntity errorInfo) {
                closeProgress();
                Toast.makeText(FamilyNumSettingActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
                //返回码为000001时，使当前用户失效
                if (errorInfo.errCode.equals("000001")) {
                    CustomApplication application = (CustomApplication) getApplication();
                    application.invalidUser(FamilyNumSettingActivity.this);
                }
            }

            // Failures without an ErrorEntity dismiss the progress dialog and show a generic
            // message.
            @Override
            public void onFailure(Object errorInfo) {
                closeProgress();
                Toast.makeText(FamilyNumSettingActivity.this, "操作失败", Toast.LENGTH_LONG).show();
            }
        });
    }
}
