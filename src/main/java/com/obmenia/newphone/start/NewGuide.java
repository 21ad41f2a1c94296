/*
 * Shows a three-page picture guide in a ViewPager, or goes straight to LoginActivity. When
 * SpUtil's isFirstRun flag is already true the guide is skipped; otherwise the guide is built and
 * the flag is set to true, so later launches skip it. Each picture is decoded at reduced size into
 * an ImageView, and the adapter pages over the same list of views the activity builds. Selecting
 * the last page shows the button, and onClick opens the login screen. onDestroy drops the bitmaps
 * and views.
 */
package com.obmenia.newphone.start;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obmenia.newphone.R;
import com.obmenia.newphone.base.SpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NewGuide extends Activity implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private ImageButton imagebutton = null;
	private List<ImageView> guideViews;

	/**
	 * Array order is page order; onPageSelected treats index 2 as the last page, so that index
	 * must change if this array changes length.
	 */
	private int[] pics = { R.drawable.welcome1, R.drawable.welcome2,
			R.drawable.welcome3};

	private GuideViewPagerAdapter guideViewPagerAdapter;
	/**
	 * Reassigned on each pass of the decode loop, so after initView it refers only to the third
	 * image's bitmap.
	 */
	private Bitmap btp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.activity_newguide);
		SpUtil spUtil = new SpUtil(NewGuide.this);

		// A true flag means the guide was already shown, despite the method name.
		if (spUtil.isFirstRun()) {
			startActivity(new Intent(NewGuide.this, LoginActivity.class));
			finish();
		} else {
			initView();
			spUtil.setFirstRun(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter holds the same list object as guideViews, so clear() sets each view's bitmap
		// to null and empties that shared list.
		if (guideViewPagerAdapter != null) {
			guideViewPagerAdapter.clear();
			guideViewPagerAdapter = null;
		}
		if (guideViews != null) {
			for (int i = 0; i < guideViews.size(); i++) {
				guideViews.get(i).setImageBitmap(null);
				guideViews.remove(guideViews.get(i));
			}
			guideViews = null;
		}
		if (btp != null && !btp.isRecycled()) {
			btp.recycle();
			btp = null;
		}

		System.gc();
	}

	private void initView() {
		this.viewPager = (ViewPager) findViewById(R.id.newguide_viewpager);

		imagebutton = (ImageButton) findViewById(R.id.newguide_imagebutton);

		// 初始化引导图片列表
		guideViews = new ArrayList<>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < pics.length; i++) {
			InputStream is = getResources().openRawResource(pics[i]);
			BitmapFactory.Options opts = new BitmapFactory.Options();//得到options对象
			opts.inJustDecodeBounds = false;// 这里一定要将其设置为false，因为如果设置为true的话不会加载图片
			opts.inSampleSize = 2;// 设置大小，这个值是宽高各为原来的多少分之一，如果为2，则宽高各为原来的1/2
			// With inSampleSize 2 a 1080x1920 picture decodes to 540x960, a quarter of the pixels.
			btp = BitmapFactory.decodeStream(is, null, opts);
			// The stream is closed after each decode; a close failure is only printed.
			try { is.close(); } catch (IOException e) { e.printStackTrace(); }

			ImageView iv = new ImageView(this);
			iv.setImageBitmap(btp);
			iv.setLayoutParams(mParams);
			// FIT_XY stretches the bitmap to the view bounds without keeping its aspect ratio.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			guideViews.add(iv);
		}

		// 初始化Adapter
		guideViewPagerAdapter = new GuideViewPagerAdapter(guideViews);
		viewPager.setAdapter(guideViewPagerAdapter);
		// This activity's onPageSelected drives the button's visibility.
		viewPager.setOnPageChangeListener(this);
	}

	/**
	 * 获取状态栏高度
	 *
	 * @return
	 */
	public static int getStatusBarHeight() {
		int result = 0;
		// If the name is not found, getIdentifier returns 0 and getDimensionPixelSize then throws
		// Resources.NotFoundException.
		int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
		result = Resources.getSystem().getDimensionPixelSize(resourceId);
		return result;
	}

	/** ViewPage适配器 */
	public class GuideViewPagerAdapter extends PagerAdapter {

		private List<ImageView> guideViews;

		public GuideViewPagerAdapter(List<ImageView> guideViews) {
			this.guideViews = guideViews;
		}

		public void clear() {
			for (ImageView view : guideViews) {
				view.setImageBitmap(null);
			}

			guideViews.clear();
		}

		@Override
		public int getCount() {
			if (guideViews != null) {
				return guideViews.size();
			}
			return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the ImageView itself as the page key.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The same ImageView is added again later by instantiateItem, so it must be removed
			// here first; a view cannot have two parents.
			container.removeView(guideViews.get(position));

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(guideViews.get(position));
			return guideViews.get(position);
		}
	}

	/**
	 * 按钮的点击事件，进入登录界面
	 *
	 * @param v
	 */
	public void onClick(View v) {
		startActivity(new Intent(NewGuide.this, LoginActivity.class));
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		if (position == 2) {
			imagebutton.setVisibility(View.VISIBLE);
		} else {
			imagebutton.setVisibility(View.INVISIBLE);
		}
	}

}
