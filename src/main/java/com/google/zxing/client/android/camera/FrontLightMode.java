/*
 * Three front light modes. fromPreferences reads the stored name, defaults to OFF when absent, and
 * valueOf throws on an unknown name.
 */
package com.google.zxing.client.android.camera;

import android.content.SharedPreferences;

public enum FrontLightMode
{
    ON,
    AUTO,
    OFF;
    

    public static FrontLightMode fromPreferences(SharedPreferences prefs)
    {
        String value = prefs.getString("preferences_front_light_mode", OFF.toString());
        if(value != null)
        {
            return valueOf(value);
        }
        else
        {
            return OFF;
        }
    }
}
