/*
 * Plain holder of the ad's texts and image URLs; getAdType gives "2" whatever else was set.
 */
package com.anythink.nativead.unitgroup.api;

/**
 * Stand-in for the TopOn ad SDK's native ad data.
 */
public class CustomNativeAd {
    private String title;
    private String descriptionText;
    private String iconImageUrl;
    private String mainImageUrl;
    private String callToActionText;
    private String adFrom;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public void setCallToActionText(String callToActionText) {
        this.callToActionText = callToActionText;
    }

    public String getAdFrom() {
        return adFrom;
    }

    public void setAdFrom(String adFrom) {
        this.adFrom = adFrom;
    }

    public String getAdType() {
        return "2";
    }
}
