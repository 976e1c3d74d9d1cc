/*
 * Holds the app's shared state as static fields that other screens read and write directly. It
 * covers settings kept as min, max and scale values with a current value, four-element arrays
 * indexed by battery position 0–3, chart geometry, and screen-width lookup tables for layout
 * offsets. Nothing here is synchronized or persisted, so each field keeps whatever value was last
 * assigned during the process's life. The layout helpers build a fresh array on every call from
 * StartPage.screenWidth.
 */
package com.belrifen.smartcharge;

public class Config {
    /** 蓝牙名称及其长度 */
    static String bluetoothname = "skyrc";
    /**
     * Computed once when the class loads, so it stays 5 for "skyrc" even if bluetoothname is
     * reassigned later.
     */
    static int namlength = bluetoothname.length();
    static String appVersion = "0.0.0";
    static int showGuide = 0;

    static int nowBattery = 0;
    static int modeid = 0;
    static float charge_current_min = 200;
    static float charge_current_max = 2500;
    static float charge_current_scale = 100;
    /**
     * Each current value in these groups starts at its group's minimum, here 200, and nothing in
     * this class clamps later assignments to the min/max range.
     */
    static float charge_current = charge_current_min;

    static float refresh_charge_min = 200;
    static float refresh_charge_max = 2500;
    static float refresh_charge_scale = 100;
    static float refresh_charge = refresh_charge_min;

    static float refresh_discharge_min = 100;
    static float refresh_discharge_max = 1000;
    static float refresh_discharge_scale = 100;
    static float refresh_discharge = refresh_discharge_min;

    static float breakin_cap_min = 500;
    static float breakin_cap_max = 3500;
    static float breakin_cap_scale = 100;
    static float breakin_capacity = breakin_cap_min;

    static float discharge_current_min = 100;
    static float discharge_current_max = 1000;
    static float discharge_current_scale = 100;
    static float discharge_current = discharge_current_min;
    /**
     * Left null by this class; nothing here allocates it.
     */
    static int [][] voltageArray;

    static float cycle_charge_min = 200;
    static float cycle_charge_max = 2500;
    static float cycle_charge_scale = 100;
    static float cycle_charge = cycle_charge_min;

    static float cycle_discharge_min = 100;
    static float cycle_discharge_max = 1000;
    static float cycle_discharge_scale = 100;
    static float cycle_discharge = cycle_discharge_min;

    static int cycletimes_min = 1;
    static int cycletimes_max = 12;
    static int cycletimes_scale = 1;
    static int cycletimes = cycletimes_min;

    static boolean setToAll = false;

    static boolean backTo = false;

    static int detailBid = 0;

    static int system_temp_min = 55;
    static int system_temp_max = 70;
    static int system_temp_scale = 1;
    static int system_temp = system_temp_min;

    static float system_voltage_min = 500;
    static float system_voltage_max = 1000;
    static float system_voltage_scale = 100;
    static float system_voltage = system_voltage_min;

    static int system_v_min = 3;
    static int system_v_max = 15;
    static int system_v_scale = 1;
    static int system_v = system_v_min;

    static int system_cutv_min = 1400;
    static int system_cutv_max = 1550;
    static int system_cutv = system_cutv_min;

    static int system_trickle_min = 0;
    static int system_trickle_max = 50;
    static int system_trickle_scale = 10;
    /**
     * Unlike the other groups, this one starts at 30 rather than at its minimum of 0.
     */
    static int system_trickle = 30;

    /**
     * Copies charge_current's value at class load (200), so later changes to charge_current do not
     * flow into it; last_discharge_current below likewise captures 100.
     */
    static float last_charge_current = charge_current;

    static float last_discharge_current = discharge_current;

    /** mode */
    static int [] batteryMode = new int[4];
    /** battery exist, 0:not exist, 1:charge status, 2:can't change status, 3:others  */
    static int [] batteryExist = new int[4];
    /**
     * These arrays all have four slots indexed by the same battery position as batteryExist, and
     * all start at zero.
     */
    static int [] batterymAh = new int[4];
    static int [] batteryWorktime = new int[4];
    static int [] batteryVoltage = new int[4];
    static int [] batteryCurrent = new int[4];
    static int [] batteryNowDoing = new int[4];
    static int [] batteryTemp = new int[4];
    static int [] batteryCycleCount = new int[4];
    static int [] batterySinglecell = new int[4];
    static int [] batteryReserved = new int[4];

    /**
     * Starts at 500 for each position, unlike the zero-filled status arrays above.
     */
    static int [] dischargeVolt = {500,500,500,500};

    static int [] doneVibrate = new int [4];
    /** 绘图 */
    static int XPoint = 72;
    static int YPoint = 328;
    static int XLength = 420;

    /** 充电最小值 */
    static int [] chgMin = new int [4];
    /** 放电最大值 */
    static int [] dischgMax = new int [4];
    /** 索引值 */
    static int [] arrIndex = new int[4];
    /** 步长值 */
    static int [] arrStep = {1,1,1,1};
    /** 加合 */
    static int [] arrAdd = new int[4];
    static int [] arrMax = {1000,1000,1000,1000};
    static int [] arrMin = {1000,1000,1000,1000};
    static int [] yMax = {1000,1000,1000,1000};
    static int [] yMin = {1000,1000,1000,1000};

    /** 温度转化为华氏度 */
    public static String CelsiusToFahrenheit(int Celsius) {
        // The double result is truncated toward zero by the int cast: 25 gives 77.0 and "77F",
        // while 1 gives 33.8 and "33F".
        int Fah = (int) (Celsius * 1.8 + 32);
        String fah = String.valueOf(Fah);
        fah += "F";
        return fah;
    }

    /** 红色、号的top */
    public static int[] batteryRedMTop() {
        // Only indices 1 and 2 are filled and index 0 stays 0. Thresholds are inclusive, so a
        // width of exactly 720 takes the second branch, and widths below 480 get the same values
        // as 480–719.
        int[] redMTop;
        if (StartPage.screenWidth >= 1000) {
            redMTop = new int[3];
            redMTop[1] = 524;
            redMTop[2] = 585;
        } else if (StartPage.screenWidth >= 720) {
            redMTop = new int[3];
            redMTop[1] = 355;
            redMTop[2] = 392;
        } else if (StartPage.screenWidth >= 480) {
            redMTop = new int[3];
            redMTop[1] = 233;
            redMTop[2] = 256;
        } else {
            redMTop = new int[3];
            redMTop[1] = 233;
            redMTop[2] = 256;
        }
        return redMTop;
    }

    /** 10 top */
    public static int[] batteryDownMTop() {
        int[] downMTop;
        // Same inclusive width thresholds and index layout as batteryRedMTop, with index 0 left at
        // 0.
        if (StartPage.screenWidth >= 1000) {
            downMTop = new int[3];
            downMTop[1] = 573;
            downMTop[2] = 635;
        } else if (StartPage.screenWidth >= 720) {
            downMTop = new int[3];
            downMTop[1] = 382;
            downMTop[2] = 427;
        } else if (StartPage.screenWidth >= 480) {
            downMTop = new int[3];
            downMTop[1] = 255;
            downMTop[2] = 282;
        } else {
            downMTop = new int[3];
            downMTop[1] = 255;
            downMTop[2] = 282;
        }
        return downMTop;
    }

    /** 数字中间的top */
    public static int[] batteryMidMTop() {
        int[] midMTop;
        // There is no 1000-pixel tier here, so any width of 720 or more gets 120 and 140.
        if (StartPage.screenWidth >= 720) {
            midMTop = new int[3];
            midMTop[1] = 120;
            midMTop[2] = 140;
        } else if (StartPage.screenWidth >= 480) {
            midMTop = new int[3];
            midMTop[1] = 109;
            midMTop[2] = 122;
        } else {
            midMTop = new int[3];
            midMTop[1] = 109;
            midMTop[2] = 122;
        }
        return midMTop;
    }

    /** 数字lar.top */
    public static int[] batteryUpMTop() {
        int[] upMTop;
        // Same two-tier scheme as batteryMidMTop, with index 0 left at 0.
        if (StartPage.screenWidth >= 720) {
            upMTop = new int[3];
            upMTop[1] = 115;
            upMTop[2] = 130;
        } else if (StartPage.screenWidth >= 480) {
            upMTop = new int[3];
            upMTop[1] = 106;
            upMTop[2] = 119;
        } else {
            upMTop = new int[3];
            upMTop[1] = 106;
            upMTop[2] = 119;
        }
        return upMTop;
    }

    /** 每格电池电量的left */
    public static int[] batteryMLeft() {
        int[] mLeft;
        // Returns four left offsets, one per battery position 0–3. Unlike the top-offset helpers,
        // the under-480 tier differs slightly from the 480–719 tier.
        if (StartPage.screenWidth >= 1000) {
            mLeft = new int[] {101, 324, 552, 777};
        } else if (StartPage.screenWidth >= 720) {
            mLeft = new int[] {67, 219, 372, 520};
        } else if (StartPage.screenWidth >= 480) {
            mLeft = new int[] {48, 147, 246, 352};
        } else {
            mLeft = new int[] {48, 150, 244, 344};
        }
        return mLeft;
    }
}
