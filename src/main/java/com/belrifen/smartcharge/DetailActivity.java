/*
 * Shows one battery's readings in detail and lets the user pick which of four positions to
 * inspect. All data comes from static arrays in Config. The screen renders once on creation and
 * then every second through a Handler runnable, each time reading Config.detailBid as the
 * selection. Tapping a battery background writes Config.detailBid and re-renders at once, while
 * tapping the selected position's switch writes Config.nowBattery and opens BatterysetActivity.
 * The views must be looked up before the first render, and onDestroy stops the periodic updates.
 */
package com.belrifen.smartcharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class DetailActivity extends Activity {
    /** 电池状态、信息详情页面 */
    private Handler detailHandler;

    /**
     * Kept in a field so onDestroy can remove the exact instance that was posted.
     */
    private Runnable detailRun;
    /** 详情页 返回按钮按钮 */
    private Button detailBackBtn;

    /** 详情页 模式TextView、状态TextView、容量TextView、电压TextView、当前电流TextView、工作时间TextView、温度TextView。 */
    private TextView detailModeTV, detailTimeTV, detailStatusTV, detailVoltageTV, detailCapacityTV, detailCurrentTV, detailTempTV, detailBatResTV, detailCycleTitle,
            detailCycleTV;

    /** 电池电压 */
    public VoltageView vtView;
    /** 详情页 详情电池按钮、左一——左四 */
    private Button[] switchBtn = new Button[4];
    /** 详情页 电池背景ImageView、左一——左四。 */
    private ImageView[] batteryBG = new ImageView[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detailpage);
        // The view with this id in the layout must be a VoltageView, or this cast throws
        // ClassCastException.
        vtView = (VoltageView) findViewById(R.id.form_detail_layout);
        // The three init calls must run before showDetailBattery, which dereferences every button,
        // image and text field they assign; rendering first would throw NullPointerException.
        initDetailButton();
        initDetailImageView();
        initDetailTextView();
        showDetailBattery(Config.detailBid);
        // Sets StartPage's refreshDetailAct flag; neither this class nor onDestroy clears it.
        StartPage.refreshDetailAct = true;
        // 刷新信息详细页面
        detailHandler = new Handler();
        detailRun = new Runnable() {
            public void run() {
                // Reads Config.detailBid on every tick, so a selection written by a click or by
                // any other writer of that field is picked up here too.
                showDetailBattery(Config.detailBid);
                vtView.SetInfo(Config.detailBid);
                // Reposts itself each second until onDestroy removes it.
                detailHandler.postDelayed(this, 1000);
            }
        };
        // The first timed refresh comes one second after the immediate render above.
        detailHandler.postDelayed(detailRun, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this removal the runnable would keep reposting after the activity is gone and
        // keep touching its views.
        detailHandler.removeCallbacks(detailRun);
    }

    /** 监听电池背景图 */
    public void listenBatteryBg() {
        // The four listeners differ only in the position they select. setOnClickListener makes
        // each view clickable, but showDetailBattery later turns that off for positions whose
        // status is neither 1 nor 2, except the currently selected one.
        batteryBG[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.detailBid = 0;
                vtView.SetInfo(Config.detailBid);
                showDetailBattery(Config.detailBid);
            }
        });
        batteryBG[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.detailBid = 1;
                vtView.SetInfo(Config.detailBid);
                showDetailBattery(Config.detailBid);
            }
        });
        batteryBG[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.detailBid = 2;
                vtView.SetInfo(Config.detailBid);
                showDetailBattery(Config.detailBid);
            }
        });
        batteryBG[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.detailBid = 3;
                vtView.SetInfo(Config.detailBid);
                showDetailBattery(Config.detailBid);
            }
        });
    }

    /**
     * @param firstid
     *            选中的电池
     */
    public void showDetailBattery(int firstid) {
        // firstid must be 0–3, the length of batteryExist and of the view arrays, or the indexing
        // below throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < Config.batteryExist.length; i++) {
            // Status 0 shows the empty background, 1 and 2 show two distinct filled backgrounds
            // and are clickable, and any other value hides the background.
            if (Config.batteryExist[i] == 0) {
                batteryBG[i].setBackgroundResource(R.drawable.detailbatterybg);
                batteryBG[i].setVisibility(View.VISIBLE);
                batteryBG[i].setClickable(false);
                switchBtn[i].setBackgroundResource(R.drawable.setting_2);
                switchBtn[i].setVisibility(View.VISIBLE);
                switchBtn[i].setClickable(false);
            } else if (Config.batteryExist[i] == 1) {
                batteryBG[i].setBackgroundResource(R.drawable.detailbatteryaaa1);
                batteryBG[i].setVisibility(View.VISIBLE);
                batteryBG[i].setClickable(true);
                switchBtn[i].setVisibility(View.VISIBLE);
            } else if (Config.batteryExist[i] == 2) {
                batteryBG[i].setBackgroundResource(R.drawable.detailbatteryaa1);
                batteryBG[i].setVisibility(View.VISIBLE);
                batteryBG[i].setClickable(true);
                switchBtn[i].setVisibility(View.VISIBLE);
            } else {
                batteryBG[i].setBackgroundResource(R.drawable.detailbatterybg);
                batteryBG[i].setVisibility(View.INVISIBLE);
                batteryBG[i].setClickable(false);
                switchBtn[i].setVisibility(View.INVISIBLE);
            }
            // This block sets the switch's final look for every position, replacing what the
            // branch above set. The selected position gets setting_0 and is clickable, and every
            // other one gets setting_2, visible but not clickable, so even positions with a hidden
            // background end up with a visible switch.
            if (i == firstid) {
                switchBtn[i].setBackgroundResource(R.drawable.setting_0);
                switchBtn[i].setVisibility(View.VISIBLE);
                switchBtn[i].setClickable(true);
            } else {
                switchBtn[i].setBackgroundResource(R.drawable.setting_2);
                switchBtn[i].setVisibility(View.VISIBLE);
                switchBtn[i].setClickable(false);
            }
        }
        // Every shown caller passes Config.detailBid, so this runs on each render. For status 1 or
        // 2 it swaps the selected position to the drawable variant ending in 0; for other statuses
        // it only makes the background clickable.
        if (firstid == Config.detailBid) {
            if (Config.batteryExist[firstid] == 1) {
                batteryBG[firstid].setBackgroundResource(R.drawable.detailbatteryaaa0);
            } else if (Config.batteryExist[firstid] == 2) {
                batteryBG[firstid].setBackgroundResource(R.drawable.detailbatteryaa0);
            }
            batteryBG[firstid].setClickable(true);
        }
        showDetailInfoById(firstid);
    }

    /**
     * @param firstid
     *            选中的电池
     */
    public void showDetailInfoById(int firstid) {
        // For an empty position every text field is blanked, but the cycle title and value keep
        // whatever visibility and text the previous render left. The switch keeps the clickability
        // showDetailBattery gave it while its background reverts to setting_2.
        if (Config.batteryExist[firstid] == 0) {
            detailModeTV.setText("");
            detailStatusTV.setText("");
            detailCapacityTV.setText("");
            detailVoltageTV.setText("");
            detailCurrentTV.setText("");
            detailTimeTV.setText("");
            detailTempTV.setText("");
            detailBatResTV.setText("");
            switchBtn[firstid].setBackgroundResource(R.drawable.setting_2);
            switchBtn[firstid].setVisibility(View.VISIBLE);
        } else {
            // 模式
            String modename = MainActivity.modeArray[Config.batteryMode[firstid]];
            // Both the mode above and the status below are looked up by raw value in
            // MainActivity's arrays, so a value outside their bounds throws here.
            detailModeTV.setText(modename + "");
            // 状态
            String statusName = MainActivity.statusArray[Config.batteryNowDoing[firstid]];
            detailStatusTV.setText(statusName);
            // 容量(充过的容量，放过的容量mAh)
            detailCapacityTV.setText(Config.batterymAh[firstid] + "mAh");
            // 电压
            detailVoltageTV.setText(MainActivity.getThree(Config.batteryVoltage[firstid]) + "V");
            // 电流
            detailCurrentTV.setText(MainActivity.getThree(Config.batteryCurrent[firstid]) + "A");
            // 工作时间
            String time = MainActivity.getTimeFt(Config.batteryWorktime[firstid]);
            detailTimeTV.setText(time);
            // 温度 华氏度
            String temp = (Config.batteryTemp[firstid] - 40) + "℃/" + Config.CelsiusToFahrenheit(Config.batteryTemp[firstid] - 40);
            // Stored temperatures carry a +40 offset: a raw 65 shows as "25℃/77F", and a raw 30 as
            // "-10℃/14F".
            detailTempTV.setText(temp);
            // 充电内阻
            detailBatResTV.setText(Config.batterySinglecell[firstid] + "mΩ");
            // 循环次数
            if (Config.batteryMode[firstid] == 4) {
                // Only mode 4 shows the cycle row; every other mode hides it and clears its text.
                detailCycleTitle.setVisibility(View.VISIBLE);
                detailCycleTV.setVisibility(View.VISIBLE);
                detailCycleTV.setText(Config.batteryCycleCount[firstid] + "");
            } else {
                detailCycleTitle.setVisibility(View.INVISIBLE);
                detailCycleTV.setVisibility(View.INVISIBLE);
                detailCycleTV.setText("");
            }
        }
    }

    /** 详情文本 */
    public void initDetailTextView() {
        // 模式
        detailModeTV = (TextView) findViewById(R.id.detail_mode_value);
        // 工作时间
        detailTimeTV = (TextView) findViewById(R.id.detail_time_value);
        // 状态
        detailStatusTV = (TextView) findViewById(R.id.detail_status_value);
        // 电压
        detailVoltageTV = (TextView) findViewById(R.id.detail_voltage_value);
        // 容量
        detailCapacityTV = (TextView) findViewById(R.id.detail_capacity_value);
        // 当前电流
        detailCurrentTV = (TextView) findViewById(R.id.detail_current_value);
        // 温度
        detailTempTV = (TextView) findViewById(R.id.detail_temp_value);
        // 充电内阻
        detailBatResTV = (TextView) findViewById(R.id.detail_batres_value);
        // 循环次数标题
        detailCycleTitle = (TextView) findViewById(R.id.detail_cycle_title);
        // 循环次数
        detailCycleTV = (TextView) findViewById(R.id.detail_cycle_value);
    }

    /** 电池背景图 */
    public void initDetailImageView() {
        // Listeners are attached right after lookup, before any render sets clickability.
        batteryBG[0] = (ImageView) findViewById(R.id.detail_battery0);
        batteryBG[1] = (ImageView) findViewById(R.id.detail_battery1);
        batteryBG[2] = (ImageView) findViewById(R.id.detail_battery2);
        batteryBG[3] = (ImageView) findViewById(R.id.detail_battery3);
        listenBatteryBg();
    }

    /** 电池详情按钮 */
    public void initDetailButton() {
        // 返回按钮
        detailBackBtn = (Button) findViewById(R.id.detailback_btn);
        // 工作模式按钮
        switchBtn[0] = (Button) findViewById(R.id.detail_switch0);
        switchBtn[1] = (Button) findViewById(R.id.detail_switch1);
        switchBtn[2] = (Button) findViewById(R.id.detail_switch2);
        switchBtn[3] = (Button) findViewById(R.id.detail_switch3);
        listenDetailBtn();
    }

    /** 监听按钮 */
    public void listenDetailBtn() {
        // 返回
        detailBackBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish leads to onDestroy, which stops the refresh runnable.
                finish();
            }
        });
        // 左一电池工作方式
        switchBtn[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes Config.nowBattery rather than detailBid, so opening the settings screen
                // leaves the detail selection unchanged. After a render, only the selected
                // position's switch is clickable.
                Config.nowBattery = 0;
                Intent intent = new Intent();
                intent.setClass(DetailActivity.this, BatterysetActivity.class);
                startActivity(intent);
            }
        });
        // 左二电池工作方式
        switchBtn[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.nowBattery = 1;
                Intent intent = new Intent();
                intent.setClass(DetailActivity.this, BatterysetActivity.class);
                startActivity(intent);
            }
        });
        // 左三电池工作方式
        switchBtn[2].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.nowBattery = 2;
                Intent intent = new Intent();
                intent.setClass(DetailActivity.this, BatterysetActivity.class);
                startActivity(intent);
            }
        });
        // 左四电池工作方式
        switchBtn[3].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.nowBattery = 3;
                Intent intent = new Intent();
                intent.setClass(DetailActivity.this, BatterysetActivity.class);
                startActivity(intent);
            }
        });
    }

}
