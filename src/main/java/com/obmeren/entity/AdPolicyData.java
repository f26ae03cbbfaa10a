package com.obmeren.entity;

/**
 * Ad policy of the charging page. The intervals are in minutes; a trigger method of "click"
 * replaces the ad on a click instead of closing the page.
 */
public class AdPolicyData {
    public boolean bool_ad_refresh_enable = false;
    public long str_ad_refresh_interval = 5;
    public long str_ad_timeout_interval = 30;
    public String str_ad_trigger_method = "";
}
