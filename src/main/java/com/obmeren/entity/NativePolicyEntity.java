package com.obmeren.entity;

/**
 * Which parts of the native ad of one ad unit take clicks.
 */
public class NativePolicyEntity {
    public String id;
    public boolean title_enable;
    public boolean description_enable;
    public boolean main_image_enable;
    public boolean icon_image_enable;
}
