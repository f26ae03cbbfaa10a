package com.obmeren.entity;

/**
 * One demand source (custom event class) and whether it serves each install audience: gp
 * (organic), app (app cross-promotion), ad (ad campaigns) and thr (third parties).
 */
public class NativePolicyPublisherEntity {
    public String demand;
    public boolean gp;
    public boolean app;
    public boolean ad;
    public boolean thr;
}
