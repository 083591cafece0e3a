/*
 * Hosts five order-list fragments in a ViewPager, one for each payStatus value "1" to "5", with
 * five radio tabs and five indicator images above them. The tab at index i, the page at index i
 * and datas.get(i) all refer to the same list, and the shared field item records that index.
 * Checking a tab moves the pager, and swiping the pager checks the tab, so both paths keep item
 * current. The action-bar edit button forwards to the fragment at datas.get(item) through
 * OrderDeleteListener.
 */
package com.zalvavan.jiajiabang.goods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

import java.util.ArrayList;

public class MyOrderManagerActivity extends ActionBarFragmentActivity {

    /**
     * The edit button invokes this callback on the current page's fragment; every fragment placed
     * in datas has to implement it, or the cast in the click handler throws ClassCastException.
     */
    public interface OrderDeleteListener {
        void onDeleteOrder();
    }

    private RadioButton tab1, tab2, tab3, tab4, tab5;
    private ImageView ac1, ac2, ac3, ac4, ac5;
    private ViewPager viewPage;
    /**
     * Index of the current page, from 0 to 4; the tab listeners and onPageSelected write it, and
     * the edit button reads it.
     */
    private int item = 0;
    /**
     * Page fragments in tab order; the adapter overwrites entries in instantiateItem, so they can
     * differ from the instances created in onCreate.
     */
    private ArrayList<Fragment> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // title and action are used below before super.onCreate runs, so they have to be ready
        // once this two-argument setContentView returns.
        setContentView(R.layout.my_order_manager_layout, 4);
        title.setText("我的购");
        // Each fragment receives its payStatus as a string argument: position 0 gets "1" and
        // position 4 gets "5".
        datas = new ArrayList<Fragment>();
        Bundle data1 = new Bundle();
        data1.putString("payStatus", "1");
        MyOrderManagerFragment manager1 = new MyOrderManagerFragment();
        manager1.setArguments(data1);
        datas.add(manager1);

        Bundle data2 = new Bundle();
        data2.putString("payStatus", "2");
        MyOrderManagerFragment manager2 = new MyOrderManagerFragment();
        manager2.setArguments(data2);
        datas.add(manager2);


        Bundle data3 = new Bundle();
        data3.putString("payStatus", "3");
        MyOrderManagerFragment manager3 = new MyOrderManagerFragment();
        manager3.setArguments(data3);
        datas.add(manager3);

        Bundle data4 = new Bundle();
        data4.putString("payStatus", "4");
        MyOrderManagerFragment manager4 = new MyOrderManagerFragment();
        manager4.setArguments(data4);
        datas.add(manager4);

        Bundle data5 = new Bundle();
        data5.putString("payStatus", "5");
        MyOrderManagerFragment manager5 = new MyOrderManagerFragment();
        manager5.setArguments(data5);
        datas.add(manager5);
        // initView needs datas filled because it installs the adapter; initListener needs the
        // views that initView looks up.
        initView();
        initListener();
        super.onCreate(savedInstanceState);
    }

    private void initView() {
        tab1 = (RadioButton) findViewById(R.id.tab1);
        tab2 = (RadioButton) findViewById(R.id.tab2);
        tab3 = (RadioButton) findViewById(R.id.tab3);
        tab4 = (RadioButton) findViewById(R.id.tab4);
        tab5 = (RadioButton) findViewById(R.id.tab5);

        ac1 = (ImageView) findViewById(R.id.ac1);
        ac2 = (ImageView) findViewById(R.id.ac2);
        ac3 = (ImageView) findViewById(R.id.ac3);
        ac4 = (ImageView) findViewById(R.id.ac4);
        ac5 = (ImageView) findViewById(R.id.ac5);
        viewPage = (ViewPager) findViewById(R.id.view_page);
        viewPage.setAdapter(new MyFragmentPagerAdapter(
                getSupportFragmentManager()));
        viewPage.setOnPageChangeListener(new MyOnPageChangeListener());
        // Listeners are attached only later, in initListener, so this check does not run the tab1
        // handler or change ac1's visibility.
        tab1.setChecked(true);
        viewPage.setCurrentItem(item);
        action.setVisibility(View.VISIBLE);
        action.setText("编辑");
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is read at click time, so after a swipe to page 2 the call goes to
                // datas.get(2), the third tab's fragment.
                OrderDeleteListener delete = (OrderDeleteListener) datas.get(item);
                delete.onDeleteOrder();
            }
        });

    }

    /**
     * Hides all five indicators so the caller can then show only the selected tab's indicator.
     */
    private void initTabActivity() {
        ac1.setVisibility(View.INVISIBLE);
        ac2.setVisibility(View.INVISIBLE);
        ac3.setVisibility(View.INVISIBLE);
        ac4.setVisibility(View.INVISIBLE);
        ac5.setVisibility(View.INVISIBLE);
    }

    private void initListener() {
        tab1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Only the newly checked tab acts, and the unchecked callback is ignored. Moving
                // the pager here can fire onPageSelected, which re-checks this same tab; because
                // it is already checked, no second callback follows.
                if (isChecked) {
                    initTabActivity();
                    ac1.setVisibility(View.VISIBLE);
                    item = 0;
                    viewPage.setCurrentItem(0);
                }

            }
        });

        tab2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    initTabActivity();
                    ac2.setVisibility(View.VISIBLE);
                    item = 1;
                    viewPage.setCurrentItem(1);
                }

            }
        });

        tab3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    initTabActivity();
                    ac3.setVisibility(View.VISIBLE);
                    item = 2;
                    viewPage.setCurrentItem(2);
                }

            }
        });

        tab4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    initTabActivity();
                    ac4.setVisibility(View.VISIBLE);
                    item = 3;
                    viewPage.setCurrentItem(3);

                }

            }
        });

        tab5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    initTabActivity();
                    ac5.setVisibility(View.VISIBLE);
                    item = 4;
                    viewPage.setCurrentItem(4);
                }
            }
        });

    }

    /**
     * Supplies pages straight from datas, so getCount is 5 and position n returns datas.get(n).
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return datas.get(position);
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            datas.set(position, fragment);
            return fragment;
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    item = 0;
                    tab1.setChecked(true);
                    break;
                case 1:
                    item = 1;
                    tab2.setChecked(true);
                    break;
                case 2:
                    item = 2;
                    tab3.setChecked(true);
                    break;
                case 3:
                    item = 3;
                    tab4.setChecked(true);
                    break;
                case 4:
                    item = 4;
                    tab5.setChecked(true);
                    break;
                // Positions above 4 cannot occur while getCount is 5.
                default:
                    break;
            }
        }

    }

}
