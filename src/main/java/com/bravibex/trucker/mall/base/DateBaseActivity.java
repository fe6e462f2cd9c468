/*
 * Holds app-wide settings as static fields, such as a server base address and user name, shared
 * through an otherwise empty Activity subclass.
 */
package com.bravibex.trucker.mall.base;

import android.app.Activity;

public class DateBaseActivity extends Activity {
    public static String URL = "http://192.168.1.11/";
    public static final String TAG = "mlwl.trucker";
    public static final String PREFERENCE_NAME = "setting";// sharepreference
    public static final int service_tel = Integer.MAX_VALUE;
    
    public static final String updateUrl = "api/app.php?m=More&a=check_update";//检测更新接口
    /**
     * Static and not final, so it starts null and one value is shared by all code until it is
     * assigned.
     */
    public static   String  user_name;
}
