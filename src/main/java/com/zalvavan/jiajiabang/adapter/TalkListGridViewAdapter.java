/*
 * Binds TalkListEntity items from a list the caller owns to talk rows that show the nickname,
 * relative time, like count and content, with a like button. The current user's id is read from
 * the application once, when the adapter is built. A like tap opens a progress dialog and starts
 * InitThread, which posts to the server and reports a code to the hand Handler. The handler closes
 * the dialog and shows a toast, but it never changes the displayed count.
 */
package com.zalvavan.jiajiabang.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.TalkListHttp;
import com.zalvavan.jiajiabang.models.TalkListEntity;
import com.zalvavan.jiajiabang.utils.Utils;
import com.zalvavan.jiajiabang.views.CustomProgress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/***
 * 斑竹话题的Adapter
 * 
 */
public class TalkListGridViewAdapter extends BaseAdapter
{
    protected static final String TAG = "TalkListAdapter";
    private List<TalkListEntity> lists;                //话题列表
    private Activity mContext;
    private CustomProgress mCustomProgress;
    String userId;

    public TalkListGridViewAdapter(Activity context, List<TalkListEntity> lists)
    {

        mContext = context;
        this.lists = lists;
        // The application must be a CustomApplication whose user is non-null when the adapter is
        // built; the id is captured once and is not refreshed if the user changes.
        userId = ((CustomApplication) context.getApplication()).user.uid;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, while getItem and getView index the list directly.
        return lists != null ? lists.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return lists.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Row ids are just positions, so they shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder = null;
        final TalkListEntity talk = lists.get(position);
        // Views are looked up only for a newly inflated row and cached in the Holder tag for
        // recycled rows.
        if (convertView == null)
        {
            convertView = View.inflate(mContext, R.layout.talk_list_item, null);
            holder = new Holder();
            holder.user_image = (ImageView) convertView.findViewById(R.id.user_image);    //头像
            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);        //名字
            holder.time = (TextView) convertView.findViewById(R.id.time);                //时间
            holder.hit_num = (TextView) convertView.findViewById(R.id.hit_num);            //点赞数
            holder.message_info = (TextView) convertView.findViewById(R.id.message_info);//话题内容
            holder.dianzan = (ImageView) convertView.findViewById(R.id.dianzan);            //点赞
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        //点击点赞事件
        holder.dianzan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The listener is replaced on every bind, so the talk id it sends belongs to the
                // talk in this row now.
                showProgress(R.string.dianzan_loading);
                InitThread inithread = new InitThread(talk.getTalkId());    //耗时操作使用子线程
                inithread.start();

            }
        });

        // The time text comes from Utils.getDistanceDate applied to getTime() of the talk time,
        // not from the raw date.
        String talk_time = Utils.getDistanceDate(talk.getTalk_time().getTime());    //时间
        // Appending an empty string turns the number into text; setText with a bare int would be
        // read as a string resource id.
        holder.hit_num.setText(talk.getHitNu() + "");    //点赞数
        holder.user_name.setText(talk.getNickname());
        holder.time.setText(talk_time);
        // The content is set as it stands, with no hiding when it is empty.
        holder.message_info.setText(talk.getMessageInfo());

        return convertView;
    }

    /**
     * 显示加载进度
     */
    public void showProgress()
    {
        if (mCustomProgress == null)
        {
            mCustomProgress = CustomProgress.show(mContext, null, false, null);
        }
    }

    /**
     * 显示加载进度的对话框
     * 
     * @param message
     */
    public void showProgress(String message)
    {
        // An existing dialog is reused: its message is updated and it is shown again.
        if (mCustomProgress == null)
        {
            mCustomProgress = CustomProgress.show(mContext, message, false, null);
        }
        else
        {
            mCustomProgress.setMessage(message);
            mCustomProgress.show();
        }
    }

    public void showProgress(int resId)
    {
        String message = mContext.getString(resId);
        showProgress(message);
    }

    /**
     * 关闭加载进度
     */
    public void closeProgress()
    {
        // Clearing the field makes the next showProgress build a new dialog.
        if (mCustomProgress != null)
        {
            mCustomProgress.dismiss();
            mCustomProgress = null;
        }
    }

    /**
     * 主界面进行点赞操作的Handler
     */
    Handler hand = new Handler()
    {
        // Bound to the looper of the thread that built the adapter, so results from InitThread
        // reach the UI there. On success only a toast is shown; the row keeps the count it was
        // last bound with.
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    closeProgress();
                    Toast.makeText(mContext, "您已经点过赞了,不能再点!", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    closeProgress();
                    Toast.makeText(mContext, "点赞成功!", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    closeProgress();
                    Toast.makeText(mContext, "参数错误!", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    closeProgress();
                    Toast.makeText(mContext, "网络异常!", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        };
    };

    /**
     * 点赞的数据提交线程
     */
    class InitThread extends Thread
    {
        int talkId;

        public InitThread(int talkId)
        {
            this.talkId = talkId;
        }

        public void run()
        {
            // Performs the blocking like request off the UI thread and maps the reply: already
            // gives 0, ok gives 1, error_null gives 2 and exception gives 3.
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("userId", userId));
            nameValuePair.add(new BasicNameValuePair("talkId", talkId + ""));
            String flag = new TalkListHttp().httpTalkDianZan("http://203.0.113.9/ibsApp/ibs/praiseTalk", nameValuePair);

            // what starts at 0, so any other reply, null included, shows the already-liked toast.
            Message msg = new Message();
            if ("already".equals(flag))
            {
                msg.what = 0;
            }
            else if ("ok".equals(flag))
            {
                msg.what = 1;
            }
            else if ("error_null".equals(flag))
            {
                msg.what = 2;
            }
            else if ("exception".equals(flag))
            {
                msg.what = 3;
            }
            hand.sendMessage(msg);
        }
    }

    // 优化的Holder
    class Holder
    {
        /**
         * Row views cached as the convertView tag and filled by getView.
         */
        ImageView user_image;
        TextView user_name, time, hit_num, message_info;
        GridView images_GridView;
        ImageView dianzan;
    }
}
