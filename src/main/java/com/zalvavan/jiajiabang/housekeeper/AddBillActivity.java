/*
 * Lets the user record one bill: an amount typed into a text field, a category chosen from seven
 * buttons, and a date and time picked from a wheel dialog opened by tapping the title. The year,
 * month, day, hour and minute fields start at the current time and are replaced when the picker is
 * confirmed. On save, onSave validates the amount, builds a "year-month-day HH:mm" string from
 * those fields and sends it with the amount and curSortId through CommunityHttpClient.detail. On
 * success, the intent extra read into fromWhere decides whether a result is set and the screen
 * closes.
 */
package com.zalvavan.jiajiabang.housekeeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.main.HouseKeeperFragment;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.timewidget.ScreenInfo;
import com.zalvavan.jiajiabang.timewidget.WheelMain;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.Calendar;

public class AddBillActivity extends ActionBarFragmentActivity implements View.OnClickListener {

    /**
     * Selected bill time; month is kept 1-based (January is 1) because onCreate adds one to
     * Calendar.MONTH.
     */
    int year;
    int month;
    int day;
    int hour;
    int minute;

    TextView title;
    ImageView curStateImgView;
    EditText editText;

    /**
     * Rebuilt on every selectTime call and read back only by that dialog's confirm button.
     */
    WheelMain wheelMain;

    /**
     * Category id sent with the bill, from 1 to 7 in onClick; the default of 1 matches the income
     * button.
     */
    int curSortId = 1;
    /**
     * Comes from the "FROM_WHERE_INTO_ADD_BILL" extra, defaulting to 0; only 2008, 2013 and 2014
     * make a successful save set a result and finish.
     */
    int fromWhere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_bill);

        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        Button rightBtn = (Button) findViewById(R.id.actionbar_right);
        title = (TextView) findViewById(R.id.actionbar_title);

        // Clears the LEFT_OF and RIGHT_OF anchors (0 means no anchor) and sets CENTER_HORIZONTAL
        // (-1 is RelativeLayout.TRUE), so the wrap-content title sits centred between the action
        // bar buttons.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) title
                .getLayoutParams();
        assert param != null;
        param.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        param.addRule(RelativeLayout.LEFT_OF, 0);
        param.addRule(RelativeLayout.RIGHT_OF, 0);
        param.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

        title.setLayoutParams(param);

        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);

        rightBtn.setVisibility(View.VISIBLE);

        rightBtn.setText(R.string.save);
        rightBtn.setOnClickListener(this);

        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March comes back as 2 and is stored as 3.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);

        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        StringBuilder sb = new StringBuilder();

        sb
                .append(year)
                .append("-")
                .append(month)
                .append("-")
                .append(day);

        // The date is shown without zero padding, so month 3 and day 5 appear as "3-5" at the end
        // of the title.
        title.setText(sb.toString());
        Drawable drawable = getResources().getDrawable(R.drawable.gj_xiaoxin);
        //在title控件的右边添加图标
        int padding = getResources().getDimensionPixelSize(R.dimen.dp5);
        assert drawable != null;
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its own minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        title.setCompoundDrawables(null, null, drawable, null);
        title.setCompoundDrawablePadding(padding);
        // Tapping the title opens the date and time picker through onClick.
        title.setOnClickListener(this);

        curStateImgView = (ImageView) findViewById(R.id.curStateImgView);

        editText = (EditText) findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Runs on every edit, including the edit made by setText below; leading and
                // trailing spaces are ignored.
                String inputStr = charSequence.toString().trim();
                if (!TextUtils.isEmpty(inputStr)) {
                    try {
                        double value = Double.valueOf(inputStr);
                        // Any amount above 100000000 is replaced by exactly 100000000. The nested
                        // call that setText triggers sees a value that is not greater, so it stops
                        // there.
                        if (value > 100000000) {//一亿
                            editText.setText("100000000");
                            int position = editText.length();
                            Editable editable = editText.getText();
                            assert editable != null;
                            // setText puts the cursor at the start, so it is moved back to the end
                            // for further typing.
                            Selection.setSelection(editable, position);
                            View builderView = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
                            assert builderView != null;
                            TextView dialogTitle = (TextView) builderView.findViewById(R.id.dialog_text);
                            dialogTitle.setText("最高可记录一亿金额");
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(AddBillActivity.this);
                            alertDialog.setView(builderView);
                            alertDialog.setPositiveButton("确定", null);
                            alertDialog.show();
                        }
                    } catch (NumberFormatException e) {
                        MessageDialog.show(AddBillActivity.this, "请输入数字");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // All seven category views report to onClick, which swaps curSortId and the preview icon.
        findViewById(R.id.income).setOnClickListener(this);
        findViewById(R.id.food).setOnClickListener(this);
        findViewById(R.id.contact).setOnClickListener(this);
        findViewById(R.id.traffic).setOnClickListener(this);
        findViewById(R.id.entertainment).setOnClickListener(this);
        findViewById(R.id.shopping).setOnClickListener(this);
        findViewById(R.id.other).setOnClickListener(this);

        fromWhere = getIntent().getIntExtra("FROM_WHERE_INTO_ADD_BILL", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                finish();
                break;
            case R.id.actionbar_title:
                selectTime();
                break;
            case R.id.actionbar_right:
                onSave();
                break;
            // Each category stores its id (income 1 through other 7) and shows the matching icon
            // in curStateImgView.
            case R.id.income:
                curSortId = 1;
                curStateImgView.setImageResource(R.drawable.xiaoshouru);
                break;
            case R.id.food:
                curSortId = 2;
                curStateImgView.setImageResource(R.drawable.xiaoyongcan);
                break;
            case R.id.contact:
                curSortId = 3;
                curStateImgView.setImageResource(R.drawable.xiaorenqing);
                break;
            case R.id.traffic:
                curSortId = 4;
                curStateImgView.setImageResource(R.drawable.xiaojiaotong);
                break;
            case R.id.entertainment:
                curSortId = 5;
                curStateImgView.setImageResource(R.drawable.xiaoyouxi);
                break;
            case R.id.shopping:
                curSortId = 6;
                curStateImgView.setImageResource(R.drawable.xiaogouwu);
                break;
            case R.id.other:
                curSortId = 7;
                curStateImgView.setImageResource(R.drawable.xiaoqita);
                break;
            default:
                break;
        }
    }

    private void onSave() {

        Editable editable = editText.getText();

        assert editable != null;

        String money = editable.toString().trim();

        // Whitespace-only input counts as empty after the trim, so no request is sent.
        if (TextUtils.isEmpty(money)) {
            MessageDialog.show(this, "请输入金额");
            return;
        }

        // only checks that the amount is a number
        try {
            // The parsed value is dropped; the trimmed text itself is what gets sent, so
            // "00012.50" goes out unchanged.
            Double.valueOf(money);
        } catch (NumberFormatException e) {
            MessageDialog.show(this, "请输入数字");
            return;
        }

        // Hides the soft keyboard before the progress indicator appears, but only if some view
        // holds focus.
        View currentFocus = getCurrentFocus();

        if (null != currentFocus) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Every callback below calls closeProgress, so the indicator ends on success and on both
        // failure paths.
        showProgress(R.string.is_commiting);

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append(year)
                .append("-")
                .append(month)
                .append("-")
                .append(day)
                .append(" ");

        // Only the time is zero-padded: hour 9 and minute 5 give "09:05", while the date part
        // keeps single digits, as in "3-5 09:05".
        boolean needPreAddZeroOfHour = hour < 10;
        boolean needPreAddZeroOfMinute = minute < 10;

        if (needPreAddZeroOfHour) {
            stringBuilder.append("0");
        }

        stringBuilder
                .append(hour)
                .append(":");

        if (needPreAddZeroOfMinute) {
            stringBuilder.append("0");
        }

        stringBuilder
                .append(minute);

        // The amount string, the category id and the assembled time string are passed together;
        // replies come back through the handler.
        CommunityHttpClient.detail(
                this,
                money,
                curSortId,
                stringBuilder.toString(),
                new CommunityHttpResponseHandler<ErrorEntity>() {
                    @Override
                    public void onSuccess(ErrorEntity response) {
                        closeProgress();
                        MessageDialog.show(AddBillActivity.this, "操作成功");

                        // For any other fromWhere value, including the default 0, the success
                        // message is shown but the screen stays open with no result set.
                        if (fromWhere == 2008) {
                            Intent intent = new Intent(AddBillActivity.this, HouseKeeperFragment.class);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (fromWhere == 2013) {
                            Intent intent = new Intent(AddBillActivity.this, BillDetailActivity.class);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (fromWhere == 2014) {
                            Intent intent = new Intent(AddBillActivity.this, YearBillDetailActivity.class);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                        closeProgress();
                        MessageDialog.show(AddBillActivity.this, errorInfo.errMsg);
                        // Only error code "000001" goes further than the message and calls
                        // invalidUser on the application object.
                        if (errorInfo.errCode.equals("000001")) {
                            CustomApplication customApplication = (CustomApplication) getApplication();
                            customApplication.invalidUser(AddBillActivity.this);
                        }
                    }

                    // The other failure overload only hides the progress indicator and shows no
                    // message.
                    @Override
                    public void onFailure(Object obj) {
                        closeProgress();
                    }
                }
        );
    }

    /**
     * Each call inflates a new picker view and a new WheelMain, so the wheel always starts at the
     * last confirmed time.
     */
    private void selectTime() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View timepickerView = inflater.inflate(R.layout.timepicker, null);
        ScreenInfo screenInfo = new ScreenInfo(AddBillActivity.this);
        wheelMain = new WheelMain(timepickerView, true);
        wheelMain.screenheight = screenInfo.getHeight();
        // Month is passed less one, in the same zero-based form Calendar.MONTH uses, while year,
        // day, hour and minute are passed unchanged.
        wheelMain.initDateTimePicker(year, month - 1, day, hour, minute);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(timepickerView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The wheel values overwrite the fields onSave reads, so the bill time changes
                // only when the user confirms here. The title is then rebuilt in the same unpadded
                // year-month-day form.
                year = wheelMain.getYear();
                month = wheelMain.getMonth();
                day = wheelMain.getDay();

                hour = wheelMain.getHour();
                minute = wheelMain.getMins();

                StringBuilder sb = new StringBuilder();

                sb
                        .append(year)
                        .append("-")
                        .append(month)
                        .append("-")
                        .append(day);

                title.setText(sb.toString());
            }
        });
        // Cancelling leaves the fields and the title unchanged.
        builder.setNegativeButton("取消", null);

        AlertDialog timepickerDialog = builder.create();
        // Gravity is set before show so the picker dialog appears at the bottom of the screen.
        timepickerDialog.getWindow().setGravity(Gravity.BOTTOM);
        timepickerDialog.show();
    }
}
