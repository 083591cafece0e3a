/*
 * Lets the user set this month's budget and sends it to the server. onCreate wires the back and
 * save buttons and prefills the field from the "CURRENT_BUDGET" extra. It also installs a watcher
 * that caps any typed value above 100000000 by rewriting the field and showing a dialog. onSave
 * checks that the trimmed text is non-empty, numeric and non-zero, shows a progress indicator and
 * posts the text through CommunityHttpClient.budget. On success it returns RESULT_OK and finishes;
 * on failure it shows the server message and, for code "000001", calls the application's
 * invalidUser.
 */
package com.zalvavan.jiajiabang.housekeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.zalvavan.jiajiabang.main.HouseKeeperFragment;
import com.zalvavan.jiajiabang.models.ErrorEntity;

/** 设定本月预算
 */
public class SetBudgetActivity extends ActionBarFragmentActivity implements View.OnClickListener {
    //～～～变量～～～//
    EditText budgetEdit;
    //～～～声明周期～～～//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_budget);
        //标题栏
        Button leftBtn = (Button)findViewById(R.id.actionbar_left);
        Button rightBtn = (Button)findViewById(R.id.actionbar_right);
        TextView title = (TextView)findViewById(R.id.actionbar_title);
        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.save);
        rightBtn.setOnClickListener(this);
        title.setText(R.string.this_month_budget);
        budgetEdit = (EditText) findViewById(R.id.budgetEdit);
        budgetEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every edit, including the setText calls in this class; after
                // clamping, the text "100000000" is no longer above the cap, so the nested
                // callback changes nothing.
                String inputStr = s.toString().trim();
                if(!TextUtils.isEmpty(inputStr)) {
                    try {
                        double d = Double.valueOf(inputStr);
                        // For example, typing "100000001" parses to a value above the cap, so the
                        // field is overwritten with the cap and a tip dialog opens.
                        if(d>100000000) {
                            budgetEdit.setText("100000000");
                            // Moving the caret to the end after setText means further typing
                            // appends instead of landing at the start.
                            int pos = budgetEdit.length();
                            Editable etext = budgetEdit.getText();
                            assert etext != null;
                            Selection.setSelection(etext, pos);
                            LayoutInflater layoutInflater = SetBudgetActivity.this.getLayoutInflater();
                            View alertDialogLayoutView = layoutInflater.inflate(R.layout.alert_dialog_text, null);
                            assert alertDialogLayoutView != null;
                            TextView tipsText = (TextView)alertDialogLayoutView.findViewById(R.id.dialog_text);
                            tipsText.setText("最高可记录一亿金额");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetBudgetActivity.this);
                            alertDialog.setView(alertDialogLayoutView);
                            alertDialog.setPositiveButton("确定", null);
                            alertDialog.show();
                        }
                    } catch(NumberFormatException e) {
                        // A partial entry such as "." fails to parse, so this toast shows on that
                        // keystroke and the text is left as typed.
                        Toast.makeText(SetBudgetActivity.this, "请输入数字", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        String currentBudgetStr = getIntent().getStringExtra("CURRENT_BUDGET");
        if(!TextUtils.isEmpty(currentBudgetStr)) {
            assert currentBudgetStr != null;
            // The incoming value may carry grouping commas, e.g. "1,500.00", which Double.valueOf
            // cannot parse; stripping them gives "1500.00".
            currentBudgetStr = currentBudgetStr.replaceAll(",","");
            double d = Double.valueOf(currentBudgetStr);
            if(d != 0) {
                //0代表未设过预算
                budgetEdit.setText(currentBudgetStr);
                // The caret is placed after the prefilled value so the user can edit from the end.
                int pos = budgetEdit.length();
                Editable etext = budgetEdit.getText();
                assert etext != null;
                Selection.setSelection(etext,pos);
            }
        }
    }
    //～～～按钮响应~~~//
    @Override
    public void onClick(View v) {
        // The back button just closes the screen with no result; the save button runs validation
        // and the request.
        switch(v.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.actionbar_right:
                onSave();
                break;
        }
    }
    /**
     * Validates the field and, only if it passes, sends the trimmed text as typed; the parsed
     * double is used only for the checks.
     */
    private void onSave() {
        Editable budgetEditable = budgetEdit.getText();
        assert budgetEditable != null;
        String budgetStr = budgetEditable.toString().trim();
        if(TextUtils.isEmpty(budgetStr)) {
            Toast.makeText(this,"请设置金额",Toast.LENGTH_LONG).show();
        } else {
            try {
                // Values that parse to zero, such as "0" or "0.00", are rejected before any
                // request is made.
                double d = Double.valueOf(budgetStr);
                if(d==0) {
                    Toast.makeText(this,"设置金额不能为0",Toast.LENGTH_LONG).show();
                    return ;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(this,"请输入数字",Toast.LENGTH_LONG).show();
                return ;
            }
            showProgress(R.string.is_commiting);
            CommunityHttpClient.budget(this,budgetStr, new CommunityHttpResponseHandler<ErrorEntity>() {
                @Override
                public void onSuccess(ErrorEntity response) {
                    closeProgress();
                    Toast.makeText(SetBudgetActivity.this,"设置成功!",Toast.LENGTH_LONG).show();
                    //告诉父界面：本月需要修改
                    Intent intent = new Intent(SetBudgetActivity.this, HouseKeeperFragment.class);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onFailure(ErrorEntity errorInfo) {
                    closeProgress();
                    Toast.makeText(SetBudgetActivity.this,errorInfo.errMsg,Toast.LENGTH_LONG).show();
                    // Error code "000001" is the one case that goes on to the application's
                    // invalidUser after the toast.
                    if(errorInfo.errCode.equals("000001")) {
                        CustomApplication app = (CustomApplication)getApplication();
                        app.invalidUser(SetBudgetActivity.this);
                    }
                }

                @Override
                public void onFailure(Object errorInfo) {
                    // A failure that is not an ErrorEntity only hides the progress indicator and
                    // shows no message.
                    closeProgress();
                }
            });
        }
    }
}
