/*
 * Base for TopOn native ad objects, mapping a loaded CustomNativeAd to the fields subclasses
 * display: title, description, icon URL, call-to-action text and ad source.
 */
package cn.norrovia.module.sdk;

import cn.norrovia.base.adv.ULAdvObjectBase;

import com.anythink.nativead.unitgroup.api.CustomNativeAd;

/**
 * TopOn原生广告对象的基类：读取广告的展示数据
 */
public abstract class ULAdvToponNativeBase extends ULAdvObjectBase {

    public ULAdvToponNativeBase(String p, String type, String key) {
        super(p, type, key);
    }

    protected String getTitle(CustomNativeAd ad) {
        return ad.getTitle();
    }

    protected String getDesc(CustomNativeAd ad) {
        return ad.getDescriptionText();
    }

    /**
     * This is the icon image URL, read directly from the ad on each call.
     */
    protected String getUrl(CustomNativeAd ad) {
        return ad.getIconImageUrl();
    }

    protected String getTargetTitle(CustomNativeAd ad) {
        return ad.getCallToActionText();
    }

    protected String getAdSource(CustomNativeAd ad) {
        return ad.getAdFrom();
    }
}
