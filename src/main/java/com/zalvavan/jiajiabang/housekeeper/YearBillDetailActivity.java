/*
 * Shows one year of bills: income and expense totals plus a list of BillItemEntity rows, loaded
 * with CommunityHttpClient.yearDetail. The field year holds the year on screen. Pulling down asks
 * for year-1 and the footer's "next" text asks for year+1, but year only changes after a non-null
 * response, so a failed or empty request leaves it as it was. Tapping a row opens
 * BillDetailActivity for that month, and the right action bar button opens AddBillActivity. When
 * either returns RESULT_OK the data is reloaded and bAddBill is set, so that leaving the screen
 * reports RESULT_OK to the caller. bFirstTime limits the blocking progress dialog to the first
 * request.
 */
package com.zalvavan.jiajiabang.housekeeper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.CustomApplication;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.http.CommunityHttpClient;
import com.zalvavan.jiajiabang.http.CommunityHttpResponseHandler;
import com.zalvavan.jiajiabang.main.HouseKeeperFragment;
import com.zalvavan.jiajiabang.models.BillItemEntity;
import com.zalvavan.jiajiabang.models.ErrorEntity;
import com.zalvavan.jiajiabang.models.YearBillEntity;
import com.zalvavan.jiajiabang.views.PullDownViewForListView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 查看今年账目
 */
public class YearBillDetailActivity extends ActionBarFragmentActivity implements View.OnClickListener {
    //～～～变量～～～//
    TextView payValue;
    TextView getValue;
    TextView payText;
    TextView getText;
    /**
     * The adapter's backing list; it is cleared and refilled on every non-null response, never
     * appended to.
     */
    ArrayList<BillItemEntity> billData = new ArrayList<>();
    YearAdapter yearAdapter;
    TextView footerNextText;
    ProgressBar footerProgressBar;
    /**
     * Set once a child screen returns RESULT_OK; doBack reads it to decide whether the caller gets
     * RESULT_OK.
     */
    boolean bAddBill;
    PullDownViewForListView pullDownViewForListView;
    TextView title;
    //筛选条件
    int year;
    /**
     * These parts never change in the code shown, so every request time reads "<year>-1-1 1:1",
     * differing only in the year.
     */
    int month = 1;
    int day = 1;
    int hour = 1;
    int minute = 1;
    /**
     * Only the first completed request, success or failure, closes the progress dialog and clears
     * this flag; later requests never show it.
     */
    boolean bFirstTime = true;

    //～～～生命周期~～～//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_year_bill_detail);
        //标题栏
        Button leftBtn = (Button) findViewById(R.id.actionbar_left);
        Button rightBtn = (Button) findViewById(R.id.actionbar_right);
        title = (TextView) findViewById(R.id.actionbar_title);
        leftBtn.setText(R.string.back);
        leftBtn.setOnClickListener(this);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText("记一笔");
        rightBtn.setOnClickListener(this);
        title.setText("今年");
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        payValue = (TextView) findViewById(R.id.payValue);
        getValue = (TextView) findViewById(R.id.getValue);
        payText = (TextView) findViewById(R.id.payText);
        getText = (TextView) findViewById(R.id.getText);
        pullDownViewForListView = (PullDownViewForListView) findViewById(R.id.pull_down_view);
        pullDownViewForListView.setIsYearBillDetailActivity(true);
        // Pulling down loads the previous year; endUpdate is called from every callback path for a
        // head request, which stops the pull indicator.
        pullDownViewForListView.setUpdateHandle(new PullDownViewForListView.UpdateHandle() {
            @Override
            public void onUpdate() {
                doRequestData(true, false);
            }
        });
        ListView listView = (ListView) findViewById(R.id.listView);
        View headerView = LayoutInflater.from(this).inflate(R.layout.space_view_12, null);
        View footerView = LayoutInflater.from(this).inflate(R.layout.gj_year_bill_detail_footer, null);
        View footerView2 = LayoutInflater.from(this).inflate(R.layout.space_view_50, null);
        assert footerView != null;
        footerNextText = (TextView) footerView.findViewById(R.id.nextText);
        // The text is swapped for a spinner while the next year loads; every callback for a tail
        // request swaps them back.
        footerNextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerProgressBar.setVisibility(View.VISIBLE);
                footerNextText.setVisibility(View.GONE);
                doRequestData(false, true);
            }
        });
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.progressBar);
        // Adding a header shifts list positions by one: position 0 is the header and position 1 is
        // billData[0]. The two footers come after the last data row.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.addFooterView(footerView2);
        yearAdapter = new YearAdapter();
        listView.setAdapter(yearAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This range skips the header (position 0) and both footers (positions after
                // billData.size()). The month sent equals the position, so the first data row
                // opens month 1.
                if (position > 0 && position <= billData.size()) {
                    //进入对应月份的月账单
                    Intent intent = new Intent(YearBillDetailActivity.this, BillDetailActivity.class);
                    intent.putExtra("year", year);
                    intent.putExtra("month", position); //索引从1开始
                    // Request code 2015 is one of the two codes that onActivityResult treats as a
                    // trigger to reload.
                    intent.putExtra("FROM_WHERE_INTO_BILL_DETAIL", 2015);
                    startActivityForResult(intent, 2015);
                }
            }
        });
        // The first load uses both flags false, so it requests the current year and shows the
        // progress dialog.
        doRequestData(false, false);
    }

    /**
     * bHead asks for the year before the shown one, bTail for the year after, and both false
     * reloads the shown year. The flags also choose which UI indicators each callback resets.
     */
    private void doRequestData(boolean bHead, boolean bTail) {
        if (bFirstTime) {
            showProgress(R.string.loading);
        }
        StringBuilder stringBuilder = new StringBuilder();
        //构造时间参数
        if (bHead) {
            stringBuilder.append(year - 1).append("-").append(month).append("-")
                    .append(day).append(" ").append(hour).append(":").append(minute);
        } else if (bTail) {
            stringBuilder.append(year + 1).append("-").append(month).append("-")
                    .append(day).append(" ").append(hour).append(":").append(minute);
        } else {
            stringBuilder.append(year).append("-").append(month).append("-")
                    .append(day).append(" ").append(hour).append(":").append(minute);
        }
        CommunityHttpClient.yearDetail(this, stringBuilder.toString(), new CommunityHttpResponseHandler<YearBillEntity>() {
            @Override
            public void onSuccess(YearBillEntity response) {
                if (bFirstTime) {
                    closeProgress();
                    bFirstTime = false;
                }
                if (bTail) {
                    footerProgressBar.setVisibility(View.GONE);
                    footerNextText.setVisibility(View.VISIBLE);
                }
                // A null response to a pull-down still has to stop the pull indicator, because the
                // block below runs only for non-null responses.
                if (bHead && response == null) {
                    pullDownViewForListView.endUpdate();
                }
                if (response != null) {
                    //统计
                    payValue.setText(response.countPay + "元");
                    getValue.setText(response.countGet + "元");
                    //当前时间
                    if (bHead) {
                        year -= 1;
                        pullDownViewForListView.endUpdate();
                    } else if (bTail) {
                        year += 1;
                    }
                    //与当前时刻对比，确定是“今年”还是“XX年”
                    Calendar calendar = Calendar.getInstance();
                    int curYear = calendar.get(Calendar.YEAR);
                    if (year == curYear) {
                        title.setText("今年");
                        getText.setText(R.string.this_year_total_income);
                        payText.setText(R.string.this_year_total_pay);
                    } else {
                        title.setText(year + "年");
                        getText.setText(year + "年总收入");
                        payText.setText(year + "年总支出");
                    }
                    //列表数据
                    billData.clear();
                    if (response.billData != null && response.billData.size() > 0) {
                        billData.addAll(response.billData);
                    }
                    yearAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(ErrorEntity errorInfo) {
                // Failure handling mirrors success for the indicators, then shows the server
                // message; code "000001" also goes to the application's invalidUser.
                if (bFirstTime) {
                    closeProgress();
                    bFirstTime = false;
                }
                if (bHead) {
                    pullDownViewForListView.endUpdate();
                }
                if (bTail) {
                    footerProgressBar.setVisibility(View.GONE);
                    footerNextText.setVisibility(View.VISIBLE);
                }
                Toast.makeText(YearBillDetailActivity.this, errorInfo.errMsg, Toast.LENGTH_LONG).show();
                if (errorInfo.errCode.equals("000001")) {
                    CustomApplication app = (CustomApplication) getApplication();
                    app.invalidUser(YearBillDetailActivity.this);
                }
            }

            // A failure that is not an ErrorEntity only resets the indicators and shows no
            // message.
            @Override
            public void onFailure(Object errorInfo) {
                if (bFirstTime) {
                    closeProgress();
                    bFirstTime = false;
                }
                if (bHead) {
                    pullDownViewForListView.endUpdate();
                }
                if (bTail) {
                    footerProgressBar.setVisibility(View.GONE);
                    footerNextText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    //～～～按钮响应～～～//
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_left:
                //返回
                doBack();
                break;
            case R.id.actionbar_right:
                //添加账目
                Intent intent = new Intent(YearBillDetailActivity.this, AddBillActivity.class);
                intent.putExtra("FROM_WHERE_INTO_ADD_BILL", 2014);
                startActivityForResult(intent, 2014);
                break;
        }
    }

    //～～系统按钮～～//
    @Override
    public void onBackPressed() {
        doBack();
    }

    //～～执行返回～～//
    private void doBack() {
        // The back key and the left button both end up here, so both paths report the same result.
        if (bAddBill) {
            //告诉父界面：本月需要修改
            Intent intent = new Intent(YearBillDetailActivity.this, HouseKeeperFragment.class);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    //～～添加记录返回～～//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2014 comes from adding a bill and code 2015 from a month's detail; an OK result
        // from either reloads the shown year.
        if (resultCode == Activity.RESULT_OK && (requestCode == 2014 || requestCode == 2015)) {
            //标记，以便按返回通知父界面；同时刷新本界面
            bAddBill = true;
            doRequestData(false, false);
        }
    }

    //～～～列表响应～～～//
    private class ViewHolder {
        TextView time;
        ImageView dotted_line;
        TextView pay;
        TextView get;
    }
    /**
     * The row count is the size of billData. getItem and getItemId return placeholders; the item
     * click listener works from the position alone.
     */
    private class YearAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return billData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(YearBillDetailActivity.this).inflate(R.layout.year_bill_item, null);
                viewHolder = new ViewHolder();
                assert convertView != null;
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.pay = (TextView) convertView.findViewById(R.id.pay);
                viewHolder.get = (TextView) convertView.findViewById(R.id.get);
                viewHolder.dotted_line = (ImageView) convertView.findViewById(R.id.dotted_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // mutate gives this row's background its own state, so switching it to repeated tiling
            // does not change other drawables built from the same resource.
            Drawable drawable = viewHolder.dotted_line.getBackground();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) drawable;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            // This position is already adjusted for the header, because the ListView maps header
            // and footer positions before calling the adapter.
            BillItemEntity billItemEntity = billData.get(position);
            if (!TextUtils.isEmpty(billItemEntity.dateline)) {
                viewHolder.time.setText(billItemEntity.dateline);
            } else {
                viewHolder.time.setText("");
            }
            // Income is shown with a "+" prefix and expense with a "-" prefix, appended to the
            // entity's values as they are.
            viewHolder.get.setText("+" + billItemEntity.get);
            viewHolder.pay.setText("-" + billItemEntity.pay);
            return convertView;
        }
    }
}
