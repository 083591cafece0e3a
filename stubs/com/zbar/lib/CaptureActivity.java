/*
 * Stand-in for the ZBar QR scanner's CaptureActivity (a camera stand-in, no camera). The person
 * types the text a scan would give; the button opens main.scanWebViewActivity on that text as its
 * url, with the signed-in user's token (scanWebViewActivity loads the page only when the token
 * matches), and closes this screen.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.main.scanWebViewActivity;

public class CaptureActivity extends Activity {

    private EditText scanText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        scanText = new EditText(this);
        scanText.setHint("二维码内容");
        Button button = new Button(this);
        button.setText("确定");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResult(scanText.getText().toString().trim());
            }
        });
        layout.addView(scanText);
        layout.addView(button);
        setContentView(layout);
    }

    private void handleResult(String result) {
        // 扫描不会给出空结果
        if (TextUtils.isEmpty(result)) {
            return;
        }
        Intent intent = new Intent(this, scanWebViewActivity.class);
        intent.putExtra("url", result);
        intent.putExtra("title", "扫描结果");
        CustomApplication application = (CustomApplication) getApplication();
        if (application.user != null) {
            intent.putExtra("token", application.user.token);
        }
        startActivity(intent);
        finish();
    }
}
