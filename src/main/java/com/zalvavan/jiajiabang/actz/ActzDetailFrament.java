/*
 * Shows an activity's detail web page in a WebView, built from the activityId in the fragment
 * arguments and the logged-in user's uid. Link clicks are routed by shouldOverrideUrlLoading: tel:
 * links go to the dialer, http(s) links on the detail page's host stay in the WebView, and
 * anything else goes to an external ACTION_VIEW handler. The page calls back through the
 * myJsAndroid bridge, whose methods mostly post numbered messages to the handler, which starts
 * another screen or shows the progress. Progress is shown on each page start and closed on finish
 * or error.
 */
package com.zalvavan.jiajiabang.actz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;
import com.zbar.lib.CaptureActivity;

public class ActzDetailFrament extends BaseFragment {
    private View root;
    private WebView webView;
    private String loadUrl;
    private String userId;
    private String activityId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must carry activityId. The URL is built here, before any view exists, so
        // that initData can load it and isAppPage can read its host.
        activityId = getArguments().getString("activityId");
        CustomApplication customApplication = (CustomApplication) getActivity()
                .getApplication();
        userId = customApplication.user.uid;
        loadUrl = "http://203.0.113.10//ibsApp/page/activity/hdinfo.html?act_id="
                + activityId + "&userId=" + userId;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.activity_webview_m, container, false);
        initView();
        initData();
        // Applies a Configuration reset to defaults (font scale 1, other fields undefined) to the
        // shared Resources. It runs after the layout has been inflated.
        Resources res = getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return root;
    }

    private void initView() {
        this.root.findViewById(R.id.title_bar).setVisibility(View.GONE);
        webView = (WebView) root.findViewById(R.id.webView);
    }

    private void initData() {
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        JavaScriptObject jsObject = new JavaScriptObject();
        // The bridge is registered, and JavaScript is enabled a few lines later, before loadUrl,
        // so the first page can already call window.myJsAndroid.
        webView.addJavascriptInterface(jsObject, "myJsAndroid");
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()
                + Constants.CACHE_WEBVIEW;
        Log.i(cacheDirPath, "cacheDirPath=" + cacheDirPath);
        webView.getSettings().setDatabasePath(cacheDirPath);
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Message 1002 has no case in the handler, so it does nothing there. The visible
                // effect is closing the progress and, unless the activity is finishing, showing a
                // network-failure dialog.
                Message message = new Message();
                message.what = 1002;
                handler.sendMessage(message);
                closeProgress();
                if (!getActivity().isFinishing()) {
                    MessageDialog.show(getActivity(), "网络连接失败 ,请连接网络。");
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                                           Message resend) {
                // Always resends the POST data without asking the user.
                resend.sendToTarget();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A "tel:" anywhere in the URL sends it to the dialer. Returning true keeps the
                // WebView from loading the URL itself, and a missing app is only logged.
                if (url.indexOf("tel:") < 0) {
                    // Same-host http(s) pages load in this WebView with progress shown, and the
                    // method then falls through to return false.
                    if (isAppPage(url)) {
                        if (!getActivity().isFinishing()) {
                            showProgress(R.string.loading);
                            view.loadUrl(url);
                        }
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            Log.w(ActzDetailFrament.class.getName(), e);
                        }
                        return true;
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(ActzDetailFrament.class.getName(), e);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                closeProgress();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress(R.string.loading);
                super.onPageStarted(view, url, favicon);
            }
        });
        Log.i(ActzDetailFrament.class.getName(), loadUrl);
        webView.loadUrl(Constants.server(loadUrl));
    }

    private boolean isAppPage(String url) {
        // Compares against the host of loadUrl as built in onCreate, not the string passed through
        // Constants.server. For example, an https link to the same host returns true. A mailto:
        // link fails the scheme check and a link to another host fails the host check, so both
        // return false; a null host never matches.
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        String host = target.getHost();
        String appHost = Uri.parse(loadUrl).getHost();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(appHost);
    }

    private class JavaScriptObject {
        /**
         * JavascriptInterface methods run on a WebView background thread, so three of them post a
         * message to handler, which runs on the thread that created the fragment.
         */
        @JavascriptInterface
        public void openWebViewJsSysLoading() {
            Message message = new Message();
            message.what = 105;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void JsStopLoading() {
            closeProgress();
        }

        @JavascriptInterface
        public void jsStartLoading() {
            Message message = new Message();
            message.what = 2;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void searchQiandao() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 105 opens CaptureActivity with come_from_community set, 1 opens
            // ActzQiandaoActivity for this activityId, and 2 shows the progress unless the
            // activity is finishing; other codes are ignored.
            switch (msg.what) {
                case 105:
                    Intent captureIntent = new Intent(getActivity(),
                            CaptureActivity.class);
                    captureIntent.putExtra("come_from_community", true);
                    startActivity(captureIntent);
                    break;
                case 1:
                    Intent in = new Intent(getActivity(),
                            ActzQiandaoActivity.class);
                    in.putExtra("activityId", activityId);
                    startActivity(in);
                    break;
                case 2:
                    if (!getActivity().isFinishing()) {
                        showProgress(R.string.loading);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
