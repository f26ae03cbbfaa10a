/*
 * Wraps the list of ad units, each with its demand sources.
 */
package com.obmeren.entity;

import java.util.List;

public class NativePolicyChannelData {
    public List<NativePolicyChannelEntity> entities;
}
