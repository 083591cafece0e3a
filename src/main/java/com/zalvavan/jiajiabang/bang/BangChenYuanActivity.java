/*
 * Builds its layout through the inherited two-argument setContentView, then places a new
 * BangChenYuanFragment into the bang_chengyuan container and sets the title text. super.onCreate
 * runs last, after these steps.
 */
package com.zalvavan.jiajiabang.bang;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.zalvavan.jiajiabang.ActionBarFragmentActivity;
import com.zalvavan.jiajiabang.R;

public class BangChenYuanActivity extends ActionBarFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.bang_chenyuan_layout, 4);
        BangChenYuanFragment chengyuan = new BangChenYuanFragment();
        FragmentManager fmanager=getFragmentManager();
        FragmentTransaction ft=fmanager.beginTransaction();
		ft.replace(R.id.bang_chengyuan, chengyuan);
		ft.commit();
		
		title.setText("帮成员");
        super.onCreate(savedInstanceState);
    }
}
