/*
 * Bottom input bar that posts an album photo comment or a reply. onSend reads the trimmed text and
 * starts the request with the record_id and id kept by TalkReplyView. The progress dialog spans
 * the request, and each of the three callbacks closes it; on success the new comment goes to the
 * listener, if one is set.
 */
package com.zalvavan.jiajiabang.albums;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Toast;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.CommentEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;

/**
 * 相片评论输入栏: TalkReplyView with the album comment request. commentId 0 is a plain comment,
 * otherwise a reply to that comment. The new comment is handed to the listener.
 */
public class CommentView extends TalkReplyView {

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passes null for the two extra arguments of the TalkReplyView overload, so only the reply
     * name, record, comment id and keyboard flag are set.
     */
    public void showCommentView(String replyName, int record_id, int commentId, boolean bShowKeyboard) {
        showCommentView(replyName, record_id, commentId, null, null, bShowKeyboard);
    }

    @Override
    protected void onSend() {
        String commentStr = editText.getText().toString().trim();
        // Blank or whitespace-only input sends nothing and leaves the bar open.
        if (!TextUtils.isEmpty(commentStr)) {
            showProgress(R.string.is_commiting);
            CommunityHttpClient.comment(getContext(), record_id, id, commentStr, new CommunityHttpResponseHandler<CommentEntity>() {

                @Override
                public void onSuccess(CommentEntity response) {
                    closeProgress();
                    if (listener != null) {
                        listener.onSendSuccess(response);
                    }
                }

                @Override
                public void onFailure(ErrorEntity errorInfo) {
                    closeProgress();
                    Toast.makeText(getContext(), errorInfo.errMsg, Toast.LENGTH_LONG).show();
                    // Code "000001" ends the session. The context is cast to PhotoDetailActivity,
                    // so this view must sit in that activity or the cast throws.
                    if (errorInfo.errCode.equals("000001")) {
                        // 需要重新登录
                        CustomApplication app = (CustomApplication) ((PhotoDetailActivity) getContext())
                                .getApplication();
                        app.invalidUser(getContext());
                    }
                }

                // Failures of any other kind only close the dialog, with no message.
                @Override
                public void onFailure(Object errorInfo) {
                    closeProgress();
                }
            });
            // 请求发出后即关闭输入栏
            hideCommmentView();
        }
    }
}
