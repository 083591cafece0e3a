/*
 * Edits the amount of one bill record whose id comes from the launching intent's "id" extra.
 * onSave checks the typed amount, then sends it with the id through CommunityHttpClient.update. On
 * success it returns RESULT_OK, which BillDetailActivity handles under request 2017 to reload its
 * list.
 */
package com.zalvavan.jiajiabang.housekeeper;

import android.content.Intent;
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
 * 修改某一条账单
 */
public class ModifyBillItemActivity extends ActionBarFragmentActivity
        implements View.OnClickListener {
    
    /**
     * Record id from the intent. The default 0 means it is missing, and the screen closes with a
     * toast.
     */
    int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_bill_item);

        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        Button rightBtn = (Button) findViewById(R.id.actionbar_right);
        TextView title = (TextView) findViewById(R.id.actionbar_title);

        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.save);
        rightBtn.setOnClickListener(this);
        title.setText("修改金额");
        
        id = getIntent().getIntExtra("id", 0);
        if(id == 0){
            Toast.makeText(this, "数据错误", Toast.LENGTH_LONG).show();
            finish();
        }
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.actionbar_left:
            finish();
            break;
        case R.id.actionbar_right:
            onSave();
            break;
        }
    }

    /**
     * Checks run in order: the trimmed text must be non-empty, parse as a double and not equal 0.
     * Each failure shows its own toast and returns before any request. The trimmed text, not the
     * parsed number, is sent: input " 12.50 " sends "12.50", "abc" fails parsing and "0.00" is
     * rejected as zero.
     */
    private void onSave() {
        EditText mmoneyEdit = (EditText) findViewById(R.id.moneyEdit);
        Editable moneyEditable = mmoneyEdit.getText();

        assert moneyEditable != null;
        String moneyStr = moneyEditable.toString().trim();
        if (TextUtils.isEmpty(moneyStr)) {
            Toast.makeText(ModifyBillItemActivity.this, "请设置金额",
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            try {
                double money = Double.valueOf(moneyStr);
                if (money == 0) {
                    Toast.makeText(ModifyBillItemActivity.this, "设置金额不能为0",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(ModifyBillItemActivity.this, "请输入数字",
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Every handler below closes the progress dialog opened here, whether the request succeeds
        // or fails.
        showProgress(R.string.is_commiting);
        CommunityHttpClient.update(this, moneyStr, id,
                new CommunityHttpResponseHandler<ErrorEntity>() {

                    @Override
                    public void onSuccess(ErrorEntity response) {
                        closeProgress();
                        Toast.makeText(ModifyBillItemActivity.this, "修改成功!",
                                Toast.LENGTH_LONG).show();
                        // The intent only carries the result back through setResult.
                        // BillDetailActivity reloads when it sees RESULT_OK for request 2017.
                        Intent intent = new Intent(ModifyBillItemActivity.this, BillDetailActivity.class);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                        closeProgress();
                        Toast.makeText(ModifyBillItemActivity.this,
                                errorInfo.errMsg, Toast.LENGTH_LONG).show();
                        // After showing the message, code 000001 passes this activity to
                        // CustomApplication.invalidUser. On any failure the screen stays open with
                        // the entered amount.
                        if (errorInfo.errCode.equals("000001")) {
                            CustomApplication application = (CustomApplication) getApplication();
                            application.invalidUser(
                                    ModifyBillItemActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Object errorInfo) {
                        // Other failures close the dialog silently, leaving the amount for another
                        // try.
                        closeProgress();
                    }
                });
    }
}
