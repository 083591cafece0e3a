/*
 * Shows income and spending totals and a two-level list of bill records for today, this week, this
 * month or a chosen year and month, picked by the FROM_WHERE_INTO_BILL_DETAIL extra. onCreate sets
 * the labels for that mode, wires the expandable list to an adapter that reads the shared billData
 * list, then calls doRequestData, which sends the day, week or month request. Each request's
 * success handler writes the totals and refills billData in place before notifying the adapter.
 * Adding a bill (request 2013) or editing one by tapping a child row (request 2017) reloads the
 * data without a progress dialog and sets bAddBill, so going back reports RESULT_OK to the caller.
 */
package com.zalvavan.jiajiabang.housekeeper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.main.HouseKeeperFragment;
import com.zalvavan.jiajiabang.models.BillEntity;
import com.zalvavan.jiajiabang.models.BillItemDetailEntity;
import com.zalvavan.jiajiabang.models.BillItemEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;

import java.util.ArrayList;

/**
 * 账单详情（今天、本周、本月或指定月份）
 *
 */
public class BillDetailActivity extends ActionBarFragmentActivity implements
        View.OnClickListener {

    ExpandableListView expandableListView;
    TextView payValue, getValue;
    ExpandableAdapter expandableAdapter;
    /**
     * Mode code from the launching intent: 2010, 2011, 2012 or 2015. It chooses the labels, the
     * request in doRequestData, the field used for group times and the result sent back in doBack.
     */
    int fromWhere;
    /**
     * Groups shown by ExpandableAdapter. Each request clears and refills this list, then notifies
     * the adapter. Child rows index into each group's billItemDetailData.
     */
    ArrayList<BillItemEntity> billData = new ArrayList<BillItemEntity>();

    boolean bAddBill; // 是否添加了账单

    //用于请求接口使用
    int year,month,day,hour,minute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);

        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        Button rightBtn = (Button) findViewById(R.id.actionbar_right);
        TextView title = (TextView) findViewById(R.id.actionbar_title);

        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("记一笔");
        rightBtn.setOnClickListener(this);

        payValue = (TextView) findViewById(R.id.payValue);
        getValue = (TextView) findViewById(R.id.getValue);
        TextView payText = (TextView) findViewById(R.id.payText);
        TextView getText = (TextView) findViewById(R.id.getText);

        Intent intent = getIntent();
        // A missing extra yields 0, which finishes the activity.
        fromWhere = intent.getIntExtra("FROM_WHERE_INTO_BILL_DETAIL", 0);
        if(fromWhere == 0){
            finish();
        }
        // 2010: 今天, 2011: 本周, 2012: 本月, 2015: 指定年月
        if (fromWhere == 2010) {
            title.setText("今天");
            payText.setText("今天总支出");
            getText.setText("今天总收入");
        } else if (fromWhere == 2011) {
            title.setText("本周");
            payText.setText("本周总支出");
            getText.setText("本周总收入");
        } else if (fromWhere == 2012) {
            title.setText("本月");
            payText.setText("本月总支出");
            getText.setText("本月总收入");
        } else if(fromWhere == 2015){
            // If the extras are missing, year defaults to 0 and month to 1.
            year = intent.getIntExtra("year", 0);
            month = intent.getIntExtra("month", 1);
            // A month below 10 gets a leading zero in all three labels, so month 3 shows as the
            // year, then 年03月. Month 12 shows as 12月.
            if(month < 10){
                StringBuilder builder = new StringBuilder();
                builder.append(year).append("年").append("0").append(month).append("月");
                title.setText(builder.toString());
                payText.setText(builder.toString() + "总支出");
                getText.setText(builder.toString()+"总收入");
            }else{
                StringBuilder builder = new StringBuilder();
                builder.append(year).append("年").append(month).append("月");
                title.setText(builder.toString());
                payText.setText(builder.toString() + "总支出");
                getText.setText(builder.toString()+"总收入");
            }
        }

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        // The header and footer spacers are added before setAdapter, which is the order
        // ListView-based widgets require on older Android releases.
        View spaceView = LayoutInflater.from(this).inflate(
                R.layout.space_view_12, null);
        View footerView = LayoutInflater.from(this).inflate(
                R.layout.space_view_50, null);
        expandableListView.addHeaderView(spaceView);
        expandableListView.addFooterView(footerView);
        expandableAdapter = new ExpandableAdapter();
        expandableListView.setAdapter(expandableAdapter);
        // Tapping a record opens the edit screen with that record's id. Request code 2017 is
        // matched in onActivityResult to reload. Returning true marks the click as handled.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(BillDetailActivity.this,
                        ModifyBillItemActivity.class);
                intent.putExtra("id",
                        billData.get(groupPosition).billItemDetailData
                                .get(childPosition).id);
                startActivityForResult(intent, 2017);
                return true;
            }
        });
        // The first load shows the progress dialog. Reloads after an add or edit pass false.
        doRequestData(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.actionbar_left:
            doBack();
            break;
        case R.id.actionbar_right: //记一笔
            // Opens the add screen with mode 2013 and the same request code, which
            // onActivityResult treats as a reason to reload.
            Intent intent = new Intent(BillDetailActivity.this,
                    AddBillActivity.class);
            intent.putExtra("FROM_WHERE_INTO_ADD_BILL", 2013);
            startActivityForResult(intent, 2013);
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key takes the same path as the action bar back button, so the refresh
        // result is not lost.
        doBack();
    }

    /**
     * After an add or edit, sets RESULT_OK so the caller can refresh. The intent's target class
     * only carries the result through setResult and is not started. If nothing changed, or the
     * mode is unknown, it finishes with no result set.
     */
    private void doBack() {
        if (bAddBill) { // 如果有添加账单，返回账单主页重新请求数据
            if (fromWhere == 2012
                    || fromWhere == 2010
                    || fromWhere == 2011) {
                Intent intent = new Intent(this, HouseKeeperFragment.class);
                setResult(RESULT_OK, intent);
                finish();
            }else if(fromWhere == 2015){
                Intent intent = new Intent(this, YearBillDetailActivity.class);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Modes 2010, 2011 and 2012 map to the day, week and month requests, with no date for the
     * month. Every other mode asks for a month using a dateline built from the date fields with no
     * zero padding. For example, month 3 with day, hour and minute at 0 gives the year followed by
     * -3-0 0:0.
     */
    private void doRequestData(boolean bShowProgress) {
        if (fromWhere == 2010) {
            doRequestDayDetail(bShowProgress);
        } else if (fromWhere == 2011) {
            doRequestWeekDetail(bShowProgress);
        } else if (fromWhere == 2012) {
            doRequestMonthDetail(bShowProgress,null);
        }else{
            StringBuilder builder = new StringBuilder();
            builder.append(year).append("-").append(month).append("-").append(day).append(" ").append(hour).append(":").append(minute);
            doRequestMonthDetail(bShowProgress,builder.toString());
        }
    }

    // 本周总详情
    private void doRequestWeekDetail(final boolean bShowProgress) {
        // The progress dialog is shown, and later closed, only when bShowProgress is set, so the
        // handlers never close a dialog this call did not open.
        if (bShowProgress)
            showProgress(R.string.loading);
        CommunityHttpClient.weekDetail(this,
                new CommunityHttpResponseHandler<BillEntity>() {

                    @Override
                    public void onSuccess(BillEntity response) {
                        if (bShowProgress)
                            closeProgress();
                        // A null response leaves the current totals and list unchanged.
                        if (response != null) {
                            payValue.setText(response.countPay + "元");
                            getValue.setText(response.countGet + "元");
                            // As in the month request, an empty or missing billData clears the old
                            // groups.
                            billData.clear();
                            if (response.billData != null) {
                                billData.addAll(response.billData);
                            }
                            expandableAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                        if (bShowProgress)
                            closeProgress();
                        // A structured error shows its message. Code 000001 also passes the
                        // activity to CustomApplication.invalidUser. errCode must be non-null
                        // here.
                        Toast.makeText(BillDetailActivity.this,
                                errorInfo.errMsg, Toast.LENGTH_LONG).show();
                        if (errorInfo.errCode.equals("000001")) {
                            CustomApplication application = (CustomApplication) getApplication();
                            application.invalidUser(BillDetailActivity.this);
                        }
                    }

                    // Other failures only dismiss the progress dialog, with no message and no
                    // change to the data.
                    @Override
                    public void onFailure(Object errorInfo) {
                        if (bShowProgress)
                            closeProgress();
                    }
                });
    }

    // 今天总详情
    private void doRequestDayDetail(final boolean bShowProgress) {
        if (bShowProgress)
            showProgress(R.string.loading);
        CommunityHttpClient.dayDetail(this,
                new CommunityHttpResponseHandler<BillItemEntity>() {

                    @Override
                    public void onSuccess(BillItemEntity response) {
                        if (bShowProgress)
                            closeProgress();
                        if (response != null) {

                            // The day endpoint returns one group, so that group's own pay and get
                            // become the totals and it becomes the only entry in billData.
                            payValue.setText(response.pay + "元");
                            getValue.setText(response.get + "元");
                            billData.clear();
                            billData.add(response);
                            expandableAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                        if (bShowProgress)
                            closeProgress();
                        Toast.makeText(BillDetailActivity.this,
                                errorInfo.errMsg, Toast.LENGTH_LONG).show();
                        if (errorInfo.errCode.equals("000001")) {
                            CustomApplication application = (CustomApplication) getApplication();
                            application.invalidUser(BillDetailActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Object errorInfo) {
                        if (bShowProgress)
                            closeProgress();
                    }
                });
    }

    /**
     * dateline is null for the current month and a built date string for the other modes. The
     * response and failures are handled the same way as in the week request.
     */
    private void doRequestMonthDetail(final boolean bShowProgress,final String dateline) {
        if (bShowProgress)
            showProgress(R.string.loading);
        CommunityHttpClient.monthDetail(this,dateline,
                new CommunityHttpResponseHandler<BillEntity>() {

                    @Override
                    public void onSuccess(BillEntity response) {
                        if (bShowProgress)
                            closeProgress();
                        if (response != null) {
                            payValue.setText(response.countPay + "元");
                            getValue.setText(response.countGet + "元");
                            // An empty or missing billData clears the previous groups.
                            billData.clear();
                            if (response.billData != null) {
                                billData.addAll(response.billData);
                            }
                            expandableAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(ErrorEntity errorInfo) {
                        if (bShowProgress)
                            closeProgress();
                        Toast.makeText(BillDetailActivity.this,
                                errorInfo.errMsg, Toast.LENGTH_LONG).show();
                        if (errorInfo.errCode.equals("000001")) {
                            CustomApplication application = (CustomApplication) getApplication();
                            application.invalidUser(BillDetailActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Object errorInfo) {
                        if (bShowProgress)
                            closeProgress();
                    }
                });
    }

    /**
     * Reads billData directly. Groups are BillItemEntity entries, and children are the entries of
     * each group's billItemDetailData, which must be non-null for getChildrenCount and
     * getChildView.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return billData.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return billData.get(groupPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return billData.get(groupPosition).billItemDetailData.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return billData.get(groupPosition).billItemDetailData
                    .get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0 and hasStableIds returns false, so the list cannot use ids to track
            // rows across data changes.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            FirstLevelViewHolder holder;
            // A new row caches its child views in a holder stored as its tag, and recycled rows
            // reuse that holder. Every field below must therefore be set on each call, or a
            // recycled row would keep stale values.
            if (convertView == null) {
                convertView = LayoutInflater.from(BillDetailActivity.this)
                        .inflate(R.layout.bill_first_level_list_item, null);
                holder = new FirstLevelViewHolder();
                assert convertView != null;
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.payText = (TextView) convertView.findViewById(R.id.pay);
                holder.getText = (TextView) convertView.findViewById(R.id.get);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                holder.dotted_line = (ImageView) convertView
                        .findViewById(R.id.dotted_line);
                convertView.setTag(holder);
            } else {
                holder = (FirstLevelViewHolder) convertView.getTag();
            }

            // The last group hides the dotted separator. For the other groups, the background
            // bitmap is mutated so that changing its tiling does not affect state shared with
            // other views loaded from the same resource. REPEAT tiling then repeats the dots
            // across the row instead of stretching one image.
            if (groupPosition == billData.size() - 1) {
                holder.dotted_line.setVisibility(View.GONE);
            } else {
                holder.dotted_line.setVisibility(View.VISIBLE);
                Drawable bg = holder.dotted_line.getBackground();
                if (bg != null && bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate();
                    bmp.setTileModeXY(Shader.TileMode.REPEAT,
                            Shader.TileMode.REPEAT);
                }
            }

            BillItemEntity billItemEntity = billData.get(groupPosition);
            // Today's groups are labelled with countTime and the other modes' groups with
            // dateline. Empty values set "" so a recycled row does not keep an older label.
            if(fromWhere == 2010){
                if(!TextUtils.isEmpty(billItemEntity.countTime)){
                    holder.timeText.setText(billItemEntity.countTime);
                }else{
                    holder.timeText.setText("");
                }
            }else{
                if(!TextUtils.isEmpty(billItemEntity.dateline)){
                    holder.timeText.setText(billItemEntity.dateline);
                }else{
                    holder.timeText.setText("");
                }
            }
            holder.getText.setText("+" + billItemEntity.get);
            holder.payText.setText("-" + billItemEntity.pay);
            // The arrow image follows the expansion state and is reset on every rebind.
            if (isExpanded) {
                holder.arrow.setImageResource(R.drawable.gj_jiantoushang);
            } else {
                holder.arrow.setImageResource(R.drawable.gj_jiantouxia);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            SecondaryViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(BillDetailActivity.this)
                        .inflate(R.layout.bill_secondary_list_item, null);
                holder = new SecondaryViewHolder();
                assert convertView != null;
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.money = (TextView) convertView.findViewById(R.id.money);
                convertView.setTag(holder);
            } else {
                holder = (SecondaryViewHolder) convertView.getTag();
            }
            BillItemDetailEntity billItemDetailEntity = billData.get(
                    groupPosition).billItemDetailData.get(childPosition);
            // The time is always written. The other fields depend on name.
            holder.time.setText(billItemDetailEntity.time);
            if (!TextUtils.isEmpty(billItemDetailEntity.name)) {
                holder.name.setText(billItemDetailEntity.name);
                // A name of 收入 marks income: plus sign, green text and the income icon. Any other
                // name is spending: minus sign, red text and an icon chosen by category name.
                // Names not listed fall back to xiaoqita.
                if (billItemDetailEntity.name.equals("收入")) {
                    holder.money.setText("+" + billItemDetailEntity.money);
                    holder.money.setTextColor(Color.rgb(47, 161, 40));
                    holder.image
                            .setImageResource(R.drawable.xiaoshouru);

                } else {
                    holder.money.setText("-" + billItemDetailEntity.money);
                    holder.money.setTextColor(Color.rgb(237, 89, 57));
                    if (billItemDetailEntity.name.equals("餐饮")) {
                        holder.image.setImageResource(R.drawable.xiaoyongcan);
                    } else if (billItemDetailEntity.name.equals("交通")) {
                        holder.image.setImageResource(R.drawable.xiaojiaotong);
                    } else if (billItemDetailEntity.name.equals("购物")) {
                        holder.image.setImageResource(R.drawable.xiaogouwu);
                    } else if (billItemDetailEntity.name.equals("人情")) {
                        holder.image
                                .setImageResource(R.drawable.xiaorenqing);
                    } else if (billItemDetailEntity.name.equals("娱乐")) {
                        holder.image.setImageResource(R.drawable.xiaoyouxi);
                    } else {
                        holder.image.setImageResource(R.drawable.xiaoqita);
                    }
                }
            } else {
                // An empty name clears the image, name and money, so a recycled row shows only the
                // time.
                holder.image.setImageBitmap(null);
                holder.name.setText("");
                holder.money.setText("");
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the OnChildClickListener set in onCreate to fire.
            return true;
        }

    }

    /**
     * Cached views of one group row, stored in that row's tag by getGroupView.
     */
    private class FirstLevelViewHolder {
        TextView timeText, payText, getText;
        ImageView arrow;
        ImageView dotted_line;
    }

    /**
     * Cached views of one record row, stored in that row's tag by getChildView.
     */
    private class SecondaryViewHolder {
        ImageView image;
        TextView name, time, money;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts. Request 2013 (bill added) and 2017 (record edited) both set
        // bAddBill, so doBack passes the change on, and both reload without the progress dialog.
        // Cancelled or other results leave the data as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2013) {
                bAddBill = true;
                doRequestData(false);

            }else if(requestCode == 2017){
                bAddBill = true;
                doRequestData(false);
            }
        }
    }
}
