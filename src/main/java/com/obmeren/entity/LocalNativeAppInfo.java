package com.obmeren.entity;

/**
 * A house ad: an app of our own shown as a native ad.
 */
public class LocalNativeAppInfo {
    public String packageName;
    public String iconUrl;
    public String imgUrl;
    public String title;
    public String desc;
}
