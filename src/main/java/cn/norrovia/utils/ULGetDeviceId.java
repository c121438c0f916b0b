/*
 * Gives one random UUID per installation, stored in the "ulDeviceId" preferences file under
 * "userId" and created on the first call.
 */
package cn.norrovia.utils;

import android.content.Context;

import java.util.UUID;

public class ULGetDeviceId {
    private static final String FILE = "ulDeviceId";
    private static final String KEY = "userId";

    /**
     * @return 本次安装的固定id，首次调用时生成
     */
    public static synchronized String getUserId(Context context) {
        String userId = ULSharedInfo.getInstance().getString(context, FILE, KEY, null);
        // The method is synchronized, so two first calls cannot each store a different id.
        // Clearing app data removes the stored value and yields a new id.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            ULSharedInfo.getInstance().putString(context, FILE, KEY, userId);
        }
        return userId;
    }
}
