/*
 * Shows and edits a charger's system settings: temperature, a millivolt value, a cut-off voltage,
 * a trickle current and a voltage, each set with a minus/plus pair. onCreate binds the views and
 * copies the current values from Config statics into fields, then renders them, then wires the
 * listeners. That order matters because rendering and the listeners read fields set during
 * binding. Each tap or held-press repeat steps its field, clamps it, writes it straight back into
 * Config and re-renders its label. Save and restore-defaults hand off to StartPage, and back, save
 * and a confirmed restore all close the activity.
 */
package com.belrifen.smartcharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Config already holds every edit as it is made, so leaving through back keeps the changed values
 * in Config even though nothing is sent.
 */
public class SystemsetActivity extends Activity {
	private Button systemBackBtn;
	private Button systemDefaultBtn;
	private Button systemSaveBtn;

	// app version and device version
	private TextView appVersionTV;
	private TextView deviceVersionTV;
	
	/**
	 * In each row the longPressButton field and its Button field point to the same view (see
	 * initSystemComponent). The Button alias gets single-tap clicks and the longPressButton alias
	 * gets the repeating handler.
	 */
	private longPressButton temp_minus_long;
	private Button temp_minus_btn;
	private Button temp_plus_btn;
	private longPressButton temp_plus_long;
	private TextView temp_value;
	/**
	 * Working copy of Config.system_temp, loaded in initSystemComponent. Every change is written
	 * back to Config at once.
	 */
	private int systemtemp;

	private longPressButton v_minus_long;
	private Button v_minus_btn;
	private Button v_plus_btn;
	private longPressButton v_plus_long;
	private TextView v_value;
	private int systemv;

	private longPressButton cutv_minus_long;
	private Button cutv_minus_btn;
	private Button cutv_plus_btn;
	private longPressButton cutv_plus_long;
	private TextView cutv_value;
	/**
	 * Zero means the cut-off is disabled and is shown as OFF. Any other value is shown as volts
	 * with two decimals.
	 */
	private int systemcutv;

	private longPressButton trickle_minus_long;
	private Button trickle_minus_btn;
	private Button trickle_plus_btn;
	private longPressButton trickle_plus_long;
	private TextView trickle_value;
	private int systemtrickle;

	private longPressButton voltage_minus_long;
	private Button voltage_minus_btn;
	private Button voltage_plus_btn;
	private longPressButton voltage_plus_long;
	private TextView voltage_value;
	/**
	 * Held as a float, so dividing by 1000 for display keeps the fraction: 12600 shows as 12.6V.
	 */
	private float systemvoltage;

	/**
	 * Passed to every setRepeatListener call in listenSystemBtn. Being public and static, a change
	 * made elsewhere only affects listeners registered after it.
	 */
	public static int repeatTime = 100;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemsetting);

		// Must run before the next two calls, which dereference the views and read the fields this
		// binds and loads.
		initSystemComponent();
		initSystemSetFromConfig();
		
		listenSystemBtn();
	}

	/**
	 * Renders each loaded field with its unit. It only reads fields, so it relies on
	 * initSystemComponent having run.
	 */
	public void initSystemSetFromConfig() {
		// temperature	
		temp_value.setText(systemtemp + "\u2103");
		
		v_value.setText(systemv + "mV");
		
		if(systemcutv != 0){
			// Integer parts are joined as strings, not added, because the first + already yields a
			// String. For 12340 the pieces are 12, ".", 3, 4, giving "12.34V"; the last digit is
			// dropped.
			cutv_value.setText( systemcutv/1000 + "." + systemcutv%1000/100 + systemcutv%100/10 +"V");
		}else{
			cutv_value.setText("OFF");
		}
		
		voltage_value.setText(systemvoltage/1000 + "V");
		
		// Only exactly 0 reads as OFF; any other value, including a negative one, prints with mA.
		if(systemtrickle == 0){
			trickle_value.setText("OFF");
		}else{
			trickle_value.setText(systemtrickle + "mA");
		}
		
		appVersionTV.setText(Config.appVersion);
		deviceVersionTV.setText(StartPage.machineVerison);
	}

	public void listenSystemBtn() {
		// back to settings
		systemBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sets the StartPage flag before closing. No values are reverted, since Config was
				// updated on every step.
				StartPage.mainQueryAll = true;
				SystemsetActivity.this.finish();
			}
		});

		// default set
		systemDefaultBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// default set
				new AlertDialog.Builder(SystemsetActivity.this)
						.setTitle(
								SystemsetActivity.this.getResources()
										.getString(R.string.tipstitle))
						.setMessage(
								SystemsetActivity.this.getResources()
										.getString(R.string.systemmsg))
						.setPositiveButton(
								SystemsetActivity.this.getResources()
										.getString(R.string.systemyes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

										// With no charger found, only MainActivity.mainTips is
										// shown and the activity stays open.
										if (StartPage.isFindCharger == "NO") {
											MainActivity.mainTips.show();
										} else {

											System.out
													.println("******** restore system setting begin ********");
											// Both flags are raised before
											// StartPage.restoreSystemSetting() runs. The activity
											// then closes without re-rendering the restored
											// values.
											StartPage.mainQueryAll = true;
											StartPage.restoreSystemSetting = true;
											StartPage.restoreSystemSetting();
											
											SystemsetActivity.this.finish();
										}

									}

								})
						.setNegativeButton(
								SystemsetActivity.this.getResources()
										.getString(R.string.systemno),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Declining only closes the dialog; no setting or flag
										// changes.
										dialog.dismiss();

									}
								}).show();
			}
		});

		// each buttons event listener
		
		// temp minus event
		temp_minus_long.setRepeatListener(new tempMinusListener(), repeatTime);

		// temp plus event
		temp_plus_long.setRepeatListener(new tempPlusListener(), repeatTime);
		
		// A single tap steps down by Config.system_temp_scale and clamps at the minimum, the same
		// step tempMinusListener makes on each repeat. For example, with a scale of 5 and a
		// minimum of 0, a value of 3 becomes -2 and then 0.
		temp_minus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				systemtemp -= Config.system_temp_scale;
				if (systemtemp <= Config.system_temp_min) {
					systemtemp = Config.system_temp_min;
				}
				Config.system_temp = systemtemp;
				temp_value.setText(systemtemp + "\u2103");
			}
		});
		
		temp_plus_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				systemtemp += Config.system_temp_scale;
				if (systemtemp >= Config.system_temp_max) {
					systemtemp = Config.system_temp_max;
				}

				Config.system_temp = systemtemp;
				temp_value.setText(systemtemp + "\u2103");
			}
			
		});

		// v minus event
		v_minus_long.setRepeatListener(new vMinusListener(), repeatTime);

		// v plus event
		v_plus_long.setRepeatListener(new vPlusListener(), repeatTime);
		
		// Same pattern as temperature for the mV setting: step by Config.system_v_scale, clamp,
		// write back, re-render.
		v_minus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				systemv -= Config.system_v_scale;
				if (systemv <= Config.system_v_min) {
					systemv = Config.system_v_min;
				}
				Config.system_v = systemv;
				v_value.setText(systemv + "mV");
			}
		});
		
		v_plus_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				systemv += Config.system_v_scale;
				if (systemv >= Config.system_v_max) {
					systemv = Config.system_v_max;
				}
				Config.system_v = systemv;
				v_value.setText(systemv + "mV");
			}
		});

		// cutv minus event
		cutv_minus_long.setRepeatListener(new cutvMinusListener(), repeatTime);

		// cutv plus event
		cutv_plus_long.setRepeatListener(new cutvPlusListener(), repeatTime);
		
		cutv_minus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The cut-off moves in a fixed step of 10, not a Config scale.
				systemcutv -= 10;
				// Landing on or below the minimum switches the cut-off off rather than clamping.
				// With minimum M, stepping down from M+10 gives M, which becomes 0 and shows OFF,
				// so going down never shows M itself.
				if (systemcutv <= Config.system_cutv_min) {
					systemcutv = 0;
				}

				Config.system_cutv = systemcutv;

				if (systemcutv > 0) {
					cutv_value.setText(systemcutv / 1000 + "."
							+ systemcutv % 1000 / 100 + systemcutv % 100
							/ 10 + "V");

				} else {
					cutv_value.setText("OFF");
				}
				
			}
		});
		
		cutv_plus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				systemcutv += 10;
				// The maximum check runs first, then the minimum check. Starting from OFF, 0+10
				// gives 10, and if 10 is at or below the minimum the value jumps straight to the
				// minimum.
				if (systemcutv >= Config.system_cutv_max) {
					systemcutv = Config.system_cutv_max;
				}

				if (systemcutv <= Config.system_cutv_min) {
					systemcutv = Config.system_cutv_min;
				}

				Config.system_cutv = systemcutv;
				// This branch has no OFF case, so the label is always rendered in volts.
				cutv_value.setText(systemcutv / 1000 + "."
						+ systemcutv % 1000 / 100 + systemcutv % 100 / 10
						+ "V");
			}
			
		});

		// trickle minus event
		trickle_minus_long.setRepeatListener(new trickleMinusListener(), repeatTime);

		// trickle plus event
		trickle_plus_long.setRepeatListener(new tricklePlusListener(), repeatTime);
		
		// trickle minus event
		trickle_minus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The trickle current moves in Config's 10 mA steps and is clamped to the Config
				// minimum.
				systemtrickle -= Config.system_trickle_scale;
				// Clamped at Config.system_trickle_min. Whether OFF can be reached depends on that
				// minimum being 0 and on the steps landing exactly on it.
				if (systemtrickle <= Config.system_trickle_min) {
					systemtrickle = Config.system_trickle_min;
				}

				Config.system_trickle = systemtrickle;

				if (systemtrickle == 0) {
					trickle_value.setText("OFF");
				} else {
					trickle_value.setText(systemtrickle + "mA");
				}
			}
		});

		// trickle plus event
		trickle_plus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The trickle current moves up in Config's 10 mA steps and is clamped to the Config
				// maximum.
				systemtrickle += Config.system_trickle_scale;
				// Clamped at Config.system_trickle_max, then written back before the label is
				// updated.
				if (systemtrickle >= Config.system_trickle_max) {
					systemtrickle = Config.system_trickle_max;
				}

				Config.system_trickle = systemtrickle;

				if (systemtrickle == 0) {
					trickle_value.setText("OFF");
				} else {
					trickle_value.setText(systemtrickle + "mA");
				}
			}
		});
		
		// voltage minus event
		voltage_minus_long.setRepeatListener(new voltageMinusListener(), repeatTime);

		// voltage plus event
		voltage_plus_long.setRepeatListener(new voltagePlusListener(), repeatTime);
		voltage_minus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Float arithmetic, so Config.system_voltage_scale steps and clamps keep any
				// fractional part.
				systemvoltage -= Config.system_voltage_scale;
				if (systemvoltage <= Config.system_voltage_min) {
					systemvoltage = Config.system_voltage_min;
				}
				Config.system_voltage = systemvoltage;
				voltage_value.setText(systemvoltage / 1000 + "V");
			}
		});
		
		voltage_plus_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				systemvoltage += Config.system_voltage_scale;
				if (systemvoltage >= Config.system_voltage_max) {
					systemvoltage = Config.system_voltage_max;
				}
				Config.system_voltage = systemvoltage;
				voltage_value.setText(systemvoltage / 1000 + "V");
			}
		});
		
		
		// save & exit event
		 systemSaveBtn.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View arg0) {
		 // The flag is raised before StartPage.sendSystemSet() is called, and the activity closes
		 // straight after the call returns.
		 StartPage.sendSystemSet = true;
		 StartPage.sendSystemSet();
		 finish();
		 }
		 });

	}

	/**
	 * Casts each row's buttons to longPressButton, so the layout must use that view type for those
	 * ids or the cast throws. It also copies each setting from Config once per onCreate; Config
	 * changes made elsewhere while the screen is open are not picked up.
	 */
	public void initSystemComponent() {
		systemBackBtn = (Button) findViewById(R.id.systemback_btn);
		systemDefaultBtn = (Button) findViewById(R.id.system_default_btn);
		
		// app and device version
		appVersionTV = (TextView) findViewById(R.id.appversion_value);
		deviceVersionTV = (TextView) findViewById(R.id.deviceversion_value);
		
		// temperature
		temp_minus_long = (longPressButton) findViewById(R.id.system_temp_minus_btn);
		// Aliasing lets the same view serve as the click target and the repeat source.
		temp_minus_btn = temp_minus_long;
		temp_plus_long = (longPressButton) findViewById(R.id.system_temp_plus_btn);
		temp_plus_btn = temp_plus_long;
		temp_value = (TextView) findViewById(R.id.system_temp_value);
		systemtemp = Config.system_temp;

		// v 
		v_minus_long = (longPressButton) findViewById(R.id.system_v_minus_btn);
		v_minus_btn = v_minus_long;
		v_plus_long = (longPressButton) findViewById(R.id.system_v_plus_btn);
		v_plus_btn = v_plus_long;
		v_value = (TextView) findViewById(R.id.system_v_value);
		systemv = Config.system_v;
		
		// cut off v
		cutv_minus_long = (longPressButton) findViewById(R.id.system_cutv_minus_btn);
		cutv_minus_btn = cutv_minus_long;
		cutv_plus_long = (longPressButton) findViewById(R.id.system_cutv_plus_btn);
		cutv_plus_btn = cutv_plus_long;
		cutv_value = (TextView) findViewById(R.id.system_cutv_value);
		systemcutv = Config.system_cutv;
		
		// trickle
		trickle_minus_long = (longPressButton) findViewById(R.id.system_trickle_minus_btn);
		trickle_minus_btn = trickle_minus_long;
		trickle_plus_long = (longPressButton) findViewById(R.id.system_trickle_plus_btn);
		trickle_plus_btn = trickle_plus_long;
		trickle_value = (TextView) findViewById(R.id.system_trickle_value);
		systemtrickle = Config.system_trickle;
		
		// voltage
		voltage_minus_long = (longPressButton) findViewById(R.id.system_voltage_minus_btn);
		voltage_minus_btn = voltage_minus_long;
		voltage_plus_long = (longPressButton) findViewById(R.id.system_voltage_plus_btn);
		voltage_plus_btn = voltage_plus_long;
		voltage_value = (TextView) findViewById(R.id.system_voltage_value);
		systemvoltage = Config.system_voltage;
		
		//system save btn
		systemSaveBtn = (Button) findViewById(R.id.system_save_btn);
	}

	//repeat listener events
	
	class tempPlusListener implements RepeatListener {

		/**
		 * Runs on every repeat while temp_plus_long is held. It ignores duration and repeatcount,
		 * so each repeat is one fixed step however long the press lasts.
		 */
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemtemp += Config.system_temp_scale;
			if (systemtemp >= Config.system_temp_max) {
				systemtemp = Config.system_temp_max;
			}

			Config.system_temp = systemtemp;
			temp_value.setText(systemtemp + "\u2103");
			
		}
		
	}
	/**
	 * The held-press counterpart of the temperature minus tap, with the same clamp and write-back.
	 */
	class tempMinusListener implements RepeatListener {

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			//	temp minus
			systemtemp -= Config.system_temp_scale;
			if (systemtemp <= Config.system_temp_min) {
				systemtemp = Config.system_temp_min;
			}

			Config.system_temp = systemtemp;
			temp_value.setText(systemtemp + "\u2103");
		}
		
	}
	/**
	 * Held-press plus for the mV setting, clamped at Config.system_v_max.
	 */
	class vPlusListener implements RepeatListener{
		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemv += Config.system_v_scale;
			if (systemv >= Config.system_v_max) {
				systemv = Config.system_v_max;
			}

			Config.system_v = systemv;
			v_value.setText(systemv + "mV");
			
		}
		
	}
	/**
	 * Held-press minus for the mV setting, clamped at Config.system_v_min.
	 */
	class vMinusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemv -= Config.system_v_scale;
			if (systemv <= Config.system_v_min) {
				systemv = Config.system_v_min;
			}

			Config.system_v = systemv;
			v_value.setText(systemv + "mV");
			
		}
		
	}
	/**
	 * Matches the cut-off plus tap, including the jump from OFF straight to the minimum.
	 */
	class cutvPlusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemcutv += 10;
			if (systemcutv >= Config.system_cutv_max) {
				systemcutv = Config.system_cutv_max;
			}

			if (systemcutv <= Config.system_cutv_min) {
				systemcutv = Config.system_cutv_min;
			}
			Config.system_cutv = systemcutv;
			cutv_value.setText(systemcutv / 1000 + "."
					+ systemcutv % 1000 / 100 + systemcutv % 100 / 10
					+ "V");
			
		}
		
	}
	/**
	 * Matches the cut-off minus tap: holding down switches to OFF as soon as the value reaches the
	 * minimum, and further repeats keep it at 0.
	 */
	class cutvMinusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemcutv -= 10;
			if (systemcutv <= Config.system_cutv_min) {
				systemcutv = 0;
			}

			Config.system_cutv = systemcutv;

			if (systemcutv > 0) {
				cutv_value.setText(systemcutv / 1000 + "."
						+ systemcutv % 1000 / 100 + systemcutv % 100
						/ 10 + "V");

			} else {
				cutv_value.setText("OFF");
			}
			
		}

	}
	/**
	 * Held-press plus for trickle current. It re-renders OFF only if the clamped value is exactly
	 * 0.
	 */
	class tricklePlusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemtrickle += Config.system_trickle_scale;
			if (systemtrickle >= Config.system_trickle_max) {
				systemtrickle = Config.system_trickle_max;
			}

			Config.system_trickle = systemtrickle;

			if (systemtrickle == 0) {
				trickle_value.setText("OFF");
			} else {
				trickle_value.setText(systemtrickle + "mA");
			}
			
		}
		
	}
	/**
	 * Held-press minus for trickle current, clamped at Config.system_trickle_min before
	 * write-back.
	 */
	class trickleMinusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemtrickle -= Config.system_trickle_scale;
			if (systemtrickle <= Config.system_trickle_min) {
				systemtrickle = Config.system_trickle_min;
			}

			Config.system_trickle = systemtrickle;

			if (systemtrickle == 0) {
				trickle_value.setText("OFF");
			} else {
				trickle_value.setText(systemtrickle + "mA");
			}
			
		}
		
	}
	/**
	 * Held-press plus for the float voltage. It uses the same clamp and /1000 display as the tap
	 * handler.
	 */
	class voltagePlusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemvoltage += Config.system_voltage_scale;
			if (systemvoltage >= Config.system_voltage_max) {
				systemvoltage = Config.system_voltage_max;
			}
			Config.system_voltage = systemvoltage;
			voltage_value.setText(systemvoltage / 1000 + "V");
			
		}
		
	}
	/**
	 * Held-press minus for the float voltage, clamped at Config.system_voltage_min before
	 * write-back.
	 */
	class voltageMinusListener implements RepeatListener{

		@Override
		public void onRepeat(View view, long duration, int repeatcount) {
			systemvoltage -= Config.system_voltage_scale;
			if (systemvoltage <= Config.system_voltage_min) {
				systemvoltage = Config.system_voltage_min;
			}
			Config.system_voltage = systemvoltage;
			voltage_value.setText(systemvoltage / 1000 + "V");
			
		}
		
	}
}
