/*
 * Lazily created single instance that keeps the latest ad call record and logs each update.
 */
package cn.norrovia.base.adv;

import android.text.TextUtils;

import cn.norrovia.base.ULLog;

/**
 * 广告调用记录
 */
public class ULAdvRecord {
    private static final String TAG = "ULAdvRecord";
    private static ULAdvRecord instance;
    private String record = "";

    public static ULAdvRecord getInstance() {
        if (instance == null) {
            instance = new ULAdvRecord();
        }
        return instance;
    }

    public String getRecordFormat(String... parts) {
        // Joins the parts with a pipe, so ("a", "b", "c") gives a|b|c.
        return TextUtils.join("|", parts);
    }

    public void upDateAdvRecord(String record) {
        this.record = record;
        ULLog.i(TAG, record);
    }
}
