package com.obmeren.entity;

import java.util.List;

/**
 * The demand sources of one ad unit.
 */
public class NativePolicyChannelEntity {
    public String id;
    public List<NativePolicyPublisherEntity> entities;
}
