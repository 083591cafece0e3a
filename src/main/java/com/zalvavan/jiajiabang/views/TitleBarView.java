/*
 * Compound title bar. It inflates a shared layout into itself and keeps references to the left and
 * right buttons, the centre title, and a pair of centre radio tabs. Both constructors run
 * initView, and every setter relies on the references it sets. Callers choose which parts show
 * with setCommonTitle, then fill in text, icons, colours and click listeners through the
 * individual setters.
 */
package com.zalvavan.jiajiabang.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavan.jiajiabang.R;

/**
 * 通用标题栏：左按钮、标题（或中间两个切换标签）、右按钮。
 */
public class TitleBarView extends RelativeLayout {

	private View titleBar;
	private Button btnLeft;
	private Button btnRight;
	private TextView tvCenter;
	private View radioGroup;
	private RadioButton titleLeft;
	private RadioButton titleRight;

	public TitleBarView(Context context) {
		super(context);
		initView(context);
	}

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Inflating with this view as root attaches the layout's views as its children, so the
		// findViewById calls below search inside the bar.
		LayoutInflater.from(context).inflate(R.layout.common_title_bar, this);
		titleBar = findViewById(R.id.titlebar);
		btnLeft = (Button) findViewById(R.id.title_btn_left);
		btnRight = (Button) findViewById(R.id.title_btn_right);
		tvCenter = (TextView) findViewById(R.id.title_txt);
		// Held as a plain View because only its visibility is changed.
		radioGroup = findViewById(R.id.top_radio_group);
		titleLeft = (RadioButton) findViewById(R.id.left_radio_btn);
		titleRight = (RadioButton) findViewById(R.id.right_radio_btn);
	}

	/**
	 * 依次设置左按钮、标题、中间切换标签、右按钮的可见性（View.VISIBLE / View.GONE）。
	 */
	public void setCommonTitle(int leftVisibility, int centerVisibility,
			int center1Visibility, int rightVisibility) {
		btnLeft.setVisibility(leftVisibility);
		tvCenter.setVisibility(centerVisibility);
		radioGroup.setVisibility(center1Visibility);
		btnRight.setVisibility(rightVisibility);
	}

	/**
	 * 按钮左侧图标，高 27dp 按比例缩放；0 表示不要图标。
	 */
	private void setBtnIcon(Button btn, int icon) {
		if (icon == 0) {
			btn.setCompoundDrawables(null, null, null, null);
			return;
		}
		Drawable img = getResources().getDrawable(icon);
		// 27dp converted to pixels and rounded to the nearest pixel; for example, density 3.0
		// gives 81.5, which truncates to 81.
		int height = (int) (27 * getResources().getDisplayMetrics().density + 0.5f);
		// The width keeps the image's aspect ratio at the fixed height. For example, a 48x64 image
		// at 81px high becomes 60px wide. An image that reports no intrinsic height gets a square
		// box.
		int width = img.getIntrinsicHeight() > 0
				? img.getIntrinsicWidth() * height / img.getIntrinsicHeight() : height;
		// setCompoundDrawables draws using the drawable's bounds as they are, so the bounds must
		// be set before the call.
		img.setBounds(0, 0, width, height);
		btn.setCompoundDrawables(img, null, null, null);
	}

	/** icon、txtRes 为 0 时不设置对应内容。 */
	public void setBtnLeft(int icon, int txtRes) {
		setBtnIcon(btnLeft, icon);
		// Zero keeps the existing text. The single-argument overload below sets the text without
		// this check.
		if (txtRes != 0) {
			btnLeft.setText(txtRes);
		}
	}

	public void setBtnLeft(int txtRes) {
		btnLeft.setText(txtRes);
	}

	/** icon、txtRes 为 0 时不设置对应内容。 */
	public void setBtnRight(int icon, int txtRes) {
		setBtnIcon(btnRight, icon);
		if (txtRes != 0) {
			btnRight.setText(txtRes);
		}
	}

	public void setBtnRight(int txtRes) {
		btnRight.setText(txtRes);
	}

	public void setBtnRightColor(int txtRes, int color) {
		btnRight.setText(txtRes);
		btnRight.setTextColor(color);
	}

	public void setTitleLeft(String text) {
		titleLeft.setText(text);
	}

	public void setTitleRight(String text) {
		titleRight.setText(text);
	}

	public void setTitleText(String text) {
		tvCenter.setText(text);
	}

	/** colorRes 是颜色资源 id。 */
	public void setTitleText(String text, int colorRes) {
		tvCenter.setText(text);
		// The resource id is resolved to a colour value here. setTitleTextColor, by contrast,
		// takes the colour value itself.
		tvCenter.setTextColor(getResources().getColor(colorRes));
	}

	public void setTitleTextColor(int color) {
		tvCenter.setTextColor(color);
	}

	/** res 可以是颜色或图片资源，0 去掉背景。 */
	public void setTitleBarBackground(int res) {
		// The resource is applied to the inner titlebar view, not to this RelativeLayout.
		titleBar.setBackgroundResource(res);
	}

	public void setBtnLeftOnclickListener(View.OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnclickListener(View.OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}

	/** 中间左边的切换标签。 */
	public View getTitleLeft() {
		// Returned so callers can attach listeners to the tab or read its checked state.
		return titleLeft;
	}

	/** 中间右边的切换标签。 */
	public View getTitleRight() {
		return titleRight;
	}
}
