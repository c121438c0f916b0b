/*
 * An identity-check module that registers its event listeners and reads its config on init, and
 * reports the user offline on dispose. The check mode comes from config with a default of 2, and
 * the identity tool is initialised only when the enable flag is the string "1". An
 * eventOnCopUpdate event repeats that init with the stored mode. Other events show the identity
 * dialog, report whether the user is verified, or send the stored identity fields, each answer
 * going back as an eventIdentityCheckCallBack event with a text payload.
 */
package cn.norrovia.module.sdk;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.base.ULLog;
import cn.norrovia.base.ULModuleBase;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.icheck.ULIdentityTool;
import cn.norrovia.module.sdk.icheck.ULOfficialAuthentication;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

public class ULIdentityCheck extends ULModuleBase {

    private static final String TAG = ULIdentityCheck.class.getSimpleName();

    /**
     * Static, so the config-update listener reuses the mode read at init.
     */
    private static int identityMode;

    @Override
    public void onInitModule() {
        ULLog.i(TAG, "onInitModule");
        // Listeners are added before the enable check, so they are registered even when the check
        // is off.
        addListener();

        identityMode = ULTool.getMergeJsonConfigInt("s_sdk_identity_check_mode", 2);
        if (ULTool.getMergeJsonConfigString("s_sdk_identity_check_enable", "0").equals("1")) {
            ULIdentityTool.getInstance().init(NorroViaManager.getGameActivity(), identityMode);
        }
    }


    @Override
    public void onDisposeModule() {
         // Reports the user going offline on dispose; the result is only logged.
         ULOfficialAuthentication.report(ULOfficialAuthentication.ACTION_OFFLINE, new ULOfficialAuthentication.CallBack() {
             @Override
             public void onResult(ULOfficialAuthentication.Result result) {
                 ULLog.i(TAG, "数据上报结果:" + result);
             }
         });
    }

    /**
     * This module answers through events, so these JSON hooks return null.
     */
    @Override
    public String onJsonAPI(String json) {
        return null;
    }

    @Override
    public String onJsonRpcCall(String json) {
        return null;
    }

    @Override
    public JsonObject onResultChannelInfo(JsonObject jsonObject) {
        return null;
    }

    /**
     * 判定实名认证
     *
     * @param isNoDialog 是否不进行提示弹窗
     */
    private void check(boolean isNoDialog) {
        // Verified users get their identity info in the callback text; others get a fixed message
        // and, unless isNoDialog is set, the dialog.
        if (ULIdentityTool.getInstance().isCheckIdentity(NorroViaManager.getGameActivity())) {
            ULIdentityTool.IdentityInfo identityInfo = ULIdentityTool.getInstance().loadIdentityInfo(NorroViaManager.getGameActivity());
            ULLog.i(TAG, "已实名认证：identityType=" + identityInfo.getIdentityType());
            ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", "已实名认证:\n" + identityInfo);
        } else {
            ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", "未实名认证");
            if (!isNoDialog) {
                showIdentityDialog();
            }
        }
    }

    private void showIdentityDialog() {
        // Posting to the main looper runs the dialog on the UI thread, whichever thread dispatched
        // the event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ULIdentityTool.getInstance().showIdentityDialog(NorroViaManager.getGameActivity(), false);
            }
        });
    }

    private void loadIdentityInfo() {
        ULIdentityTool.IdentityInfo identityInfo = ULIdentityTool.getInstance().loadIdentityInfo(NorroViaManager.getGameActivity());
        StringBuilder sb = new StringBuilder();
        // With no stored info the fields are sent empty, so listeners must handle an empty
        // identity.
        if (identityInfo != null) {
            // Each field is written as key=value and ends with a newline.
            sb.append("identityNumber=" + identityInfo.getIdentityNumber());
            sb.append("\n");
            sb.append("name=" + identityInfo.getName());
            sb.append("\n");
            sb.append("age=" + identityInfo.getAge());
            sb.append("\n");
            sb.append("identityType=" + identityInfo.getIdentityType());
            sb.append("\n");
        }
        ULEventDispatcher.getInstance().dispatchEventWith("eventIdentityCheckCallBack", sb.toString());
    }

    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventShowIdentityDialog", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                showIdentityDialog();
            }
        });

        ULEventDispatcher.getInstance().addEventListener("eventCheckIdentityStatus", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                // The status query passes true, so this path reports the result without opening
                // the dialog.
                check(true);
            }
        });
        ULEventDispatcher.getInstance().addEventListener("eventLoadIdentityInfo", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                event.stopImmediatePropagation();
                loadIdentityInfo();
            }
        });

        ULEventDispatcher.getInstance().addEventListener("eventOnCopUpdate", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent event) {
                // Uses the same condition and mode as onInitModule, so a config update can
                // initialise the tool after start-up.
                if (ULTool.getMergeJsonConfigString("s_sdk_identity_check_enable", "0").equals("1")) {
                    ULIdentityTool.getInstance().init(NorroViaManager.getGameActivity(), identityMode);
                }
            }
        });
    }
}
