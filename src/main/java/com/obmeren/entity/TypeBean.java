package com.obmeren.entity;

/**
 * One content type of the code creator: its label, icon, whether it is the selected one and the
 * type it creates.
 */
public class TypeBean {
    public String name;
    public int iconRes;
    public boolean selected;
    public String type;

    public TypeBean(String name, int iconRes, boolean selected, String type) {
        this.name = name;
        this.iconRes = iconRes;
        this.selected = selected;
        this.type = type;
    }
}
