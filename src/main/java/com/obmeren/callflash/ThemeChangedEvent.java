/*
 * Empty EventBus event that CallScreenThemeManager.setTheme posts after the stored theme changes.
 */
package com.obmeren.callflash;

public final class ThemeChangedEvent {
    public ThemeChangedEvent() {
        super();
    }
}
