/*
 * Receives the outcome of one native ad item's load: either the loaded item or a failure message.
 */
package cn.norrovia.base.adv;

public interface ULAdvINativeItemCallBack {
    void onLoadSuccess(ULAdvNativeResponseDataItem item);

    void onLoadFailed(String message);
}
