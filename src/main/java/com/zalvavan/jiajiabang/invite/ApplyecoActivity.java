/*
 * Shows a form for applying as a broker with real name and ID card number. It switches between a
 * new application, an edit of an earlier one and a read-only view, depending on the status the
 * server reports. onCreate takes the phone number from the XAccount login and the user id from the
 * launching intent, binds the views and starts InitData. InitData loads the existing record and
 * hands it to ChangeStatus. The shared status field decides both what ChangeStatus shows and which
 * request onapply sends. Each successful submission reloads the record, so the screen follows the
 * new status.
 */
package com.zalvavan.jiajiabang.invite;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.asynchttp.HttpClientHandler;
import com.zalvavan.jiajiabang.asynchttp.HttpClientManager;
import com.zalvavan.jiajiabang.asynchttp.HttpHandlerMessageBaseEntity;
import com.zalvavan.jiajiabang.entity.RecommendBrokerEntity;
import com.zalvavan.jiajiabang.messages.XAccount;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.List;

/**
 * 申请成为经纪人页面
 */
@SuppressLint("HandlerLeak")
public class ApplyecoActivity extends ActionBarFragmentActivity implements
        View.OnClickListener {

    private EditText applyname, applynum;

    private Button applybutton;

    private String applyphone2;

    private LinearLayout applysuccess, applying;

    /**
     * Record returned by the server; null until the first load succeeds.
     */
    private RecommendBrokerEntity applyecoEntity;

    /**
     * Starts at "0", so until the server reply arrives a submit is sent as a new application.
     */
    private String status = "0";

    int photoCount = 0;

    String imageName = "IMG_UPLOAD";

    String hdImageName = "HDIMG_UPLOAD";

    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applyeco, 4);
        XAccount acc = XAccount.load(this);
        // The logged-in account name is sent as brokerPhone in both submit requests.
        applyphone2 = acc.login;
        // Sent as "userId" in every request of this screen.
        uid = getIntent().getStringExtra("userId");
        intview();
        // Views must be bound before InitData and the visibility calls below, since both use them.
        findview();
        InitData();
        // Initial layout: both status panels hidden and the form editable, as for a first
        // application; ChangeStatus replaces this once the record loads.
        applying.setVisibility(View.GONE);
        applysuccess.setVisibility(View.GONE);
        applybutton.setVisibility(View.VISIBLE);
        applybutton.setOnClickListener(this);
        applyname.setOnClickListener(this);
        applynum.setOnClickListener(this);
        applyname.setEnabled(true);
        applynum.setEnabled(true);
    }

    /**
     * Copies the record into the fields and sets the layout from its status. "1" shows the success
     * panel and locks the form without a button, "2" reopens the form for editing, and "0" shows
     * the pending panel and locks the form. Any other status changes only the text.
     */
    public void ChangeStatus() {
        if (applyecoEntity != null) {
            applyname.setText(applyecoEntity.getBrokerName());
            applynum.setText(applyecoEntity.getCardId());
            status = applyecoEntity.getStatus();
            if (status.equals("1")) {
                applysuccess.setVisibility(View.VISIBLE);
                applying.setVisibility(View.GONE);
                applybutton.setVisibility(View.GONE);
                applyname.setEnabled(false);
                applynum.setEnabled(false);
            }
            if (status.equals("2")) {
                applying.setVisibility(View.GONE);
                applysuccess.setVisibility(View.GONE);
                applybutton.setVisibility(View.VISIBLE);
                applybutton.setOnClickListener(this);
                applyname.setOnClickListener(this);
                applynum.setOnClickListener(this);
                applyname.setEnabled(true);
                applynum.setEnabled(true);
            }
            if (status.equals("0")) {
                applysuccess.setVisibility(View.GONE);
                applying.setVisibility(View.VISIBLE);
                applybutton.setVisibility(View.GONE);
                applyname.setEnabled(false);
                applynum.setEnabled(false);
            }
        }
    }

    private void InitData() {
        showProgress();
        // Loads the broker record for uid; the handler runs after the response and closes the
        // progress indicator first.
        HttpClientManager.postRequest(ApplyecoActivity.this,
                "getRecommendBrokerdatailNew", new HttpClientHandler(
                new RecommendBrokerEntity()) {
            @Override
            protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                    // Code 200 carries the record as the first data element.
                    case 200:
                        List<Object> datas = message.getData();
                        if (datas != null) {
                            applyecoEntity = (RecommendBrokerEntity) datas
                                    .get(0);
                            ChangeStatus();
                        }
                        break;
                    // Code 20000 is passed over with no dialog, leaving the layout and status as
                    // they were.
                    case 20000:
                        break;
                    // Any other code shows the server's message.
                    default:
                        MessageDialog.show(ApplyecoActivity.this,
                                message.getResultMsg());
                        break;
                }
            }
        }, "userId", uid);
    }

    private void intview() {

        title.setText("申请成为经纪人");

    }

    private void findview() {

        applyname = (EditText) findViewById(R.id.apply_name);
        applynum = (EditText) findViewById(R.id.apply_num);
        applybutton = (Button) findViewById(R.id.apply_button);
        applysuccess = (LinearLayout) findViewById(R.id.aeco_apply_success);
        applying = (LinearLayout) findViewById(R.id.aeco_applying);
    }

    @Override
    public void onClick(View arg0) {
        // Only the apply button has a case; clicks on the two text fields also arrive here but do
        // nothing.
        int id = arg0.getId();
        switch (id) {
            case R.id.apply_button:
                onapply();
                break;


        }
    }

    public void onapply() {
        String applynamex = applyname.getText().toString().trim();
        String applynumx = applynum.getText().toString().trim();
        // Checks run in order and stop at the first failure: empty name, then a name rejected by
        // Utils.checkZhifubao (same prompt as empty), then an empty ID number, then
        // Utils.IDCardValidate.
        if (TextUtils.isEmpty(applynamex)) {
            MessageDialog.show(this, "请输入真实姓名");
            return;
        } else if (!Utils.checkZhifubao(applynamex)) {
            MessageDialog.show(this, "请输入真实姓名");
            return;
        } else if (TextUtils.isEmpty(applynumx)) {
            MessageDialog.show(this, "请输入身份证号码");
            return;
        } else if (!Utils.IDCardValidate(applynumx)) {
            MessageDialog.show(this, "请输入正确的身份证号码");
            return;
        }
        // The loaded status picks the request: "2" edits the existing application, "0" submits a
        // new one, and any other value, such as "1", sends nothing.
        if (status.equals("2")) {
            updataapply(uid, applynamex, applynumx);
        } else if (status.equals("0")) {
            doapply(uid, applynamex, applynumx);
        }
    }

    // 更改申请经纪人
    private void updataapply(String uid, String applynamex, String applynumx) {
        // Sends userId, brokerName, brokerPhone (the logged-in account) and cardId as alternating
        // name and value arguments.
        showProgress(R.string.is_commiting);
        HttpClientManager.postRequest(ApplyecoActivity.this,
                "updateRecommendBrokerdatailNew", new HttpClientHandler(
                new HttpHandlerMessageBaseEntity()) {
            @Override
            protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                    // An edit succeeds with code 201; the record is then reloaded so that
                    // ChangeStatus shows the new state.
                    case 201:
                        MessageDialog.show(ApplyecoActivity.this,
                                "修改成功，请耐心等待审核");
                        InitData();
                        break;
                    default:
                        MessageDialog.show(ApplyecoActivity.this,
                                message.getResultMsg());
                        break;
                }
            }
        }, "userId", uid, "brokerName", applynamex, "brokerPhone",
                applyphone2, "cardId", applynumx);

    }

    // 申请经纪人
    private void doapply(String uid, String applynamex, String applynumx) {
        showProgress(R.string.is_commiting);
        HttpClientManager.postRequest(ApplyecoActivity.this,
                "addRecommendBrokerNew", new HttpClientHandler(
                new HttpHandlerMessageBaseEntity()) {
            @Override
            protected void handleMessage(
                    HttpHandlerMessageBaseEntity message) {
                closeProgress();
                switch (message.getResultCode()) {
                    // A new application succeeds with code 202, not the edit's 201; any other code
                    // shows the server's message.
                    case 202:
                        MessageDialog.show(ApplyecoActivity.this,
                                "提交成功，请耐心等待审核");
                        InitData();
                        break;
                    default:
                        MessageDialog.show(ApplyecoActivity.this,
                                message.getResultMsg());
                        break;
                }
            }
        }, "userId", uid, "brokerName", applynamex, "brokerPhone",
                applyphone2, "cardId", applynumx);

    }


}
