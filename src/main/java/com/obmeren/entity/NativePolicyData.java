/*
 * Wraps the list of per-ad-unit native ad click settings.
 */
package com.obmeren.entity;

import java.util.List;

public class NativePolicyData {
    public List<NativePolicyEntity> entities;
}
