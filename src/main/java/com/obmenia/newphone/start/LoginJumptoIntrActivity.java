/*
 * Shows four preview images as swipeable pages in a window pinned to the bottom of the screen.
 * onCreate decodes each drawable at reduced size into an ImageView and passes the list to
 * GuideViewPagerAdapter. The adapter adds and removes those same views as the pager needs them.
 * onAttachedToWindow then resizes the window, and onDestroy detaches the images and recycles the
 * last decoded bitmap.
 */
package com.obmenia.newphone.start;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.obmenia.newphone.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class LoginJumptoIntrActivity extends Activity {
	String text="";
	private ViewPager viewPager;
	private List<ImageView> guideViews;
	private GuideViewPagerAdapter guideViewPagerAdapter;
	/**
	 * Holds only the most recently decoded bitmap; earlier bitmaps are referenced only by their
	 * ImageViews.
	 */
	private Bitmap btp = null;  
	private int[] pics={R.drawable.preview1,R.drawable.preview2,R.drawable.preview3,R.drawable.preview4};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MyApplication) getApplication()).addActivity(this);
		setContentView(R.layout.login_jumptomainbottom_view);
		viewPager = (ViewPager) findViewById(R.id.loginjumptomain_viewpager);
		guideViews = new ArrayList<ImageView>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < pics.length; i++) {
			InputStream is = getResources().openRawResource(pics[i]);  
            BitmapFactory.Options options = new BitmapFactory.Options();  
            options.inJustDecodeBounds = false;  
            options.inInputShareable = true;  
            options.inPurgeable = true;  
            // A sample size of 2 halves width and height. A 1080×1920 drawable decodes as 540×960,
            // which is a quarter of the pixels.
            options.inSampleSize = 2;  
            btp = BitmapFactory.decodeStream(is, null, options);
            // The stream is closed right after decoding, and a close failure is only printed.
            try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			ImageView iv = new ImageView(this);
			iv.setImageBitmap(btp);
			iv.setLayoutParams(mParams);
			// FIT_XY stretches each image to fill the view's bounds, ignoring its aspect ratio.
			iv.setScaleType(ScaleType.FIT_XY);
			guideViews.add(iv);
		}
		guideViewPagerAdapter = new GuideViewPagerAdapter(guideViews);
		viewPager.setAdapter(guideViewPagerAdapter);
		 // 设置监听器，监听用户在新手引导页面的操作  
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageSelected(int postion) {
				
			}
		});
	}
	 /** 
     * ViewPaer的适配类 
     */  
    public class GuideViewPagerAdapter extends PagerAdapter {  
        /**
         * Removes each view's bitmap and empties the list. The adapter holds the list onCreate
         * built by reference, so clearing it here also empties the activity's guideViews.
         */
        public void clear(){
        	for(ImageView iv:guideViews){
        		iv.setImageBitmap(null);
        	}
        	guideViews.clear();
        }
        private List<ImageView> guideViews;  
        public GuideViewPagerAdapter(List<ImageView> guideViews) {  
            this.guideViews = guideViews;  
        }  
  
        @Override  
        public boolean isViewFromObject(View view, Object object) {  
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;  
        }  
  
        @Override  
        public int getCount() {  
            if (guideViews != null) {  
                return guideViews.size();  
            }  
            return 0;  
        }  
  
        @Override  
        public Object instantiateItem(ViewGroup container, int position) {  
            // Pages come straight from the prebuilt list. destroyItem only detaches a view, so the
            // same view can be added again when the user swipes back.
            container.addView(guideViews.get(position));  
            return guideViews.get(position);  
        }  
  
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
            container.removeView(guideViews.get(position));  
        }  
    } 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		guideViewPagerAdapter.clear();
		guideViewPagerAdapter=null;
		if(guideViews!=null){
			for(int i=0;i<guideViews.size();i++){
				guideViews.get(i).setImageBitmap(null);
				guideViews.remove(guideViews.get(i));
			}
			guideViews=null;
		}
		// Only the last decoded bitmap is recycled here, and only if it has not been recycled
		// already.
		if(btp!=null&&!btp.isRecycled()){
			btp.recycle();
			btp=null;
		}
		System.gc();
	}
	@Override
	public void onAttachedToWindow() {
		// Anchors the window to the bottom edge and sets its height to half the screen plus 120
		// px. For example, a 1920 px tall screen gives 960 + 120 = 1080 px.
		super.onAttachedToWindow();
		//获取当前窗口视图
		View view=this.getWindow().getDecorView();
		//获取窗口的layout参数
		WindowManager.LayoutParams params=(WindowManager.LayoutParams) view.getLayoutParams();
		//设置弹出框在底部显示
		params.gravity=Gravity.BOTTOM;
		//设置弹出框的高度
		params.height=getScreenHeight(this)/2+120;
		//更新显示
		this.getWindowManager().updateViewLayout(view, params);
	}
	/**
	 * Same screen-height lookup as in LoginActivity: the default display's height in pixels.
	 */
	public int getScreenHeight(Context context){
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}
}
