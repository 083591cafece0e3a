/*
 * Changes the current user's password. onCreate takes uid from the application's user and sets up
 * the inherited title and action views, with the action running onModify. onModify checks the
 * three fields in order, and doModify posts the old and new passwords and userId to
 * "/user/editpass". A result code of 200 or 201 stores the new password through XAccount and then
 * calls ExitAppUtil.exitApp. Any other code shows the server's message in a MessageDialog.
 */
package com.zalvavan.jiajiabang.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.utils.ExitAppUtil;
import com.zalvavan.jiajiabang.views.MessageDialog;

/**
 * 描述：修改密码
 */
public class ModifyPwdActivity extends ActionBarFragmentActivity {


    /**
     * Stays null if getApplication returned null, and is then sent as the "userId" value as is.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_pwd, 4);
        CustomApplication customApplication = (CustomApplication) getApplication();
        if (customApplication != null) {
            userId = customApplication.user.uid;
        }
        initTitleView();
    }

    private void initTitleView() {
        // title and action are inherited from ActionBarFragmentActivity and are used here only
        // after setContentView has run.
        title.setText("密码修改");
        action.setVisibility(View.VISIBLE);
        action.setText("完成");
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onModify();
            }
        });
    }

    private void onModify() {
        EditText pwdEdit = (EditText) findViewById(R.id.pwdEdit);
        EditText newPwdEdit = (EditText) findViewById(R.id.newPwdEdit);
        EditText pwdConfirmEdit = (EditText) findViewById(R.id.pwdConfirmEdit);
        Editable pwdEditable = pwdEdit.getText();
        assert pwdEditable != null;
        // Only pwd is final at its declaration; newPwd is assigned later from the second field.
        final String pwd = pwdEditable.toString().trim(), newPwd;
        Editable newPwdEditable = newPwdEdit.getText();
        assert newPwdEditable != null;
        newPwd = newPwdEditable.toString().trim();
        Editable pwdConfirmEditable = pwdConfirmEdit.getText();
        assert pwdConfirmEditable != null;
        String confirmPwd = pwdConfirmEditable.toString().trim();
        // Only the first empty field is reported, checked in the order current, new, confirmation.
        if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(this, "请输入当前密码", Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(newPwd)) {
                Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "请输入确认新密码", Toast.LENGTH_LONG).show();
            }
        } else if (!newPwd.equals(confirmPwd)) {
            Toast.makeText(this, "输入的两次新密码不相同", Toast.LENGTH_LONG).show();
        } else if (newPwd.length() > 16 || newPwd.length() < 6) {
            Toast.makeText(this, "新密码长度不正确", Toast.LENGTH_LONG).show();
        } else {
            doModify(pwd, newPwd);
        }
    }

    private void doModify(final String pwd, final String newPwd) {
        showProgress(R.string.is_commiting);
        // The last argument alternates keys and values, giving three pairs: oldpass, newpass and
        // userId.
        HttpClientManager.postRequest(this, "/user/editpass", new HttpClientHandler(new HttpHandlerMessageBaseEntity()) {
            @Override
            protected void handleMessage(HttpHandlerMessageBaseEntity message) {
                closeProgress();
                int result = message.getResultCode();
                switch (result) {
                    // Codes 200 and 201 are handled the same way.
                    case 200:
                        storePassWord(newPwd);
                        ExitAppUtil.exitApp(getApplication(), 2);
                        break;
                    case 201:
                        storePassWord(newPwd);
                        ExitAppUtil.exitApp(getApplication(), 2);
                        break;
                    default:
                        MessageDialog.show(ModifyPwdActivity.this, message.getResultMsg());
                        break;
                }
            }
        }, new String[]{"oldpass", pwd, "newpass", newPwd, "userId", userId});
    }


    private void storePassWord(String password) {
        // Keeps the stored login and face and replaces only the password.
        XAccount acc = XAccount.load(this);
        XAccount.storage(this, acc.login, password, acc.face);
    }

}
