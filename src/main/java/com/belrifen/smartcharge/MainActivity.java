/*
 * Shows up to four battery slots on the main page and refreshes them from the shared Config
 * arrays. onCreate binds the views into static arrays, loads the mode and status name lists, and
 * starts a one-second timer that calls StartPage.sendQueryAll. The static methods initMainPageIvs
 * and initMainPageTvs redraw each slot's battery graphics and text from Config. dealError runs a
 * zeroed record through StartPage.dealBatteryInfo and then calls both. Views, dialogs and the
 * timer live in static fields, so these static methods work only after onCreate has run.
 */
package com.belrifen.smartcharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity{
	/**
	 * Each slot's five image layers, in the order background, lower cap, fill, upper cap, red
	 * image. initMainImageView fills these arrays, and batteryFour collects them by slot index
	 * 0..3.
	 */
	private	static ImageView[] battery1IV	= new ImageView[5];
			private ImageView battery1BgIv,battery1DownIv,battery1MidIv,battery1UpIv,battery1RedIv;
	private	ImageView[] battery2IV	= new ImageView[5];
			private ImageView battery2BgIv,battery2DownIv,battery2MidIv,battery2UpIv,battery2RedIv;
	private	ImageView[] battery3IV	= new ImageView[5];
			private ImageView battery3BgIv,battery3DownIv,battery3MidIv,battery3UpIv,battery3RedIv;
	private	ImageView[] battery4IV	= new ImageView[5];
			private ImageView battery4BgIv,battery4DownIv,battery4MidIv,battery4UpIv,battery4RedIv;
	
	/**
	 * Indexed [slot][layer]; the refresh methods reach the image views only through this table.
	 */
	private static ImageView[][]	batteryFour=new ImageView[4][5];
	
	/**
	 * The seven text arrays hold one view per slot, index 0..3, filled by initMainTextView.
	 * initMainPageTvs loops over mainModeTV's length, which is 4.
	 */
	private static TextView[] mainModeTV=new TextView[4];
			private static TextView mode1_tv,mode2_tv,mode3_tv,mode4_tv;
	private static TextView[] mainStatusTV=new TextView[4];
			private TextView status1_tv,status2_tv,status3_tv,status4_tv;
	private static TextView[] mainCapacityTV=new TextView[4];
			private TextView capacity1_tv,capacity2_tv,capacity3_tv,capacity4_tv;
	private static TextView[] mainVoltageTV=new TextView[4];
			private TextView voltage1_tv,voltage2_tv,voltage3_tv,voltage4_tv;
	private static TextView[] mainCurrentTV=new TextView[4];
			private TextView current1_tv,current2_tv,current3_tv,current4_tv;
	private static TextView[] mainTimeTV=new TextView[4];
			private TextView time1_tv,time2_tv,time3_tv,time4_tv;
	private static TextView[] mainTempTV=new TextView[4];
			private TextView temp1_tv,temp2_tv,temp3_tv,temp4_tv;
	
	private Button systemsetBtn;
	private Button battery0Btn,battery1Btn,battery2Btn,battery3Btn;
	private Button mainDetailBtn;
	
	public static AlertDialog.Builder mainTips;
	public static AlertDialog.Builder mainBatteryTips;
	public static ProgressDialog mainProDlog;
	
	/**
	 * Created in onCreate, so it is bound to the thread that runs onCreate; mainRunnable posted to
	 * it runs dealError on that thread.
	 */
	public static Handler mainHandler;
	public static Runnable mainRunnable;
	public static TimerTask mainTask;
	/**
	 * Created once with the class and shared by every instance. The task in mainTask runs on this
	 * timer's own thread, not on the UI thread.
	 */
	public static Timer mainTimer=new Timer();
	
	public static Activity mainAct;
	
	/**
	 * Margin tables copied from Config by initMargin. redMTop and downMTop are indexed by the
	 * batteryExist value (1 or 2), and mLeft by slot index.
	 */
	public static int[] redMTop, downMTop,midMTop, upMTop, mLeft;
	
	/**
	 * Set in onCreate; initMainPageIvs uses the vibrator, notificationRing and notificationManager
	 * directly, so onCreate must run before any refresh.
	 */
	public static Vibrator vibrator=null;
	public static Notification notificationRing=null,notificationLed,notificationVib;
	public static NotificationManager notificationManager;
	
	/**
	 * Alarm ringtone URI kept as text and parsed back into the notification sound for each
	 * completion alert.
	 */
	public static String ringName="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainpage);
		
		// Static handle to the current instance; each onCreate overwrites it.
		mainAct=MainActivity.this;
		
		notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		notificationRing=new Notification();
		// getActualDefaultRingtoneUri returns null when no alarm sound is set; the name stays empty then.
		Uri alarmUri=RingtoneManager.getActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_ALARM);
		ringName=alarmUri==null?"":alarmUri.toString();
		
		// Loaded before any refresh, so the margin arrays are not null when the views are laid
		// out.
		initMargin();
		
		mainTips=new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.tipstitle))
			.setMessage(getResources().getString(R.string.tipsmsg))
			.setPositiveButton(getResources().getString(R.string.tipsclose), null);
		mainBatteryTips=new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.tipstitle))
			.setMessage(getResources().getString(R.string.tipsBatteryMsg))
			.setPositiveButton(getResources().getString(R.string.tipsclose), null);
		
		mainProDlog=new ProgressDialog(this);
		mainProDlog.setMessage(getResources().getString(R.string.waitmsg));
		// Touches outside do not dismiss the wait dialog, though the back key can still cancel it.
		mainProDlog.setCanceledOnTouchOutside(false);
		
		systemsetBtn=(Button)findViewById(R.id.systemsetting_btn);
		listenSystemsetBtn();
		
		battery0Btn=(Button)findViewById(R.id.battery0_btn);
		battery1Btn=(Button)findViewById(R.id.battery1_btn);
		battery2Btn=(Button)findViewById(R.id.battery2_btn);
		battery3Btn=(Button)findViewById(R.id.battery3_btn);
		listenBatterySetBtn();
		
		mainDetailBtn=(Button)findViewById(R.id.main_detail_btn);
		listenMainDetailBtn();
		
		// Views must be bound and the name arrays loaded before the timer starts, because the
		// refresh methods index all of them.
		initMainTextView();
		initMainImageView();
		modeArray=getModeArray();
		statusArray=getStatusArray();
		
		mainHandler=new Handler();
		mainRunnable=new Runnable() {
			
			@Override
			public void run() {
				dealError();
			}
		};
		
		StartPage.mainQueryAll=true;
		if(mainTask!=null)
			mainTask.cancel();
		mainTask=new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread every second, after a first delay of one second.
				StartPage.sendQueryAll();
			}
		};
		// mainTimer is static and created once. A second onCreate cancels the previous task and
		// schedules its own on the same timer.
		mainTimer.schedule(mainTask, 1000, 1000);
		
	}
	
	/**
	 * Passes a 68-value all-zero record through StartPage.dealBatteryInfo, then redraws images and
	 * text from whatever Config holds afterwards. It touches views, so it must run on the UI
	 * thread, as it does when posted through mainRunnable.
	 */
	public static void dealError(){
		short[] batteryInfoMain=new short[68];
		// The loop writes indexes 0..67, mapping offsets 4..71 onto the array.
		for(int i=4;i<72;i++)
			batteryInfoMain[i-4]=0;
		
		StartPage.dealBatteryInfo(batteryInfoMain);
		initMainPageIvs();
		initMainPageTvs();
	}
	
	/**
	 * Redraws every slot's image layers from Config. It sets the background by cell type, then
	 * shows either the red image or the lower cap, fill and upper cap stacked according to
	 * voltage. Slots with batteryExist 0 are left alone here; initMainPageTvs hides them. It also
	 * raises the completion alert for slots in status 5 or 6.
	 */
	public static void initMainPageIvs(){
		// Defaults for the 720-wide layout; each branch overwrites them before they are used.
		int max=335,min=20,h=384,w=138;
		int hh;
		initMargin();
		
		for(int i=0;i<4;i++){
			// Status 5 or 6 raises an alert at most three times per slot, counted in
			// Config.doneVibrate, so the once-a-second refresh does not repeat it without end.
			if(Config.batteryNowDoing[i]==5||Config.batteryNowDoing[i]==6){
				
				if(Config.doneVibrate[i]<3){
					// Pattern {100, 100} with repeat -1: wait 100 ms, vibrate 100 ms, once.
					vibrator.vibrate(new long[]{100, 100}, -1); 
					Config.doneVibrate[i]++;
					
					notificationRing.sound=Uri.parse(ringName);
					// The previous alert's notification (id 0) is cancelled, then this one is
					// posted and left to play its sound.
					notificationManager.cancel(0);
					notificationManager.notify(0, notificationRing);
				}
			}
			// batteryExist 1 and 2 pick the two drawable sets and their size tables. The value
			// also indexes redMTop and downMTop.
			if(Config.batteryExist[i]==1){
				batteryFour[i][0].setVisibility(View.VISIBLE);
				batteryFour[i][0].setBackgroundResource(R.drawable.batteryaaabg);
				// Copies the current params to keep the view's size, changes only the left margin,
				// and wraps them as RelativeLayout params so the image moves to its slot's column.
				ViewGroup.MarginLayoutParams bg_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][0].getLayoutParams());
				bg_mlp.leftMargin=mLeft[i];
				batteryFour[i][0].setLayoutParams(new RelativeLayout.LayoutParams(bg_mlp));
				
				// The red image is shown when mode 5 has reached status 6, or when voltage is 1000
				// or less. The three layered views are hidden in that case.
				if((Config.batteryMode[i]==5&&Config.batteryNowDoing[i]==6)||Config.batteryVoltage[i]<=1000){
					batteryFour[i][1].setVisibility(View.GONE);
					batteryFour[i][2].setVisibility(View.GONE);
					batteryFour[i][3].setVisibility(View.GONE);
					
					batteryFour[i][4].setVisibility(View.VISIBLE);
					batteryFour[i][4].setBackgroundResource(R.drawable.batteryaaared);
					
					ViewGroup.MarginLayoutParams rediv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][4].getLayoutParams());
					rediv_mlp.topMargin=redMTop[Config.batteryExist[i]];
					rediv_mlp.leftMargin=mLeft[i];
					batteryFour[i][4].setLayoutParams(new RelativeLayout.LayoutParams(rediv_mlp));
				}else{
					batteryFour[i][4].setVisibility(View.GONE);
					
					batteryFour[i][1].setVisibility(View.VISIBLE);
					batteryFour[i][1].setBackgroundResource(R.drawable.batteryaaadown);
					
					ViewGroup.MarginLayoutParams downiv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][1].getLayoutParams());
					downiv_mlp.topMargin=downMTop[Config.batteryExist[i]];
					downiv_mlp.leftMargin=mLeft[i];
					batteryFour[i][1].setLayoutParams(new RelativeLayout.LayoutParams(downiv_mlp));
					
					batteryFour[i][2].setVisibility(View.VISIBLE);
					batteryFour[i][2].setBackgroundResource(R.drawable.batteryaaamiddle);
					
					ViewGroup.MarginLayoutParams midiv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][2].getLayoutParams());
					
					// Sizes depend on screen width. Below 480 the 480 values are used, as in
					// Config's tables.
					if(StartPage.screenWidth>=1000){
						h=576;
						max=495;
						min=30;
						w=207;
					}else if(StartPage.screenWidth>=720){
						h=384;
						max=335;
						min=20;
						w=138;
					}else{
						h=257;
						max=220;
						min=25;
						w=102;
					}
	
					// fill height scales with voltage between 1000 and 1500
					if(Config.batteryVoltage[i]<=1000){
						hh=min;
					}else if(Config.batteryVoltage[i]>=1500){
						hh=max;
					}else{
						// Linear interpolation over 1000..1500 from min to max. Example with
						// max=335, min=20 and voltage 1250: 20+(315*250)/500 = 177. Integer math:
						// the multiply runs before the divide, so precision is kept.
						hh=min+((max-min)*(Config.batteryVoltage[i]-1000)/(1500-1000));
					}
					// Status 5 draws a full fill whatever the voltage.
					if(Config.batteryNowDoing[i]==5)
						hh=max;
	
					// The fill is bottom-aligned inside height h. For example, h=384 and hh=177
					// give topMargin 207, and the upper cap at 205 sits two pixels above the
					// fill's top edge.
					midiv_mlp.topMargin=h-hh;
					midiv_mlp.height=hh;
					midiv_mlp.width=w;
					midiv_mlp.leftMargin=mLeft[i];
					batteryFour[i][2].setLayoutParams(new RelativeLayout.LayoutParams(midiv_mlp));
					
					batteryFour[i][3].setVisibility(View.VISIBLE);
					batteryFour[i][3].setBackgroundResource(R.drawable.batteryaaaup);
					
					ViewGroup.MarginLayoutParams upiv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][3].getLayoutParams());
					upiv_mlp.topMargin=h-hh-2;
					upiv_mlp.leftMargin=mLeft[i];
					batteryFour[i][3].setLayoutParams(new RelativeLayout.LayoutParams(upiv_mlp));
				}
			}else if(Config.batteryExist[i]==2){
				batteryFour[i][0].setVisibility(View.VISIBLE);
				batteryFour[i][0].setBackgroundResource(R.drawable.batteryaabg);
				ViewGroup.MarginLayoutParams bg_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][0].getLayoutParams());
				bg_mlp.leftMargin=mLeft[i];
				batteryFour[i][0].setLayoutParams(new RelativeLayout.LayoutParams(bg_mlp));
				
				if((Config.batteryMode[i]==5&&Config.batteryNowDoing[i]==6)||Config.batteryVoltage[i]<=1000){
					batteryFour[i][1].setVisibility(View.GONE);
					batteryFour[i][2].setVisibility(View.GONE);
					batteryFour[i][3].setVisibility(View.GONE);
					
					batteryFour[i][4].setVisibility(View.VISIBLE);
					batteryFour[i][4].setBackgroundResource(R.drawable.batteryaared);
					
					ViewGroup.MarginLayoutParams rediv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][4].getLayoutParams());
					rediv_mlp.topMargin=redMTop[Config.batteryExist[i]];
					rediv_mlp.leftMargin=mLeft[i];
					batteryFour[i][4].setLayoutParams(new RelativeLayout.LayoutParams(rediv_mlp));
				}else{
					batteryFour[i][4].setVisibility(View.GONE);
					
					batteryFour[i][1].setVisibility(View.VISIBLE);
					batteryFour[i][1].setBackgroundResource(R.drawable.batteryaadown);
					
					ViewGroup.MarginLayoutParams downiv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][1].getLayoutParams());
					downiv_mlp.topMargin=downMTop[Config.batteryExist[i]];
					downiv_mlp.leftMargin=mLeft[i];
					batteryFour[i][1].setLayoutParams(new RelativeLayout.LayoutParams(downiv_mlp));
					
					batteryFour[i][2].setVisibility(View.VISIBLE);
					batteryFour[i][2].setBackgroundResource(R.drawable.batteryaamiddle);
					
					ViewGroup.MarginLayoutParams midiv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][2].getLayoutParams());


					if(StartPage.screenWidth>=1000){
						h=640;
						max=570;
						min=50;
						w=207;
					}else if(StartPage.screenWidth>=720){
						h=430;
						max=380;
						min=35;
						w=138;
					}else{
						h=285;
						max=250;
						min=30;
						w=102;
					}
	
					if(Config.batteryVoltage[i]<=1000){
						hh=min;
					}else if(Config.batteryVoltage[i]>=1500){
						hh=max;
					}else{
						// Same interpolation as the single-cell branch, using this branch's max
						// and min. Example with max=380, min=35 and voltage 1250: 35+(345*250)/500 =
						// 207.
						hh=min+((max-min)*(Config.batteryVoltage[i]-1000)/(1500-1000));
					}
					if(Config.batteryNowDoing[i]==5)
						hh=max;
	
					midiv_mlp.topMargin=h-hh;
					midiv_mlp.height=hh;
					midiv_mlp.width=w;
					midiv_mlp.leftMargin=mLeft[i];
					batteryFour[i][2].setLayoutParams(new RelativeLayout.LayoutParams(midiv_mlp));
					
					batteryFour[i][3].setVisibility(View.VISIBLE);
					batteryFour[i][3].setBackgroundResource(R.drawable.batteryaaup);
					
					ViewGroup.MarginLayoutParams upiv_mlp=new ViewGroup.MarginLayoutParams(batteryFour[i][3].getLayoutParams());
					upiv_mlp.topMargin=h-hh-3;
					upiv_mlp.leftMargin=mLeft[i];
					upiv_mlp.width=w;
					batteryFour[i][3].setLayoutParams(new RelativeLayout.LayoutParams(upiv_mlp));
				}
			}
		}
	}

	
	/**
	 * Writes the seven text fields of each slot from Config, or blanks them and hides all five
	 * image layers when batteryExist is 0. modeArray and statusArray must already be loaded, and
	 * batteryMode and batteryNowDoing must be valid indexes into them.
	 */
	public static void initMainPageTvs(){
		initMargin();
		for(int i=0;i<mainModeTV.length;i++){
			if(Config.batteryExist[i]==0){
				mainModeTV[i].setText("");
				mainStatusTV[i].setText("");
				mainCapacityTV[i].setText("");
				mainVoltageTV[i].setText("");
				mainCurrentTV[i].setText("");
				mainTimeTV[i].setText("");
				mainTempTV[i].setText("");
				
				batteryFour[i][0].setVisibility(View.GONE);
				batteryFour[i][1].setVisibility(View.GONE);
				batteryFour[i][2].setVisibility(View.GONE);
				batteryFour[i][3].setVisibility(View.GONE);
				batteryFour[i][4].setVisibility(View.GONE);
			}else{
				String modename=modeArray[Config.batteryMode[i]];
				mainModeTV[i].setText(modename+"");
	
				String statusName=statusArray[Config.batteryNowDoing[i]];
				
				mainStatusTV[i].setText(statusName);
				mainCapacityTV[i].setText(Config.batterymAh[i]+"mAh");
				// Voltage and current are formatted by getThree, so a stored 1250 shows as 1.25V.
				mainVoltageTV[i].setText(getThree(Config.batteryVoltage[i])+"V");
				mainCurrentTV[i].setText(getThree(Config.batteryCurrent[i])+"A");
				
				String time=getTimeFt(Config.batteryWorktime[i]);
				mainTimeTV[i].setText(time);
				// The stored temperature carries an offset of 40: a raw 65 shows as 25℃. The
				// Fahrenheit value from Config.CelsiusToFahrenheit follows with no unit.
				String temp=(Config.batteryTemp[i]-40)+"℃/"+Config.CelsiusToFahrenheit((Config.batteryTemp[i]-40))+"";
				mainTempTV[i].setText(temp);
			}
		}
	}
	
	/**
	 * Formats seconds as hh:mm:ss; 3725 gives 01:02:05. Hours do not wrap at 24, so 90000 gives
	 * 25:00:00.
	 */
	public static String getTimeFt(int second){
		String time;
		time=String.format("%02d:%02d:%02d", second/3600,second%3600/60,second%60);
		return time;
	}
	
	/**
	 * Turns a value in thousandths into a decimal: the integer part, a dot, then the hundreds and
	 * tens digits of the remainder. For example, 1250 gives "1.25", 500 gives "0.50" and 7 gives
	 * "0.00". Zero and negative values give "0.00".
	 */
	public static String getThree(int current){
		String c="";
		if(current>0&&current<1000){
			c=current/1000+"."+current%1000/100+""+current%100/10+"";
		}else if(current>=1000){
			c=current/1000+"."+current%1000/100+""+current%100/10+"";
		}else{
			c="0.00";
		}
		
		// Keeps four characters, so a two-digit integer part loses a decimal: 12345 becomes
		// "12.34", then "12.3".
		if(c.length()>=4)c=c.substring(0, 4);
		
		return c;
	}
	
	/**
	 * Name tables indexed by Config.batteryMode and Config.batteryNowDoing in initMainPageTvs.
	 * Each getter stores the loaded array into the static field and also returns it.
	 */
	public static String[] modeArray,statusArray;
	public String[] getModeArray(){
		modeArray=getResources().getStringArray(R.array.batterymode_main);
		return modeArray;
	}
	
	public String[] getStatusArray(){
		statusArray=getResources().getStringArray(R.array.statusarray);
		return statusArray;
	}
	
	public void listenMainDetailBtn(){
		mainDetailBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// If the remembered detail slot is empty, the first slot holding a battery is
				// chosen. With no battery in any slot, detailBid stays as it was and the detail
				// screen still opens.
				if(Config.batteryExist[Config.detailBid]==0){
					for(int i=0;i<4;i++){
						if(Config.batteryExist[i]>=1){
							Config.detailBid=i;
							break;
						}
					}
				}
				
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, DetailActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Each button clears Config.backTo and records its slot index, 0..3, in Config.nowBattery
	 * before it opens the battery setup screen. The slot travels through Config, not through the
	 * intent.
	 */
	public void listenBatterySetBtn(){
		battery0Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Config.backTo=false;
				Config.nowBattery=0;
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, BatterysetActivity.class);
				startActivity(intent);
			}
		});
		
		battery1Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Config.backTo=false;
				Config.nowBattery=1;
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, BatterysetActivity.class);
				startActivity(intent);
			}
		});
		
		battery2Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Config.backTo=false;
				Config.nowBattery=2;
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, BatterysetActivity.class);
				startActivity(intent);
			}
		});
		
		battery3Btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Config.backTo=false;
				Config.nowBattery=3;
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, BatterysetActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Sets StartPage's query flags and asks it for the system settings; no screen is opened here.
	 */
	public void listenSystemsetBtn(){
		systemsetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StartPage.mainQueryAll=true;
				StartPage.getSystemSet=true;
				StartPage.getSystemSet();
				
			}
		});
	}
	
	/**
	 * Binds the twenty image views and files them into batteryFour by slot. The layer order in
	 * each array must match the indexes 0..4 that initMainPageIvs uses.
	 */
	public void initMainImageView() {
		battery1BgIv=(ImageView)findViewById(R.id.battery1bg_iv);
		battery1DownIv=(ImageView)findViewById(R.id.battery1down_iv);
		battery1MidIv=(ImageView)findViewById(R.id.battery1mid_iv);
		battery1UpIv=(ImageView)findViewById(R.id.battery1up_iv);
		battery1RedIv=(ImageView)findViewById(R.id.battery1red_iv);
		battery1IV[0]=battery1BgIv;
		battery1IV[1]=battery1DownIv;
		battery1IV[2]=battery1MidIv;
		battery1IV[3]=battery1UpIv;
		battery1IV[4]=battery1RedIv;
		
		battery2BgIv=(ImageView)findViewById(R.id.battery2bg_iv);
		battery2DownIv=(ImageView)findViewById(R.id.battery2down_iv);
		battery2MidIv=(ImageView)findViewById(R.id.battery2mid_iv);
		battery2UpIv=(ImageView)findViewById(R.id.battery2up_iv);
		battery2RedIv=(ImageView)findViewById(R.id.battery2red_iv);
		battery2IV[0]=battery2BgIv;
		battery2IV[1]=battery2DownIv;
		battery2IV[2]=battery2MidIv;
		battery2IV[3]=battery2UpIv;
		battery2IV[4]=battery2RedIv;
		
		battery3BgIv=(ImageView)findViewById(R.id.battery3bg_iv);
		battery3DownIv=(ImageView)findViewById(R.id.battery3down_iv);
		battery3MidIv=(ImageView)findViewById(R.id.battery3mid_iv);
		battery3UpIv=(ImageView)findViewById(R.id.battery3up_iv);
		battery3RedIv=(ImageView)findViewById(R.id.battery3red_iv);
		battery3IV[0]=battery3BgIv;
		battery3IV[1]=battery3DownIv;
		battery3IV[2]=battery3MidIv;
		battery3IV[3]=battery3UpIv;
		battery3IV[4]=battery3RedIv;
		
		battery4BgIv=(ImageView)findViewById(R.id.battery4bg_iv);
		battery4DownIv=(ImageView)findViewById(R.id.battery4down_iv);
		battery4MidIv=(ImageView)findViewById(R.id.battery4mid_iv);
		battery4UpIv=(ImageView)findViewById(R.id.battery4up_iv);
		battery4RedIv=(ImageView)findViewById(R.id.battery4red_iv);
		battery4IV[0]=battery4BgIv;
		battery4IV[1]=battery4DownIv;
		battery4IV[2]=battery4MidIv;
		battery4IV[3]=battery4UpIv;
		battery4IV[4]=battery4RedIv;
		
		batteryFour[0]=battery1IV;
		batteryFour[1]=battery2IV;
		batteryFour[2]=battery3IV;
		batteryFour[3]=battery4IV;
	}
	
	/**
	 * Binds the twenty-eight text views into the seven per-field arrays, with slots 1..4 going to
	 * indexes 0..3.
	 */
	public void initMainTextView() {
		mode1_tv=(TextView)findViewById(R.id.mode1_tv);
		mode2_tv=(TextView)findViewById(R.id.mode2_tv);
		mode3_tv=(TextView)findViewById(R.id.mode3_tv);
		mode4_tv=(TextView)findViewById(R.id.mode4_tv);
		mainModeTV[0]=mode1_tv;
		mainModeTV[1]=mode2_tv;
		mainModeTV[2]=mode3_tv;
		mainModeTV[3]=mode4_tv;
		
		status1_tv=(TextView)findViewById(R.id.status1_tv);
		status2_tv=(TextView)findViewById(R.id.status2_tv);
		status3_tv=(TextView)findViewById(R.id.status3_tv);
		status4_tv=(TextView)findViewById(R.id.status4_tv);
		mainStatusTV[0]=status1_tv;
		mainStatusTV[1]=status2_tv;
		mainStatusTV[2]=status3_tv;
		mainStatusTV[3]=status4_tv;
		
		capacity1_tv=(TextView)findViewById(R.id.capacity1_tv);
		capacity2_tv=(TextView)findViewById(R.id.capacity2_tv);
		capacity3_tv=(TextView)findViewById(R.id.capacity3_tv);
		capacity4_tv=(TextView)findViewById(R.id.capacity4_tv);
		mainCapacityTV[0]=capacity1_tv;
		mainCapacityTV[1]=capacity2_tv;
		mainCapacityTV[2]=capacity3_tv;
		mainCapacityTV[3]=capacity4_tv;
		
		voltage1_tv=(TextView)findViewById(R.id.voltage1_tv);
		voltage2_tv=(TextView)findViewById(R.id.voltage2_tv);
		voltage3_tv=(TextView)findViewById(R.id.voltage3_tv);
		voltage4_tv=(TextView)findViewById(R.id.voltage4_tv);
		mainVoltageTV[0]=voltage1_tv;
		mainVoltageTV[1]=voltage2_tv;
		mainVoltageTV[2]=voltage3_tv;
		mainVoltageTV[3]=voltage4_tv;
		
		current1_tv=(TextView)findViewById(R.id.current1_tv);
		current2_tv=(TextView)findViewById(R.id.current2_tv);
		current3_tv=(TextView)findViewById(R.id.current3_tv);
		current4_tv=(TextView)findViewById(R.id.current4_tv);
		mainCurrentTV[0]=current1_tv;
		mainCurrentTV[1]=current2_tv;
		mainCurrentTV[2]=current3_tv;
		mainCurrentTV[3]=current4_tv;
		
		time1_tv=(TextView)findViewById(R.id.time1_tv);
		time2_tv=(TextView)findViewById(R.id.time2_tv);
		time3_tv=(TextView)findViewById(R.id.time3_tv);
		time4_tv=(TextView)findViewById(R.id.time4_tv);
		mainTimeTV[0]=time1_tv;
		mainTimeTV[1]=time2_tv;
		mainTimeTV[2]=time3_tv;
		mainTimeTV[3]=time4_tv;
		
		temp1_tv=(TextView)findViewById(R.id.temp1_tv);
		temp2_tv=(TextView)findViewById(R.id.temp2_tv);
		temp3_tv=(TextView)findViewById(R.id.temp3_tv);
		temp4_tv=(TextView)findViewById(R.id.temp4_tv);
		mainTempTV[0]=temp1_tv;
		mainTempTV[1]=temp2_tv;
		mainTempTV[2]=temp3_tv;
		mainTempTV[3]=temp4_tv;
	}
	
	/**
	 * Reloads the margin tables from Config. Both refresh methods call it first, so they lay out
	 * views with the values Config returns at that moment.
	 */
	public static void initMargin(){
		redMTop=Config.batteryRedMTop();
		downMTop=Config.batteryDownMTop();
		midMTop=Config.batteryMidMTop();
		upMTop=Config.batteryUpMTop();
		mLeft=Config.batteryMLeft();
	}

	/* 捕捉返回事件按钮 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the query task, finishes this activity and StartPage's activity, then ends
		// the process. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mainTask.cancel();
			this.finish();
			
			StartPage.startAct.finish();
			System.exit(0);
		}
		return false;
	}

}
