/*
 * Plain holder of four string fields for a recommended app, printed together by toString, where a
 * null field shows as null.
 */
package com.obmeren.entity;

public class RecommendAppInfo {
    public String mPackageName;
    public String mMarketUri;
    public String mAppDetail;
    public String mIconUrl;

    @Override
    public String toString() {
        return "RecommendAppInfo{packageName=" + mPackageName + ", marketUri=" + mMarketUri
                + ", appDetail=" + mAppDetail + ", iconUrl=" + mIconUrl + "}";
    }
}
