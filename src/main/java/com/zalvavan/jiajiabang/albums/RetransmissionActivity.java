/*
 * Shows a paged, checkable list of albums and, when confirm is pressed, uses the chosen album gids
 * in one of three ways. Pages come from CommunityHttpClient.albumlist, using the gid of the last
 * album received (id_min) as the cursor; pull-down reloads from the start and scrolling to the
 * bottom appends the next page. Confirm either forwards an existing record, copies a local file
 * into a cache temp file and uploads it, or returns the album names and gids to the caller through
 * setResult. Selection lives in each AlbumsEntity's bSelected flag, seeded from intent gids as
 * rows are first drawn. Each finish() call here is followed by the same animation pair.
 */
package com.zalvavan.jiajiabang.albums;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.models.AlbumsEntity;
import com.zalvavan.jiajiabang.models.AlbumsListEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.UploadReturnEntity;
import com.zalvavan.jiajiabang.views.CustomProgress;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RetransmissionActivity extends Activity{

    PullDownViewForListView pullDownViewForListView;
    /**
     * True from a pull-down until its request ends; it makes doRequestData ask from id 0 and makes
     * the success handler replace the list instead of appending to it.
     */
    private boolean bRetransmissionRefresh;
    /**
     * Set by the scroll listener before a load-more request and cleared in every callback, so a
     * second page request cannot start while one is pending.
     */
    private boolean bLoadingMore;
    private ArrayList<AlbumsEntity> albumsList = new ArrayList<>();
    private MultiChooseAdapter adapter;
    /**
     * Gids to show as already checked; getView removes each one once it has applied it. Can be
     * null when the intent has no such extra.
     */
    private ArrayList<Integer> needchosenGid = new ArrayList<>();
    private CustomProgress mCustomProgress;
    /**
     * Rebuilt on every confirm press; doUpload reads it directly, so it must be filled before
     * doUpload runs.
     */
    private ArrayList<Integer> chosenGid = new ArrayList<>();
    boolean bFromCommunity;
    String fileNameStr;
    int gid;
    int record_id;
    /**
     * Paging cursor: the gid of the last album appended so far, or 0 before the first page and
     * after a refresh.
     */
    private int id_min;
    ListView listView;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retransmission);

        // getIntegerArrayListExtra gives null when the extra is missing, which getView allows for.
        ArrayList<Integer> temp = getIntent().getIntegerArrayListExtra("choosen_albums_gids");
        needchosenGid = temp;
        // A record_id of 0 means there is no record to forward, so confirm falls through to the
        // upload or return-result branch.
        record_id = getIntent().getIntExtra("record_id", 0);
        gid = getIntent().getIntExtra("gid",0);
        bFromCommunity = getIntent().getBooleanExtra("FROM_COMMUNITY_INTO_RETRANSMISSION", false);
        // The file path is only read when the screen was opened from the community flow, which is
        // the only case where doUpload runs.
        if (bFromCommunity)
            fileNameStr = getIntent().getStringExtra("NEED_UPLOAD_FILE_NAME");

        pullDownViewForListView = (PullDownViewForListView)findViewById(R.id.pull_down_view);
        pullDownViewForListView.setUpdateHandle(new PullDownViewForListView.UpdateHandle() {
            @Override
            public void onUpdate() {
                // The flag is set before the request so doRequestData sends id 0 and the success
                // handler clears the old rows.
                bRetransmissionRefresh = true;
                doRequestData();
            }
        });

        listView = (ListView)findViewById(R.id.retransmission_list_view);
        adapter = new MultiChooseAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(lvScrollListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Toggling updates both the entity and the visible checkbox; confirm reads only
                // the entity flags, so the model change is the one that matters. The tag is the
                // ViewHolder that getView attached.
                AlbumsEntity albumsEntity = albumsList.get(position);
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                if (albumsEntity.bSelected) {
                    albumsEntity.bSelected = false;
                    viewHolder.checkBox.setChecked(false);
                } else {
                    albumsEntity.bSelected = true;
                    viewHolder.checkBox.setChecked(true);
                }
            }
        });

        // A click on the root view closes the screen the same way as back and cancel.
        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
            }
        });

        Button cancelBtn = (Button)findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
            }
        });

        Button confirmBtn = (Button)findViewById(R.id.confirmBtn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared first so pressing confirm again does not add gids a second time.
                chosenGid.clear();
                StringBuilder sb = new StringBuilder();
                for (AlbumsEntity albumsEntity:albumsList) {
                    if (albumsEntity.bSelected) {
                        chosenGid.add(albumsEntity.gid);
                        // Names are joined with "、"; for albums A and B this builds "A、B、", and
                        // the trailing separator is dropped below to give "A、B".
                        sb.append(albumsEntity.name).append("、");
                    }
                }
                if (chosenGid.size() > 0) {
                    // Branch priority: a record to forward wins over a community upload, which
                    // wins over returning the choice to the caller.
                    if (RetransmissionActivity.this.record_id != 0) {
                        doRetransmission(chosenGid);
                    } else if (bFromCommunity) {
                        doUpload();
                    } else {
                        int index = sb.lastIndexOf("、");
                        if (index != -1) {
                            sb.deleteCharAt(index);
                        }

                        Intent intent = new Intent(RetransmissionActivity.this, UploadPhraseActivity.class);
                        intent.putExtra("choosen_albums_names", sb.toString());
                        intent.putExtra("choosen_albums_gids", chosenGid);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
                    }
                } else {
                    Toast.makeText(RetransmissionActivity.this,"请选择上传的相册",Toast.LENGTH_LONG).show();
                }
            }
        });
        // First load: the refresh flag is false and id_min is 0, so page one is requested with id
        // 0 and appended to the empty list.
        doRequestData();
    }

    private void doRequestData() {
        // Chooses the cursor: 0 for a refresh, otherwise the gid of the last album already shown.
        int id = 0;
        if (!bRetransmissionRefresh) {
            id = id_min;
        }
        // Captures the mode at request time so the success handler clears the list only for the
        // refresh that made this request; the failure handlers read the live field instead.
        final boolean refreshing = bRetransmissionRefresh;
        CommunityHttpClient.albumlist(this, 2, id, null, gid, new CommunityHttpResponseHandler<AlbumsListEntity>() {
            @Override
            public void onSuccess(AlbumsListEntity response) {
                bLoadingMore = false;
                if (refreshing) {
                    // The list is cleared only once new data has arrived, so a failed refresh
                    // leaves the old rows in place.
                    albumsList.clear();
                    id_min = 0;
                    pullDownViewForListView.endUpdate();
                    bRetransmissionRefresh = false;
                }
                if (response != null && response.albumsList != null && response.albumsList.size() > 0) {
                    albumsList.addAll(response.albumsList);
                    int size = response.albumsList.size();
                    // The next cursor is the last gid of this page; a page ending in gid 57 makes
                    // the next load-more send 57. An empty page leaves id_min as it was.
                    id_min = response.albumsList.get(size-1).gid;
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(ErrorEntity errorInfo) {
                bLoadingMore = false;
                if (bRetransmissionRefresh) {
                    pullDownViewForListView.endUpdate();
                    bRetransmissionRefresh = false;
                }
                // Error code "000001" is passed to the application's invalidUser handler; other
                // server errors are ignored here.
                if (errorInfo.errCode.equals("000001")) {
                    CustomApplication application = (CustomApplication) getApplication();
                    application.invalidUser(RetransmissionActivity.this);
                }
            }

            @Override
            public void onFailure(Object errorInfo) {
                bLoadingMore = false;
                if (bRetransmissionRefresh) {
                    pullDownViewForListView.endUpdate();
                    bRetransmissionRefresh = false;
                }
            }
        });
    }

    private class MultiChooseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albumsList.size();
        }

        @Override
        public Object getItem(int position) {
            return albumsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are just positions; the adapter has no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new row inflates the layout and stores its views in a
            // ViewHolder tag, and a reused row takes the holder back from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(RetransmissionActivity.this).inflate(R.layout.retransmission_popup_list_item,null);
                holder = new ViewHolder();
                assert convertView != null;
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.cover = (ImageView)convertView.findViewById(R.id.cover);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
                holder.dottedLine = (ImageView)convertView.findViewById(R.id.dotted_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumsEntity albumsEntity = albumsList.get(position);

            if (!TextUtils.isEmpty(albumsEntity.name)) {
                holder.name.setText(albumsEntity.name);
            } else {
                // Clears the name explicitly so a recycled row does not keep the previous album's
                // text.
                holder.name.setText("");
            }

            // cover
            Bitmap defaultBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.jxc_morenfengmian1);
            // The default cover is set before any remote load so a recycled row never shows the
            // previous album's image; it is decoded again on every getView call.
            holder.cover.setImageBitmap(defaultBitmap);
            if (!TextUtils.isEmpty(albumsEntity.cover)) {
                ImageLoader.getInstance().displayImage(albumsEntity.cover, holder.cover);
            }

            // Pre-selection is applied once per gid: a gid found in needchosenGid marks the entity
            // selected and is removed, so later redraws follow only the user's toggles.
            if (albumsEntity.bSelected) {
                holder.checkBox.setChecked(true);
            } else if(needchosenGid != null && needchosenGid.contains(albumsEntity.gid)) {
                holder.checkBox.setChecked(true);
                albumsEntity.bSelected = true;
                // The Integer cast makes this remove(Object) by value, not remove(int) by index.
                needchosenGid.remove((Integer)albumsEntity.gid);
            } else {
                holder.checkBox.setChecked(false);
            }
            
            // The last row hides its dotted separator line.
            if (position==albumsList.size()-1) {
                holder.dottedLine.setVisibility(View.GONE);
            } else {
                holder.dottedLine.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    private class ViewHolder {
        TextView name;
        ImageView cover;
        CheckBox checkBox;
        ImageView dottedLine;
    }

    private AbsListView.OnScrollListener lvScrollListener = new AbsListView.OnScrollListener() {
        // True when the last adapter item is on screen, updated on every scroll callback.
        boolean isEnd = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (isEnd) {
                    // More is requested only when scrolling stops at the end and the list size is
                    // a non-zero multiple of 20, which is taken as a sign that the last page was
                    // full; 40 rows triggers a load, 37 does not.
                    if (!bLoadingMore && albumsList != null && albumsList.size()!=0 && (albumsList.size()%20) == 0) {
                        bLoadingMore = true;
                        doRequestData();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            isEnd = (firstVisibleItem + visibleItemCount == totalItemCount);
        }
    };

    /**
     * Forwards the record given by record_id to the chosen albums under a progress dialog; only
     * success closes the screen, failures leave it open for another try.
     */
    private void doRetransmission(ArrayList<Integer> gidList) {

        showProgress(R.string.is_commiting);
        CommunityHttpClient.forwardrecord(RetransmissionActivity.this,record_id,gidList,new CommunityHttpResponseHandler<ErrorEntity>() {
            @Override
            public void onSuccess(ErrorEntity response) {
                closeProgress();
                Toast.makeText(RetransmissionActivity.this,"转发成功",Toast.LENGTH_LONG).show();

                finish();
                overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
            }

            @Override
            public void onFailure(ErrorEntity errorInfo) {
                closeProgress();
                Toast.makeText(RetransmissionActivity.this,errorInfo.errMsg,Toast.LENGTH_LONG).show();
                if (errorInfo.errCode.equals("000001")) {
                    CustomApplication application = (CustomApplication) getApplication();
                    application.invalidUser(RetransmissionActivity.this);
                }
            }

            @Override
            public void onFailure(Object errorInfo) {
                closeProgress();
            }
        });
    }

    private void doUpload() {
        if (TextUtils.isEmpty(fileNameStr)) {
            Toast.makeText(RetransmissionActivity.this,"请选择需要上传的文件",Toast.LENGTH_LONG).show();
            return;
        }

        showProgress("提交中...");

        // The timestamp is only a prefix for the temp name; createTempFile adds its own unique
        // part.
        String timename = DateFormat.format("yyyyMMdd_hhmmss", System.currentTimeMillis()).toString();
        File file;
        FileInputStream inStream = null;
        FileOutputStream out = null;
        File cache = null;
        int byteread;
        try {
            file = new File(fileNameStr);
            // The upload is sent from a copy in the external cache directory, not from the
            // original file, and every upload callback deletes that copy.
            inStream = new FileInputStream(file); // read file
            cache = File.createTempFile(timename, ".jpg", getExternalCacheDir());
            out = new FileOutputStream(cache.getAbsolutePath());
            // Plain copy loop: read returns the number of bytes filled, or -1 at end of file.
            byte[] buffer = new byte[1444];
            while ((byteread = inStream.read(buffer)) != -1) {
                out.write(buffer, 0, byteread);
            }
            // Both streams are closed before uploading so the copy is fully written to disk.
            out.close();
            inStream.close();

            ArrayList<File> files = new ArrayList<>();
            files.add(cache);

            // A final reference so the anonymous callbacks can delete the copy.
            final File tempFile = cache;
            try {
                CommunityHttpClient.uploadpic(RetransmissionActivity.this, chosenGid, files,null, 0, new CommunityHttpResponseHandler<UploadReturnEntity>() {
                    @Override
                    public void onSuccess(UploadReturnEntity response) {
                        closeProgress();
                        Toast.makeText(RetransmissionActivity.this,"分享成功",Toast.LENGTH_LONG).show();
                        tempFile.delete();

                        finish();
                        overridePendingTransition(R.anim.popup_middle_small2big, R.anim.popup_middle_big2small);
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                        closeProgress();
                        tempFile.delete();
                        Toast.makeText(RetransmissionActivity.this,errorInfo.errMsg,Toast.LENGTH_LONG).show();
                        if (errorInfo.errCode.equals("000001")) {
                            CustomApplication application = (CustomApplication) getApplication();
                            application.invalidUser(RetransmissionActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Object errorInfo) {
                        closeProgress();
                        tempFile.delete();
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(RetransmissionActivity.this, "未找到文件异常" , Toast.LENGTH_SHORT).show();
                closeProgress();
            }
        } catch (IOException e) {
            // Any IOException while opening, creating the temp file or copying ends here: both
            // streams are closed quietly and a partial copy is removed before the storage dialog
            // is shown.
            IoUtils.closeSilently(out);
            IoUtils.closeSilently(inStream);
            if (cache != null) {
                cache.delete();
            }
            closeProgress();
            // The message is shown in a custom layout inside an AlertDialog with a single button
            // that only dismisses it.
            View alertView = getLayoutInflater().inflate(R.layout.alert_dialog_text, null);
            assert alertView != null;
            TextView textView = (TextView) alertView.findViewById(R.id.dialog_text);
            textView.setText("存储卡不可用，请检查您是否插好外部存储卡");

            new AlertDialog.Builder(RetransmissionActivity.this)
                    .setView(alertView)
                    .setPositiveButton("确定", null)
                    .show();
        }
    }

    public void showProgress() {
        // Creates the dialog only when none exists; a non-null field means one is already showing.
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show(this, null, false, null);
        }
    }

    public void showProgress(String message) {
        if (mCustomProgress == null) {
            mCustomProgress = CustomProgress.show(this, message, false, null);

        } else {
            // An existing dialog is reused with the new message instead of stacking a second one.
            mCustomProgress.setMessage(message);
            mCustomProgress.show();
        }
    }

    public void showProgress(int messageid) {
        // Resolves the string resource and delegates to the String overload.
        String message = getString(messageid);
        showProgress(message);
    }

    public void closeProgress() {
        if (mCustomProgress != null) {
            mCustomProgress.dismiss();
            // Reset to null so the next showProgress call creates a fresh dialog.
            mCustomProgress = null;
        }
    }
}
