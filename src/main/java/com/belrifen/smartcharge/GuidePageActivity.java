/*
 * Shows a five-page swipeable guide the first time this activity is created, and sends later
 * launches straight to StartPage. onCreate reads a launch counter from a private preferences file.
 * When the counter is zero it stores 1 and attaches GuidePageAdapter to the ViewPager; otherwise
 * it starts StartPage and finishes. The adapter adds the pre-inflated pages as they are needed and
 * fills each page's step image and text for whichever of "hitec", "skyrc" or "technoline" matches
 * Config.bluetoothname, ignoring case. The button on the last page opens StartPage and closes the
 * guide.
 */
package com.belrifen.smartcharge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GuidePageActivity extends Activity {

	private ViewPager viewPager; // 对应的viewPager
	private ArrayList<View> pageViews; // 滑动的图片集合
	private Button startBtn;
	private ImageView step1IV, step2IV, step3IV, step4IV, step5IV;
	private TextView step1TV, step2TV, step3TV, step4TV, step5TV;
	private ViewGroup main;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/******* 加入判断几次启动程序 *****/
		SharedPreferences mSharedPreferences = getSharedPreferences(
				"TestSharedPreferences", MODE_PRIVATE);// "TestSharedPreferences"为sp文件名
		// The key is absent on a fresh install, so the default 0 makes the guide show on the first
		// run.
		int counter = mSharedPreferences.getInt("counter", 0);// ""中的int为sp文件中的操作名，0为第一次调用方法默认值
	    // Must run before setContentView below, because Android rejects window feature requests
	    // once content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 页面集合
		LayoutInflater inflater = getLayoutInflater();
		// The order in which pages are added fixes their positions 0 to 4, which instantiateItem
		// relies on.
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.item01, null));
		pageViews.add(inflater.inflate(R.layout.item02, null));
		pageViews.add(inflater.inflate(R.layout.item03, null));
		pageViews.add(inflater.inflate(R.layout.item04, null));
		pageViews.add(inflater.inflate(R.layout.item05, null));
		main = (ViewGroup) inflater.inflate(R.layout.guidemain, null);
		// 绑定ID
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);
		// The layout is set even on the redirect path, so it is briefly live before finish() takes
		// effect.
		setContentView(main);
		// 根据打开app次数跳转欢迎页或主页面:若打开次数大于等于1次，直接跳转主页面
		if (counter >= 1) {
			Intent mainIntent = new Intent();
			mainIntent.setClass(this, (StartPage.class));
			startActivity(mainIntent);
			finish();
		} // 若打开次数为0次，显示欢迎页，并将counter值增加1
		else if (counter == 0) {
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			counter++;
			mEditor.putInt("counter", counter);
			// commit() writes synchronously before the adapter is attached, so the guide counts as
			// seen even if the user leaves partway through.
			mEditor.commit();
			viewPager.setAdapter(new GuidePageAdapter()); // 设置适配器
			viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		}

	}

	/**
	 * 指引页面响应物理Back键，执行关闭操作。
	 * 
	 * @param keyCode
	 *            KeyCode
	 * @param event
	 *            KeyEvent
	 * 
	 * @return 本方法返回值始终为false
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and ends the process. Other keys return false so their
		// default handling still runs.
		if (keyCode == event.KEYCODE_BACK) {

			this.finish();
			System.exit(0);
		}
		return false;
	}

	/**
	 * Overrides the older View-based PagerAdapter callbacks, with pages served from the shared
	 * pageViews list.
	 */
	class GuidePageAdapter extends PagerAdapter {

		// 获取当前窗体界面数
		@Override
		public int getCount() {

			return pageViews.size();
		}

		// 判断是否由对象生成界面
		@Override
		public boolean isViewFromObject(View v, Object arg1) {

			// The page view itself is the key object, because instantiateItem returns
			// pageViews.get(position).
			return v == arg1;
		}

		@Override
		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		/**
		 * Removes the page by its position in the same list that instantiateItem drew it from.
		 */
		@Override
		public void destroyItem(View v, int position, Object arg2) {

			((ViewPager) v).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public Object instantiateItem(View v, int position) { // 这个方法用来实例化页卡

			((ViewPager) v).addView(pageViews.get(position));
			// These lookups search the activity's content view, which holds the pager, so a page's
			// views can only be found after the addView above. Each branch below touches only the
			// views of the page that was just added.
			step1IV = (ImageView) findViewById(R.id.stepOneIV);
			step2IV = (ImageView) findViewById(R.id.stepTwoIV);
			step3IV = (ImageView) findViewById(R.id.stepThreeIV);
			step4IV = (ImageView) findViewById(R.id.stepFourIV);
			step5IV = (ImageView) findViewById(R.id.stepFiveIV);
			step1TV = (TextView) findViewById(R.id.stepOne_tv);
			step2TV = (TextView) findViewById(R.id.stepTwo_tv);
			step3TV = (TextView) findViewById(R.id.stepThree_tv);
			step4TV = (TextView) findViewById(R.id.stepFour_tv);
			step5TV = (TextView) findViewById(R.id.stepFive_tv);
			// If the name matches none of the three values, the page keeps the image and text from
			// its layout.
			if (Config.bluetoothname.equalsIgnoreCase("hitec")) {
				if (position == 0) {
					step1IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step1));

					step1TV.setText(getResources().getString(
							R.string.stepOneHitec));
				} else if (position == 1) {
					step2IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step2));
					step2TV.setText(getResources().getString(
							R.string.stepTwoHitec));
				} else if (position == 2) {
					step3IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step3));
					step3TV.setText(getResources().getString(
							R.string.stepThreeHitec));
				} else if (position == 3) {
					step4IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step4));
					step4TV.setText(getResources().getString(
							R.string.stepFourHitec));
				} else if (position == 4) {
					// The start button belongs to the fifth page, so it is looked up only when
					// that page is instantiated.
					startBtn = (Button) findViewById(R.id.afterstep_btn);
					step5IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step5));
					step5TV.setText(getResources().getString(
							R.string.stepFiveHitec));
					startBtn.setText(getResources().getString(
							R.string.afterstepHitec));
				}
			} else if (Config.bluetoothname.equalsIgnoreCase("skyrc")) {
				if (position == 0) {
					step1IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step1));
					step1TV.setText(getResources().getString(
							R.string.stepOneSkyrc));
				} else if (position == 1) {
					step2IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step2));
					step2TV.setText(getResources().getString(
							R.string.stepTwoSkyrc));
				} else if (position == 2) {
					step3IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step3));
					step3TV.setText(getResources().getString(
							R.string.stepThreeSkyrc));
				} else if (position == 3) {
					step4IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step4));
					step4TV.setText(getResources().getString(
							R.string.stepFourSkyrc));
				} else if (position == 4) {
					startBtn = (Button) findViewById(R.id.afterstep_btn);
					step5IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step5));
					step5TV.setText(getResources().getString(
							R.string.stepFiveSkyrc));
					startBtn.setText(getResources().getString(
							R.string.afterstepSkyrc));
				}
			} else if (Config.bluetoothname.equalsIgnoreCase("technoline")) {
				if (position == 0) {
					step1IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step1));
					step1TV.setText(getResources().getString(
							R.string.stepOneTechno));
				} else if (position == 1) {
					step2IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step2));
					step2TV.setText(getResources().getString(
							R.string.stepTwoTechno));
				} else if (position == 2) {
					step3IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step3));
					step3TV.setText(getResources().getString(
							R.string.stepThreeTechno));
				} else if (position == 3) {
					step4IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step4));
					step4TV.setText(getResources().getString(
							R.string.stepFourTechno));
				} else if (position == 4) {
					startBtn = (Button) findViewById(R.id.afterstep_btn);
					step5IV.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.step5));
					step5TV.setText(getResources().getString(
							R.string.stepFiveTechno));
					startBtn.setText(getResources().getString(
							R.string.afterstepTechno));
				}
			}
			// 最后一页：点击开始按钮跳转主页面
			if (position == 4) {
				// The listener is set again each time the pager re-creates page 4, and the new one
				// replaces the old.
				startBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent mainIntent = new Intent();
						mainIntent.setClass(GuidePageActivity.this,
								(StartPage.class));
						startActivity(mainIntent);
						// Finishing here keeps the guide out of the back stack, so Back from
						// StartPage does not return to it.
						GuidePageActivity.this.finish();
					}
				});
			}
			return pageViews.get(position);
		}

		@Override
        public Parcelable saveState() {
	        // Returning null means no pager state is saved, so the guide always restarts at its
	        // first page.
	        return null;
        }

		@Override
        public void startUpdate(View arg0) {

        }

		@Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
	        
        }

	}

	/**
	 * Registered in onCreate, but all three callbacks are empty, so page changes trigger nothing.
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener { // 页面切换监听

		@Override
		public void onPageScrollStateChanged(int arg0) { // 页面滑动状态改变时触发

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) { // 新的页面被选中触发

		}

	}

}
