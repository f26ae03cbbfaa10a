package app.util;

import android.content.Context;
import android.os.Bundle;

import com.obmeren.common.utils.EventLogger;

/**
 * Reports the charging page's ad events: 1 shown, 2 clicked, 3 visible while the page is
 * resumed, 4 failed to load. The renderer type tells which kind of ad it was.
 */
public final class AdReporter {

    private static final String[] RENDERERS = {
            "LocalAdRender",
            "MoPubStaticNativeAdRenderer",
            "MoPubVideoNativeAdRenderer",
            "VideoAdRenderer",
            "FacebookAdRenderer",
            "FacebookStaticNativeAdRenderer",
            "GoogleAppInstallAdRenderer",
            "GoogleContentAdRenderer"
    };

    private AdReporter() {
    }

    public static void logAdEvent(Context context, int event, int rendererType) {
        String name;
        switch (event) {
            case 1:
                name = "AA_AD_SHOW";
                break;
            case 2:
                name = "AA_AD_CLICK";
                break;
            case 3:
                name = "AA_AD_VISIBLE";
                break;
            case 4:
                name = "AA_AD_FAIL";
                break;
            default:
                name = "AA_AD_EVENT_" + event;
                break;
        }
        Bundle params = new Bundle();
        params.putInt("renderer_type", rendererType);
        EventLogger.logEvent(context, name, params);
    }

    /**
     * Maps a renderer's toString() ("package.ClassName@hash") to its type: 1 and up in the order
     * of RENDERERS, 0 when unknown.
     */
    public static int getRendererType(String renderer) {
        if (renderer == null) {
            return 0;
        }
        String name = renderer;
        int at = name.indexOf('@');
        if (at >= 0) {
            name = name.substring(0, at);
        }
        name = name.substring(name.lastIndexOf('.') + 1);
        for (int i = 0; i < RENDERERS.length; i++) {
            if (RENDERERS[i].equals(name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
