/*
 * Hosts three pages in a ViewPager (Village, Friends and MessagesFragment) and keeps the radio
 * buttons, the shared Constants.centerType and the two right-hand buttons in step with the page
 * shown. The pages are created once in onCreate and served by the inner adapter through the child
 * fragment manager, so onCreate must run before onCreateView attaches the adapter. Tapping a radio
 * button sets centerType and moves the pager; swiping fires onPageSelected, which checks the
 * matching radio button and sets the same state. The image button opens the upload screen from the
 * first two pages, and the text button opens another screen from the third.
 */
package com.zalvavan.jiajiabang.myhome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.zalvavan.jiajiabang.BaseFragment;
import com.zalvavan.jiajiabang.R;
import com.zalvavan.jiajiabang.albums.UploadPhraseActivity;
import com.zalvavan.jiajiabang.main.ArchiveFragment;
import com.zalvavan.jiajiabang.messages.MessagesFragment;
import com.zalvavan.jiajiabang.person.PersonManagerActivity;
import com.zalvavan.jiajiabang.utils.Constants;
import com.zalvavan.jiajiabang.views.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class MyHomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
	private View mBaseView;
	private Button btn_Right;
	private ImageButton ibtn_Right; 
	private ImageView ibtn_UserCenter;
	private ViewPager vPager;
	/**
	 * The list index is the pager position: 0 Village, 1 Friends, 2 messages, the numbers that
	 * onPageSelected and onClick use.
	 */
	private List<Fragment> lFragment;
	private MyFragmentPagerAdapter fragAdapter;
	private RadioButton rbtnVillage, rbtnFriends, rbtnMessage;
	
	/**
	 * Returns pages from lFragment by position, and getCount follows the list size, so adding a
	 * page only needs a new list entry.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int arg0) {
            return lFragment.get(arg0);
        }

        @Override
        public int getCount() {
            return lFragment.size();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The child fragment manager nests the pages inside this fragment's lifecycle.
		fragAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
		lFragment = new ArrayList<Fragment>();
		Village village= new Village();
		lFragment.add(village);
		Friends friends= new Friends();
		lFragment.add(friends);
		MessagesFragment msg = new MessagesFragment();
		lFragment.add(msg);
        super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == mBaseView) {
			// Inflated once with no parent and reused; it is detached from any old parent before
			// being returned.
			mBaseView = inflater.inflate(R.layout.fragment_myhome, null);
		}
		
		rbtnVillage = (RadioButton) mBaseView.findViewById(R.id.myhome_actionbar_village);
		rbtnVillage.setOnClickListener(this);
		rbtnMessage = (RadioButton) mBaseView.findViewById(R.id.myhome_actionbar_message);
		rbtnMessage.setOnClickListener(this);
		rbtnFriends = (RadioButton) mBaseView.findViewById(R.id.myhome_actionbar_friends);
		rbtnFriends.setOnClickListener(this);
		
		ibtn_Right = (ImageButton) mBaseView.findViewById(R.id.ibtn_right);
		ibtn_Right.setOnClickListener(this);
		
		btn_Right = (Button) mBaseView.findViewById(R.id.btn_right);
		btn_Right.setText(R.string.chat);
		btn_Right.setOnClickListener(this);
		
		
		ibtn_UserCenter = (ImageView) mBaseView.findViewById(R.id.ibtn_usercenter);
		ibtn_UserCenter.setOnClickListener(this);
		
		vPager = (ViewPager) mBaseView.findViewById(R.id.vpage_myhome);
		vPager.setAdapter(fragAdapter);
		vPager.setOnPageChangeListener(this);
		
        // Set to Near, the value used for page 0.
        Constants.centerType = Constants.CenterType.Near ;
		
		ViewGroup parent = (ViewGroup) mBaseView.getParent();
        if (null != parent) {
        	parent.removeView(mBaseView);
        }
		return mBaseView;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Pages 0 and 1 show the image button and hide the text button, page 2 does the reverse;
		// page 2 leaves centerType as it was last set.
		switch (position) {
		case 0:
			rbtnVillage.setChecked(true);
			Constants.centerType = Constants.CenterType.Near ;
			ibtn_Right.setVisibility(View.VISIBLE);
			btn_Right.setVisibility(View.GONE);
			break;
		case 1:
			rbtnFriends.setChecked(true);
			Constants.centerType = Constants.CenterType.Family ;
			ibtn_Right.setVisibility(View.VISIBLE);
			btn_Right.setVisibility(View.GONE);
			break;
		case 2:
			rbtnMessage.setChecked(true);
			ibtn_Right.setVisibility(View.GONE);
			btn_Right.setVisibility(View.VISIBLE);
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards the result to the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_usercenter:
			Intent intent = new Intent(getActivity(),PersonManagerActivity.class);
			startActivity(intent);
			break;

		case R.id.myhome_actionbar_village:
			// centerType is set here and again in onPageSelected when the page actually changes.
			Constants.centerType = Constants.CenterType.Near ;
			vPager.setCurrentItem(0);
			break;
		case R.id.myhome_actionbar_friends:
			Constants.centerType = Constants.CenterType.Family ;
			vPager.setCurrentItem(1);
			break;
		case R.id.myhome_actionbar_message:
			vPager.setCurrentItem(2);
			break; 
		case R.id.ibtn_right:
			int currentID = vPager.getCurrentItem();
			// Upload is only started from pages 0 and 1; on page 2 this button is hidden and the
			// tap does nothing.
			if(currentID == 0 || currentID == 1){
				// While Constants.isSelect_cityOrcommi is true the upload screen is not opened;
				// the prompt dialog appears only for the Near type, and for Family the method
				// returns without a message.
				if(Constants.isSelect_cityOrcommi){
					if(Constants.centerType == Constants.CenterType.Near)
						MessageDialog.show(getActivity(), "请选小区");
					return;
				}
				Intent intent2 = new Intent(getActivity(),UploadPhraseActivity.class);
            	Bundle bundle = new Bundle();
            	// "flag" of "0" and targetActivity "life" are set before starting, so the upload
            	// screen can read them.
            	bundle.putString("flag", "0");
            	Constants.targetActivity="life";
		        intent2.putExtras(bundle);
				startActivity(intent2);
			}
			break;
		case R.id.btn_right:
			// The text button, visible only on page 2, opens the ArchiveFragment screen.
			Intent intent1 = new Intent(getActivity(),ArchiveFragment.class);
			startActivity(intent1);
			break;
		}
	}
}
