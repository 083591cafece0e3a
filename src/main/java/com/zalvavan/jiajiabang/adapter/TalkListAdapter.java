/*
 * Binds talk entities to list rows and lets the user open a poster's profile, the talk's detail
 * page or a full-size image viewer, or like the talk. getView fills a recycled row through a
 * Holder and re-attaches every click listener on each bind, so each listener refers to the talk
 * now in that row. A like opens a progress dialog and runs InitThread, which posts to the server
 * and reports a code through the hand Handler. The handler closes the dialog, shows a toast and,
 * on success, refreshes the like label. The progress dialog is one shared field: it is reused
 * while it exists and rebuilt after closeProgress clears it.
 */
package com.zalvavan.jiajiabang.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.archive.PersonalProfileActivity;
import com.zalvavan.jiajiabang.bang.SearchImagesActivity;
import com.zalvavan.jiajiabang.entity.TalkInfoListEntity;
import com.zalvavan.jiajiabang.http.TalkListHttp;
import com.zalvavan.jiajiabang.messages.DataAdapter;
import com.zalvavan.jiajiabang.talk.TalkinfoActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.utils.CuttingBitmap;
import com.zalvavan.jiajiabang.views.CustomProgress;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/***
 * 斑竹话题列表的adapter
 * 
 */
public class TalkListAdapter extends DataAdapter<Object>
{
    protected static final String TAG = "TalkListAdapter";
    private Activity activity;
    private Activity mContext;
    private CustomProgress mCustomProgress;
    private ArrayList<String> mList = new ArrayList<String>();
    /**
     * Id of the current user, sent as the userId parameter of every like request.
     */
    String userId;
    
    /**
     * Both activities are stored, but the inflation, intents, dialogs and toasts in this class all
     * go through mContext.
     */
    public TalkListAdapter(Activity activity, Activity mContext, String userId)
    {
        this.activity = activity;
        this.mContext = mContext;
        this.userId = userId;
    }

    @Override
    public int getCount()
    {
        // dataSource comes from DataAdapter; a null source counts as an empty list instead of
        // throwing.
        return dataSource == null ? 0 : dataSource.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Every element of dataSource must be a TalkInfoListEntity, or this cast throws
        // ClassCastException; it is final so the listeners below can capture it.
        final TalkInfoListEntity talk = (TalkInfoListEntity) dataSource.get(position);
        Holder holder = null;
        // Filled below with the talk's non-empty image names in slot order 1, 2, 3. The listeners
        // read it only when tapped, so they see the finished list even though they are attached
        // before it is filled; for example, images "a", empty, "c" give [a, c].
        final ArrayList<String> iamgesList = new ArrayList<String>();
        // A new row is inflated and its views are looked up once, then cached in a Holder set as
        // the view's tag; recycled rows take the Holder back from that tag.
        if (convertView == null)
        {
            convertView = View.inflate(mContext, R.layout.talk_list_item, null);
            holder = new Holder();
            holder.user_image = (ImageView) convertView.findViewById(R.id.user_image);    //头像
            holder.user_name = (TextView) convertView.findViewById(R.id.user_name);        //名字
            holder.time = (TextView) convertView.findViewById(R.id.time);                //时间
            holder.hit_num = (TextView) convertView.findViewById(R.id.hit_num);            //点赞数
            holder.reply_num = (TextView) convertView.findViewById(R.id.reply);            //评论数
            holder.message_info = (TextView) convertView.findViewById(R.id.message_info);//话题内容
            holder.image_view1 = (ImageView) convertView.findViewById(R.id.image_view1);
            holder.image_view2 = (ImageView) convertView.findViewById(R.id.image_view2);
            holder.image_view3 = (ImageView) convertView.findViewById(R.id.image_view3);
            holder.dianzanLinearLayout = (LinearLayout) convertView.findViewById(R.id.dianzanLinearLayout);
            holder.replyLinearLayout = (LinearLayout) convertView.findViewById(R.id.replyLinearLayout);
            convertView.setTag(holder);

        }
        else
        {
            holder = (Holder) convertView.getTag();
        }

        //单张话题图片点击事件
        holder.image_view1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the viewer on the talk's whole image list, starting at this slot's name; a
                // hidden slot keeps its listener but cannot be tapped.
                displayPhoto(iamgesList, talk.getImagename1());
            }
        });
        holder.image_view2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayPhoto(iamgesList, talk.getImagename2());
            }
        });
        holder.image_view3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                displayPhoto(iamgesList, talk.getImagename3());
            }
        });
       
        
        //头像点击事件,进入个人档案
        holder.user_image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(mContext, PersonalProfileActivity.class);
                // Both extras are passed as strings through String.valueOf, whatever the getters
                // return; a null reference becomes the text "null".
                intent.putExtra("uid", String.valueOf(talk.getUserId()));
                intent.putExtra("tel_number", String.valueOf(talk.getPhone()));
                mContext.startActivity(intent);
            }
        });
        
        //点赞
        holder.dianzanLinearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The label is found by searching the tapped like layout rather than taken from
                // the holder, and it is handed to the worker thread for the success update.
                TextView hit_num = (TextView) view.findViewById(R.id.hit_num);
                // The dialog opens before the thread starts and is closed only by the handler,
                // once the thread posts its result.
                showProgress(R.string.dianzan_loading);
                InitThread inithread = new InitThread(talk.getLifeCircleId(), hit_num, talk);        //耗时操作使用子线程
                inithread.start();
            }
        });

        String talk_time = talk.getCreateTime();        //时间
        holder.hit_num.setText(talk.getLikeNum());        //点赞数
        // The tag is reset on every bind so it always names the talk the row currently shows.
        holder.hit_num.setTag(talk);
        holder.reply_num.setText(talk.getReplyCommentNumber());
        holder.user_name.setText(talk.getNickname());
        holder.time.setText(talk_time);

        // The content, and each image slot below, is shown only when it is non-null and non-empty;
        // otherwise the view is set GONE, which also clears visibility left over from a recycled
        // row.
        if (talk.getContent() != null && !"".equals(talk.getContent()))
        {
            holder.message_info.setVisibility(View.VISIBLE);
            holder.message_info.setText(talk.getContent());
        }
        else
        {
            holder.message_info.setVisibility(View.GONE);
        }

        if (talk.getImagename1() != null && !"".equals(talk.getImagename1()))
        {
            holder.image_view1.setVisibility(View.VISIBLE);
            iamgesList.add(talk.getImagename1());
            // Constants.getMessageImage turns the stored name into the address that ImageLoader
            // then loads asynchronously into the slot.
            ImageLoader.getInstance().displayImage(Constants.getMessageImage(talk.getImagename1()),
                    holder.image_view1);
        }
        else
        {
            holder.image_view1.setVisibility(View.GONE);
        }
        if (talk.getImagename2() != null && !"".equals(talk.getImagename2()))
        {
            holder.image_view2.setVisibility(View.VISIBLE);
            iamgesList.add(talk.getImagename2());
            ImageLoader.getInstance().displayImage(Constants.getMessageImage(talk.getImagename2()),
                    holder.image_view2);
        }
        else
        {
            holder.image_view2.setVisibility(View.GONE);
        }
        if (talk.getImagename3() != null && !"".equals(talk.getImagename3()))
        {
            iamgesList.add(talk.getImagename3());
            holder.image_view3.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(Constants.getMessageImage(talk.getImagename3()),
                    holder.image_view3);
        }
        else
        {
            holder.image_view3.setVisibility(View.GONE);
        }

        //头像，设置为圆角显示
        if (talk.getFace() != null && !"".equals(talk.getFace()))
        {
            // When the avatar finishes loading, it is replaced with a round copy from
            // CuttingBitmap; a null bitmap leaves the view as ImageLoader set it.
            ImageLoader.getInstance().displayImage(Constants.getUserPhoto_x(talk.getFace()),
                    holder.user_image, new SimpleImageLoadingListener()
                    {
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                        {
                            if (loadedImage != null)
                            {
                                Bitmap roundBitmap = CuttingBitmap.toRoundBitmap(loadedImage);
                                ((ImageView) view).setImageBitmap(roundBitmap);
                            }
                        }
                    });
        }
        else
        {
            // With no face image, the default avatar is decoded from resources on each bind, which
            // also overwrites an avatar left in a recycled row.
            Bitmap tempHeadBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.zcdl_queshengtouxiang);
            holder.user_image.setImageBitmap(tempHeadBitmap);
        }

        // A tap elsewhere on the row opens the detail page with the whole entity as an extra and
        // Flag set to "talk".
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(mContext, TalkinfoActivity.class);
                intent.putExtra("Flag", "talk");
                intent.putExtra("talkentity", talk);
                mContext.startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Starts SearchImagesActivity with the list under the key "iamgeList" and the tapped name
     * under "imagePath"; the receiving activity must read these exact keys.
     */
    void displayPhoto(ArrayList<String> list, String url)
    {
        Intent it = new Intent(mContext, SearchImagesActivity.class);
        it.putExtra("iamgeList", list);
        it.putExtra("imagePath", url);
        mContext.startActivity(it);
    }

    /**
     * 显示加载进度
     */
    public void showProgress()
    {
        // Creates a dialog with no message only if none exists; an existing dialog is left
        // untouched, even if it is hidden.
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
        // An existing dialog is reused: its message is replaced and it is shown again, so
        // overlapping likes share one dialog.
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
        // Nulling the field makes the next showProgress build a new dialog instead of re-showing a
        // dismissed one.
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
        // The no-argument Handler constructor binds to the looper of the thread that built the
        // adapter, so this code runs there and may touch views and show toasts. Codes 0 to 3 match
        // the replies mapped by InitThread, and each case closes the progress dialog first.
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
                    // Only case 1 carries a label in msg.obj; it is the one the like tap found.
                    TextView hit_num = (TextView) msg.obj;
                    // The label shows the count of the talk its row holds now; the worker thread
                    // has already incremented the liked talk's entity.
                    hit_num.setText(((TalkInfoListEntity) hit_num.getTag()).getLikeNum());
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
        String talkId;
        TextView hit_num;
        TalkInfoListEntity task;

        public InitThread(String talkId, TextView hit_num, TalkInfoListEntity task)
        {
            this.talkId = talkId;
            this.hit_num = hit_num;
            this.task = task;
        }

        public void run()
        {
            // Runs the blocking HTTP request off the UI thread and maps the server's reply to a
            // code: already gives 0, ok gives 1, error_null gives 2 and exception gives 3.
            List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
            nameValuePair.add(new BasicNameValuePair("userId", userId));
            nameValuePair.add(new BasicNameValuePair("talkId", talkId + ""));
            String flag = new TalkListHttp().httpTalkDianZan("http://203.0.113.9/ibsApp/ibs/praiseTalk", nameValuePair);

            // A new Message has what equal to 0, so a reply matching none of the four strings,
            // null included, shows the already-liked toast.
            Message msg = new Message();
            if ("already".equals(flag))
            {
                msg.what = 0;
            }
            else if ("ok".equals(flag))
            {
                msg.what = 1;
                msg.obj = hit_num;
                // The count is kept as a string: "7" parses to 7, becomes 8 and is stored as "8".
                // It must parse as an integer, or valueOf throws on this thread and no message is
                // sent. The entity changes here, before the handler reads it.
                int num = Integer.valueOf(task.getLikeNum()).intValue() + 1;
                task.setLikeNum(num + "");
            }
            else if ("error_null".equals(flag))
            {
                msg.what = 2;
            }
            else if ("exception".equals(flag))
            {
                msg.what = 3;
            }
            // One message is sent per request, unless the parse above throws first.
            hand.sendMessage(msg);
        }
    }

    // 优化的Holder
    class Holder
    {
        /**
         * Caches a row's views so that findViewById runs only when the row is first inflated.
         */
        ImageView user_image;
        TextView user_name, time, hit_num, message_info,reply_num;
        ImageView image_view1, image_view2, image_view3;
        GridView images_GridView;
        LinearLayout dianzanLinearLayout,replyLinearLayout;
    }

}
