package com.obmeren.entity;

/**
 * Block window of a screen feature, in hours, for each install audience: gp (organic), app
 * (app cross-promotion), ad (ad campaigns) and thr (third parties).
 */
public class NativePolicyScreenEntity {
    public int gp = 24;
    public int app = 24;
    public int ad = 24;
    public int thr = 24;
}
