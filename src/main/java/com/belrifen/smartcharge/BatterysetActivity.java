/*
 * Lets the user pick a battery mode, adjust that mode's currents, capacity or cycle count, and
 * then send the settings. Every value lives in static Config fields. At start the activity copies
 * each one into a float or int field here. Each step button changes that copy, clamps it to
 * Config's min or max, writes it straight back to Config and refreshes its label. Each plus or
 * minus widget gets a click listener for one step and a RepeatListener that repeats the same step
 * while held. Config.modeid picks which rows showLayout reveals; the OK button hands off to
 * StartPage.sendBatteryInfo, and the back key rebuilds MainActivity.
 */
package com.belrifen.smartcharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The working copies below are re-read from Config on every onCreate, so edits survive in Config
 * rather than in this instance.
 */
public class BatterysetActivity extends Activity{
	private Button batteryBackBtn;
	/**
	 * Shows the mode name at Config.modeid in modeArray, both at start and after each pick in
	 * OnMode.
	 */
	private TextView modeValue;
	/**
	 * Long-press views for the sixteen step buttons. Each one is the same object as the matching
	 * Button in the next group and is held here only to attach its repeat listener.
	 */
	private longPressButton charge_minus_long,charge_plus_long,refresh_charge_minus_long,
	refresh_charge_plus_long,refresh_discharge_minus_long,refresh_discharge_plus_long,
	breakin_minus_long,breakin_plus_long,discharge_minus_long,discharge_plus_long,cycle_charge_minus_long,
	cycle_charge_plus_long,cycle_discharge_minus_long,cycle_discharge_plus_long,cycle_times_minus_long,cycle_times_plus_long;
	/**
	 * The same sixteen widgets viewed as plain Buttons; these references carry the single-step
	 * click listeners.
	 */
	private Button chargeMinusBtn,chargePlusBtn,refreshChargeMinusBtn,
	refreshChargePlusBtn,refreshDischargeMinusBtn,refreshDischargePlusBtn,
	breakinMinusBtn,breakinPlusBtn,dischargeMinusBtn,dischargePlusBtn,cycleChargeMinusBtn,
	cycleChargePlusBtn,cycleDischargeMinusBtn,cycleDischargePlusBtn,cycleTimesMinusBtn,cycleTimesPlusBtn;
	private Button setToAllBtn,batterySetBtn;
	/**
	 * Rows shown or hidden by showLayout; refresh mode uses two rows and cycle mode uses three,
	 * while the other modes use one each.
	 */
	private RelativeLayout chargeLayout,refreshLayout1,refreshLayout2,breakinLayout,dischargeLayout,cycleLayout1,cycleLayout2,cycleLayout3;
	private TextView chargeValue,refreshCharge,refreshDischarge,breakinValue,dischargeValue,cycleChargeValue,cycleDischargeValue,cycleTimesValue;
	/**
	 * Working copies of the Config values. Current labels divide by 1000 and append A, so a value
	 * of 1500 shows as 1.5A; breakinCapacity is shown unscaled with mAh.
	 */
	private float chargeCurrent,refreshChargeCurrent,refreshDischargeCurrent,
	dischargeCurrent,cycleChargeCurrent,cycleDischargeCurrent,breakinCapacity;
	/**
	 * Kept as an int, so its clamps use strict comparisons; a value landing exactly on a bound
	 * stays there, the same result the float fields get from their non-strict checks.
	 */
	private int cycleTimes;
	private boolean setToAllStatus;
	
	/**
	 * Mode names from R.array.batterymode, indexed by Config.modeid; loaded before
	 * initBatterysetFromConfig or OnMode reads it.
	 */
	private String[] modeArray;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede every findViewById call, which finds nothing until a content view is set.
		setContentView(R.layout.batteryset);
		// Runs first because it binds every view and seeds the working copies that the listeners
		// and the label setup read.
		initBatterySetBtnTV();
		// Listeners only read fields when they fire, but attaching them needs the views bound on
		// the line above.
		listenBatterySetBtn();
		// Runs last, once views, modeArray and working copies all exist.
		initBatterysetFromConfig();
	}

	/**
	 * Fills the mode label, the visible rows and every value label. A Config.modeid outside
	 * modeArray's range throws ArrayIndexOutOfBoundsException at the first line.
	 */
	public void initBatterysetFromConfig(){
		modeValue.setText(modeArray[Config.modeid]);
		showLayout(Config.modeid);
		// The charge label reads Config.last_charge_current instead of chargeCurrent; every charge
		// step on this screen writes both to the same value.
		chargeValue.setText(String.valueOf(Config.last_charge_current/1000.0f)+"A");
		refreshCharge.setText(String.valueOf(refreshChargeCurrent/1000.0f)+"A");
		refreshDischarge.setText(String.valueOf(refreshDischargeCurrent/1000.0f)+"A");
		// No scaling for capacity, and the value is a float, so 2000 shows as 2000.0mAh.
		breakinValue.setText(String.valueOf(breakinCapacity)+"mAh");
		dischargeValue.setText(String.valueOf(Config.last_discharge_current/1000.0f)+"A");
		cycleChargeValue.setText(String.valueOf(cycleChargeCurrent/1000.0f)+"A");
		cycleDischargeValue.setText(String.valueOf(cycleDischargeCurrent/1000.0f)+"A");
		// checkbox1 marks set-to-all as on and checkbox2 as off; the toggle listener uses the same
		// pairing.
		if(Config.setToAll) setToAllBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox1));
		else setToAllBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox2));
		cycleTimesValue.setText(String.valueOf(cycleTimes));
	}
	
	/**
	 * Wires every control. Each adjustable value gets four hooks: repeat listeners on its minus
	 * and plus long-press views and click listeners on the same two widgets as Buttons. All four
	 * run the same step, clamp, store and show sequence.
	 */
	public void listenBatterySetBtn(){
		batteryBackBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Leaves without sending; any steps already taken stay in Config because
						// each handler stores its value as it goes.
						BatterysetActivity.this.finish();
					} 
				});

		// The repeat interval comes from SystemsetActivity.repeatTime, so held buttons here step
		// at the same rate as on that screen.
		charge_minus_long.setRepeatListener(new chargeMinusListener(), SystemsetActivity.repeatTime);
		charge_plus_long.setRepeatListener(new chargePlusListener(), SystemsetActivity.repeatTime);

		chargeMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Step down, then clamp. With a value of 300, a scale of 100 and a minimum
						// of 250, 300 - 100 = 200 is at or below 250, so the value becomes 250.
						chargeCurrent=chargeCurrent-Config.charge_current_scale;
						if(chargeCurrent<=Config.charge_current_min) chargeCurrent=Config.charge_current_min;
						Config.charge_current=chargeCurrent;
						chargeValue.setText(String.valueOf(chargeCurrent/1000.0f)+"A");
						// The label setup reads this field, so leaving it out would show the old
						// current the next time the screen opens.
						Config.last_charge_current = chargeCurrent;
					} 
				}
		);

		chargePlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Step up, then clamp. With a value of 900, a scale of 100 and a maximum
						// of 950, 900 + 100 = 1000 is at or above 950, so the value becomes 950.
						chargeCurrent=chargeCurrent+Config.charge_current_scale;
						if(chargeCurrent>=Config.charge_current_max) chargeCurrent=Config.charge_current_max;
						Config.charge_current=chargeCurrent;
						chargeValue.setText(String.valueOf(chargeCurrent/1000.0f)+"A");
						Config.last_charge_current = chargeCurrent;
					} 
				}
		);

		// Refresh mode has separate charge and discharge currents, each with its own scale, limits
		// and pair of buttons.
		refresh_charge_minus_long.setRepeatListener(new refreshCMinusListener(), SystemsetActivity.repeatTime);
		refresh_charge_plus_long.setRepeatListener(new refreshCPlusListener(), SystemsetActivity.repeatTime);
		refreshChargeMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Only Config.refresh_charge is written here; there is no last_ field for
						// refresh values, and the label setup reads refreshChargeCurrent directly.
						refreshChargeCurrent=refreshChargeCurrent-Config.refresh_charge_scale;
						if(refreshChargeCurrent<=Config.refresh_charge_min) refreshChargeCurrent=Config.refresh_charge_min;
						Config.refresh_charge=refreshChargeCurrent;
						refreshCharge.setText(String.valueOf(refreshChargeCurrent/1000.0f)+"A");
					} 
				}
		);

		refreshChargePlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						refreshChargeCurrent=refreshChargeCurrent+Config.refresh_charge_scale;
						if(refreshChargeCurrent>=Config.refresh_charge_max) refreshChargeCurrent=Config.refresh_charge_max;
						Config.refresh_charge=refreshChargeCurrent;
						refreshCharge.setText(String.valueOf(refreshChargeCurrent/1000.0f)+"A");
					} 
				}
		);

		refresh_discharge_minus_long.setRepeatListener(new refreshDMinusListener(), SystemsetActivity.repeatTime);
		refresh_discharge_plus_long.setRepeatListener(new refreshDPlusListener(), SystemsetActivity.repeatTime);
		refreshDischargeMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same clamp pattern as the charge buttons, using the refresh_discharge
						// scale and limits.
						refreshDischargeCurrent=refreshDischargeCurrent-Config.refresh_discharge_scale;
						if(refreshDischargeCurrent<=Config.refresh_discharge_min) refreshDischargeCurrent=Config.refresh_discharge_min;
						Config.refresh_discharge=refreshDischargeCurrent;
						refreshDischarge.setText(String.valueOf(refreshDischargeCurrent/1000.0f)+"A");
					} 
				}
		);

		refreshDischargePlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						refreshDischargeCurrent=refreshDischargeCurrent+Config.refresh_discharge_scale;
						if(refreshDischargeCurrent>=Config.refresh_discharge_max) refreshDischargeCurrent=Config.refresh_discharge_max;
						Config.refresh_discharge=refreshDischargeCurrent;
						refreshDischarge.setText(String.valueOf(refreshDischargeCurrent/1000.0f)+"A");
					} 
				}
		);

		// Break-in mode adjusts a capacity rather than a current.
		breakin_minus_long.setRepeatListener(new breakinMinusListener(), SystemsetActivity.repeatTime);
		breakin_plus_long.setRepeatListener(new breakinPlusListener(), SystemsetActivity.repeatTime);
		breakinMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Capacity steps by breakin_cap_scale and is stored unscaled, matching the
						// mAh label.
						breakinCapacity=breakinCapacity-Config.breakin_cap_scale;
						if(breakinCapacity<=Config.breakin_cap_min) breakinCapacity=Config.breakin_cap_min;
						Config.breakin_capacity=breakinCapacity;
						breakinValue.setText(String.valueOf(breakinCapacity)+"mAh");
					} 
				}
		);

		breakinPlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						breakinCapacity=breakinCapacity+Config.breakin_cap_scale;
						if(breakinCapacity>=Config.breakin_cap_max) breakinCapacity=Config.breakin_cap_max;
						Config.breakin_capacity=breakinCapacity;
						breakinValue.setText(String.valueOf(breakinCapacity)+"mAh");
					} 
				}
		);

		// Discharge, like charge, keeps a last_ copy that the label setup reads.
		discharge_minus_long.setRepeatListener(new dischargeMinusListener(), SystemsetActivity.repeatTime);
		discharge_plus_long.setRepeatListener(new dischargePlusListener(), SystemsetActivity.repeatTime);
		dischargeMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With a value of 500, a scale of 100 and a minimum of 100, this gives
						// 400, which is above the minimum and is kept as is.
						dischargeCurrent=dischargeCurrent-Config.discharge_current_scale;
						if(dischargeCurrent<=Config.discharge_current_min) dischargeCurrent=Config.discharge_current_min;
						Config.discharge_current=dischargeCurrent;
						dischargeValue.setText(String.valueOf(dischargeCurrent/1000.0f)+"A");
						Config.last_discharge_current = dischargeCurrent;
					} 
				}
		);

		dischargePlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dischargeCurrent=dischargeCurrent+Config.discharge_current_scale;
						if(dischargeCurrent>=Config.discharge_current_max) dischargeCurrent=Config.discharge_current_max;
						Config.discharge_current=dischargeCurrent;
						dischargeValue.setText(String.valueOf(dischargeCurrent/1000.0f)+"A");
						Config.last_discharge_current = dischargeCurrent;
					} 
				}
		);

		// Cycle mode has three values: a charge current, a discharge current and a repeat count.
		cycle_charge_minus_long.setRepeatListener(new cycleCMinusListener(), SystemsetActivity.repeatTime);
		cycle_charge_plus_long.setRepeatListener(new cycleCPlusListener(), SystemsetActivity.repeatTime);
		cycleChargeMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same pattern as the charge buttons, using the cycle_charge scale and
						// limits.
						cycleChargeCurrent=cycleChargeCurrent-Config.cycle_charge_scale;
						if(cycleChargeCurrent<=Config.cycle_charge_min) cycleChargeCurrent=Config.cycle_charge_min;
						Config.cycle_charge=cycleChargeCurrent;
						cycleChargeValue.setText(String.valueOf(cycleChargeCurrent/1000.0f)+"A");
					} 
				}
		);

		cycleChargePlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cycleChargeCurrent=cycleChargeCurrent+Config.cycle_charge_scale;
						if(cycleChargeCurrent>=Config.cycle_charge_max) cycleChargeCurrent=Config.cycle_charge_max;
						Config.cycle_charge=cycleChargeCurrent;
						cycleChargeValue.setText(String.valueOf(cycleChargeCurrent/1000.0f)+"A");
					} 
				}
		);

		cycle_discharge_minus_long.setRepeatListener(new cycleDMinusListener(), SystemsetActivity.repeatTime);
		cycle_discharge_plus_long.setRepeatListener(new cycleDPlusListener(), SystemsetActivity.repeatTime);
		cycleDischargeMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same pattern, using the cycle_discharge scale and limits.
						cycleDischargeCurrent=cycleDischargeCurrent-Config.cycle_discharge_scale;
						if(cycleDischargeCurrent<=Config.cycle_discharge_min) cycleDischargeCurrent=Config.cycle_discharge_min;
						Config.cycle_discharge=cycleDischargeCurrent;
						cycleDischargeValue.setText(String.valueOf(cycleDischargeCurrent/1000.0f)+"A");
					} 
				}
		);

		cycleDischargePlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cycleDischargeCurrent=cycleDischargeCurrent+Config.cycle_discharge_scale;
						if(cycleDischargeCurrent>=Config.cycle_discharge_max) cycleDischargeCurrent=Config.cycle_discharge_max;
						Config.cycle_discharge=cycleDischargeCurrent;
						cycleDischargeValue.setText(String.valueOf(cycleDischargeCurrent/1000.0f)+"A");
					} 
				}
		);

		cycle_times_minus_long.setRepeatListener(new cycleTimesMinusListener(), SystemsetActivity.repeatTime);
		cycle_times_plus_long.setRepeatListener(new cycleTimesPlusListener(), SystemsetActivity.repeatTime);
		cycleTimesMinusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Integer arithmetic with a strict test. With a count of 2, a scale of 1
						// and a minimum of 1, 2 - 1 = 1 is not below 1 and stays 1.
						cycleTimes=cycleTimes-Config.cycletimes_scale;
						if(cycleTimes<Config.cycletimes_min) cycleTimes=Config.cycletimes_min;
						Config.cycletimes=cycleTimes;
						cycleTimesValue.setText(String.valueOf(cycleTimes));
					} 
				}
		);

		cycleTimesPlusBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With a count of 99, a scale of 1 and a maximum of 99, 100 is above 99
						// and is cut back to 99.
						cycleTimes=cycleTimes+Config.cycletimes_scale;
						if(cycleTimes>Config.cycletimes_max) cycleTimes=Config.cycletimes_max;
						Config.cycletimes=cycleTimes;
						cycleTimesValue.setText(String.valueOf(cycleTimes));
					} 
				}
		);

		// Flips Config.setToAll and swaps the checkbox drawable on each tap.
		setToAllBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the Config flag on every click, so the drawable and the flag
						// always flip together.
						if(Config.setToAll){
							setToAllBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox2));
							Config.setToAll = false;
						}else if(!Config.setToAll){
							setToAllBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox1));
							Config.setToAll = true;
						}
					} 
				}
		);

		batterySetBtn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						System.out.println("******** send battery setting begin ********");
						// The flag is raised before sendBatteryInfo runs, so that call already
						// sees it set.
						StartPage.sendBatterySet=true;
						StartPage.sendBatteryInfo();
						// Closes the screen once the send call returns.
						BatterysetActivity.this.finish();
					} 
				}
		);	   
	}


	/**
	 * Opens a list dialog of mode names. Picking one updates the label, stores the index in
	 * Config.modeid and swaps the visible rows at once. The public signature taking a View is the
	 * form Android uses for handlers named in a layout's onClick attribute.
	 */
	public void OnMode(View v){
		// Loaded from the same resource as modeArray, so a tapped index maps to the same name in
		// the dialog and on the label.
		String[] modelArray = getResources().getStringArray(R.array.batterymode);

		new AlertDialog.Builder(this).setIcon(null)
		.setTitle(R.string.bsettitle).setItems(modelArray,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						modeValue.setText(modeArray[which]);	
						// Only the mode index changes; the working values of the other modes are
						// left as they were.
						Config.modeid=which;
						showLayout(which); 
						dialog.dismiss();
					}
				}).setPositiveButton(null, null).setNegativeButton(null, null).show();
	}

	// 0 charge, 1 refresh, 2 break-in, 3 discharge, 4 cycle
	public void showLayout(int layoutid){
		// Hides all eight rows first so the previous mode's rows never stay visible; an id outside
		// 0 to 4 leaves them all hidden.
		chargeLayout.setVisibility(View.GONE);
		refreshLayout1.setVisibility(View.GONE);	
		refreshLayout2.setVisibility(View.GONE);	
		breakinLayout.setVisibility(View.GONE);	
		dischargeLayout.setVisibility(View.GONE);	
		cycleLayout1.setVisibility(View.GONE);
		cycleLayout2.setVisibility(View.GONE);
		cycleLayout3.setVisibility(View.GONE);
		if(layoutid==0){
			chargeLayout.setVisibility(View.VISIBLE);
		}else if(layoutid==1){
			refreshLayout1.setVisibility(View.VISIBLE);	
			refreshLayout2.setVisibility(View.VISIBLE);	
		}else if(layoutid==2){
			breakinLayout.setVisibility(View.VISIBLE);	
		}else if(layoutid==3){
			dischargeLayout.setVisibility(View.VISIBLE);	
		}else if(layoutid==4){
			cycleLayout1.setVisibility(View.VISIBLE);
			cycleLayout2.setVisibility(View.VISIBLE);
			cycleLayout3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds views and seeds the working copies from Config. The casts assume the layout declares
	 * those ids as longPressButton; any other type throws ClassCastException here.
	 */
	public void initBatterySetBtnTV(){
		modeArray=getResources().getStringArray(R.array.batterymode);

		batteryBackBtn = (Button) findViewById(R.id.batteryback_btn);

		modeValue = (TextView) findViewById(R.id.battery_mode_value);

		chargeLayout = (RelativeLayout) findViewById(R.id.chargemode_layout);
		chargeValue = (TextView) findViewById(R.id.chargemode_value);
		charge_minus_long = (longPressButton) findViewById(R.id.chargemode_minus_btn);
		// Same object as charge_minus_long, stored a second time as a Button for the click
		// listener.
		chargeMinusBtn = charge_minus_long;
		charge_plus_long = (longPressButton) findViewById(R.id.chargemode_plus_btn);
		chargePlusBtn = charge_plus_long;
		// Seeded from charge_current, while the charge label is filled from last_charge_current.
		chargeCurrent = Config.charge_current;

		refreshLayout1 = (RelativeLayout) findViewById(R.id.refreshmode_layout1);
		refreshLayout2 = (RelativeLayout) findViewById(R.id.refreshmode_layout2);
		refreshCharge = (TextView) findViewById(R.id.refreshmode_charge_value);
		refresh_charge_minus_long = (longPressButton) findViewById(R.id.refreshmode_charge_minus_btn);
		refreshChargeMinusBtn = refresh_charge_minus_long;
		refresh_charge_plus_long = (longPressButton) findViewById(R.id.refreshmode_charge_plus_btn);
		refreshChargePlusBtn = refresh_charge_plus_long;
		// Refresh values have no last_ copy, so seed and label both come from
		// Config.refresh_charge through this field.
		refreshChargeCurrent = Config.refresh_charge;

		refreshDischarge = (TextView) findViewById(R.id.refreshmode_discharge_value);
		refresh_discharge_minus_long = (longPressButton) findViewById(R.id.refreshmode_discharge_minus_btn);
		refreshDischargeMinusBtn = refresh_discharge_minus_long;
		refresh_discharge_plus_long = (longPressButton) findViewById(R.id.refreshmode_discharge_plus_btn);
		refreshDischargePlusBtn = refresh_discharge_plus_long;
		refreshDischargeCurrent = Config.refresh_discharge;

		breakinLayout = (RelativeLayout) findViewById(R.id.breakinmode_layout);
		breakinValue = (TextView) findViewById(R.id.breakinmode_value);
		breakin_minus_long = (longPressButton) findViewById(R.id.breakinmode_minus_btn);
		breakinMinusBtn = breakin_minus_long;
		breakin_plus_long = (longPressButton) findViewById(R.id.breakinmode_plus_btn);
		breakinPlusBtn = breakin_plus_long;
		breakinCapacity = Config.breakin_capacity;

		dischargeLayout = (RelativeLayout) findViewById(R.id.dischargemode_layout);
		dischargeValue = (TextView) findViewById(R.id.dischargemode_value);
		discharge_minus_long = (longPressButton) findViewById(R.id.dischargemode_minus_btn);
		dischargeMinusBtn = discharge_minus_long;
		discharge_plus_long = (longPressButton) findViewById(R.id.dischargemode_plus_btn);
		dischargePlusBtn = discharge_plus_long;
		dischargeCurrent = Config.discharge_current;

		cycleLayout1 = (RelativeLayout) findViewById(R.id.cyclemode_layout1);
		cycleLayout2 = (RelativeLayout) findViewById(R.id.cyclemode_layout2);
		cycleLayout3 = (RelativeLayout) findViewById(R.id.cyclemode_layout3);
		cycleChargeValue = (TextView) findViewById(R.id.cyclemode_charge_value);
		cycle_charge_minus_long= (longPressButton) findViewById(R.id.cyclemode_charge_minus_btn);
		cycleChargeMinusBtn = cycle_charge_minus_long;
		cycle_charge_plus_long = (longPressButton) findViewById(R.id.cyclemode_charge_plus_btn);
		cycleChargePlusBtn = cycle_charge_plus_long;
		cycleChargeCurrent = Config.cycle_charge;
		cycleDischargeValue = (TextView) findViewById(R.id.cyclemode_discharge_value);
		cycle_discharge_minus_long = (longPressButton) findViewById(R.id.cyclemode_discharge_minus_btn);
		cycleDischargeMinusBtn = cycle_discharge_minus_long;
		cycle_discharge_plus_long = (longPressButton) findViewById(R.id.cyclemode_discharge_plus_btn);
		cycleDischargePlusBtn = cycle_discharge_plus_long;
		cycleDischargeCurrent = Config.cycle_discharge;
		cycleTimesValue = (TextView) findViewById(R.id.cyclemode_cycle_value);
		cycle_times_minus_long = (longPressButton) findViewById(R.id.cyclemode_cycle_minus_btn);
		cycleTimesMinusBtn = cycle_times_minus_long;
		cycle_times_plus_long = (longPressButton) findViewById(R.id.cyclemode_cycle_plus_btn);
		cycleTimesPlusBtn = cycle_times_plus_long;
		// Seeded here so that the first step starts from the stored count.
		cycleTimes = Config.cycletimes;
		setToAllBtn = (Button) findViewById(R.id.batterysettoall_btn);
		setToAllStatus = Config.setToAll;
		batterySetBtn = (Button) findViewById(R.id.batteryset_ok_btn);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(Config.backTo){
				// Cancelled before the old MainActivity is finished and a new one is started in
				// its place.
				MainActivity.mainTask.cancel();
				StartPage.mainQueryAll=true;
				MainActivity.mainAct.finish();
				Intent intent = new Intent();
				intent.setClass(BatterysetActivity.this,MainActivity.class);
				startActivity(intent);
				this.finish();
			} else{
				MainActivity.mainTask.cancel();
				StartPage.mainQueryAll=true;
				MainActivity.mainAct.finish();
				Intent intent = new Intent();
				intent.setClass(BatterysetActivity.this,MainActivity.class);
				startActivity(intent);
				this.finish();
			}
		}
		// Returns false for every key, back included.
		return false;
	}

	/**
	 * Repeat step for break-in capacity. It ignores duration and repeatcount, so each repeat moves
	 * by exactly one breakin_cap_scale, no matter how long the button has been held.
	 */
	class breakinMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			breakinCapacity=breakinCapacity-Config.breakin_cap_scale;
			if(breakinCapacity<=Config.breakin_cap_min) breakinCapacity=Config.breakin_cap_min;
			Config.breakin_capacity=breakinCapacity;
			breakinValue.setText(String.valueOf(breakinCapacity)+"mAh");
		}
	}

	/**
	 * Mirror of the minus listener, clamped at breakin_cap_max.
	 */
	class breakinPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			breakinCapacity=breakinCapacity+Config.breakin_cap_scale;
			if(breakinCapacity>=Config.breakin_cap_max) breakinCapacity=Config.breakin_cap_max;
			Config.breakin_capacity=breakinCapacity;
			breakinValue.setText(String.valueOf(breakinCapacity)+"mAh");
		}
	}

	/**
	 * Matches the charge minus click handler, including the last_charge_current write, so holding
	 * or tapping leaves Config in the same state.
	 */
	class chargeMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			chargeCurrent=chargeCurrent-Config.charge_current_scale;
			if(chargeCurrent<=Config.charge_current_min) chargeCurrent=Config.charge_current_min;
			Config.charge_current=chargeCurrent;
			chargeValue.setText(String.valueOf(chargeCurrent/1000.0f)+"A");
			Config.last_charge_current = chargeCurrent;
		}
	}

	/**
	 * Each repeat adds one charge_current_scale; once the maximum is reached, later repeats keep
	 * rewriting the same capped value.
	 */
	class chargePlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			chargeCurrent=chargeCurrent+Config.charge_current_scale;
			if(chargeCurrent>=Config.charge_current_max) chargeCurrent=Config.charge_current_max;
			Config.charge_current=chargeCurrent;
			chargeValue.setText(String.valueOf(chargeCurrent/1000.0f)+"A");
			Config.last_charge_current = chargeCurrent;
		}
	}

	/**
	 * Repeat step for the cycle charge current; like the refresh listeners, it has no last_ field
	 * to keep in step.
	 */
	class cycleCMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			cycleChargeCurrent=cycleChargeCurrent-Config.cycle_charge_scale;
			if(cycleChargeCurrent<=Config.cycle_charge_min) cycleChargeCurrent=Config.cycle_charge_min;
			Config.cycle_charge=cycleChargeCurrent;
			cycleChargeValue.setText(String.valueOf(cycleChargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Clamped at cycle_charge_max on every repeat, so a long hold cannot push past it.
	 */
	class cycleCPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			cycleChargeCurrent=cycleChargeCurrent+Config.cycle_charge_scale;
			if(cycleChargeCurrent>=Config.cycle_charge_max) cycleChargeCurrent=Config.cycle_charge_max;
			Config.cycle_charge=cycleChargeCurrent;
			cycleChargeValue.setText(String.valueOf(cycleChargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Repeat step for the cycle discharge current, floored at cycle_discharge_min.
	 */
	class cycleDMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			cycleDischargeCurrent=cycleDischargeCurrent-Config.cycle_discharge_scale;
			if(cycleDischargeCurrent<=Config.cycle_discharge_min) cycleDischargeCurrent=Config.cycle_discharge_min;
			Config.cycle_discharge=cycleDischargeCurrent;
			cycleDischargeValue.setText(String.valueOf(cycleDischargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Repeat step for the cycle discharge current, capped at cycle_discharge_max.
	 */
	class cycleDPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			cycleDischargeCurrent=cycleDischargeCurrent+Config.cycle_discharge_scale;
			if(cycleDischargeCurrent>=Config.cycle_discharge_max) cycleDischargeCurrent=Config.cycle_discharge_max;
			Config.cycle_discharge=cycleDischargeCurrent;
			cycleDischargeValue.setText(String.valueOf(cycleDischargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Integer repeat step for the cycle count. Its strict lower test matches the click handler, so
	 * both paths stop at the same minimum.
	 */
	class cycleTimesMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			cycleTimes=cycleTimes-Config.cycletimes_scale;
			if(cycleTimes<Config.cycletimes_min) cycleTimes=Config.cycletimes_min;
			Config.cycletimes=cycleTimes;
			cycleTimesValue.setText(String.valueOf(cycleTimes));
		}
	}

	/**
	 * Integer repeat step, capped by a strict test against cycletimes_max.
	 */
	class cycleTimesPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			cycleTimes=cycleTimes+Config.cycletimes_scale;
			if(cycleTimes>Config.cycletimes_max) cycleTimes=Config.cycletimes_max;
			Config.cycletimes=cycleTimes;
			cycleTimesValue.setText(String.valueOf(cycleTimes));
		}
	}

	/**
	 * Matches the discharge minus click handler, including the last_discharge_current write the
	 * label setup depends on.
	 */
	class dischargeMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			dischargeCurrent=dischargeCurrent-Config.discharge_current_scale;
			if(dischargeCurrent<=Config.discharge_current_min) dischargeCurrent=Config.discharge_current_min;
			Config.discharge_current=dischargeCurrent;
			dischargeValue.setText(String.valueOf(dischargeCurrent/1000.0f)+"A");
			Config.last_discharge_current = dischargeCurrent;
		}
	}

	/**
	 * Adds one discharge_current_scale per repeat and keeps last_discharge_current equal to the
	 * new value.
	 */
	class dischargePlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			dischargeCurrent=dischargeCurrent+Config.discharge_current_scale;
			if(dischargeCurrent>=Config.discharge_current_max) dischargeCurrent=Config.discharge_current_max;
			Config.discharge_current=dischargeCurrent;
			dischargeValue.setText(String.valueOf(dischargeCurrent/1000.0f)+"A");
			Config.last_discharge_current = dischargeCurrent;
		}
	}

	/**
	 * Repeat step for the refresh charge current, floored at refresh_charge_min.
	 */
	class refreshCMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			refreshChargeCurrent=refreshChargeCurrent-Config.refresh_charge_scale;
			if(refreshChargeCurrent<=Config.refresh_charge_min) refreshChargeCurrent=Config.refresh_charge_min;
			Config.refresh_charge=refreshChargeCurrent;
			refreshCharge.setText(String.valueOf(refreshChargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Repeat step for the refresh charge current, capped at refresh_charge_max.
	 */
	class refreshCPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			refreshChargeCurrent=refreshChargeCurrent+Config.refresh_charge_scale;
			if(refreshChargeCurrent>=Config.refresh_charge_max) refreshChargeCurrent=Config.refresh_charge_max;
			Config.refresh_charge=refreshChargeCurrent;
			refreshCharge.setText(String.valueOf(refreshChargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Repeat step for the refresh discharge current, floored at refresh_discharge_min.
	 */
	class refreshDMinusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			refreshDischargeCurrent=refreshDischargeCurrent-Config.refresh_discharge_scale;
			if(refreshDischargeCurrent<=Config.refresh_discharge_min) refreshDischargeCurrent=Config.refresh_discharge_min;
			Config.refresh_discharge=refreshDischargeCurrent;
			refreshDischarge.setText(String.valueOf(refreshDischargeCurrent/1000.0f)+"A");
		}
	}

	/**
	 * Repeat step for the refresh discharge current, capped at refresh_discharge_max.
	 */
	class refreshDPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			refreshDischargeCurrent=refreshDischargeCurrent+Config.refresh_discharge_scale;
			if(refreshDischargeCurrent>=Config.refresh_discharge_max) refreshDischargeCurrent=Config.refresh_discharge_max;
			Config.refresh_discharge=refreshDischargeCurrent;
			refreshDischarge.setText(String.valueOf(refreshDischargeCurrent/1000.0f)+"A");
		}
	}
}
