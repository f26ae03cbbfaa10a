// Stand-in for the MoPub SDK's com.mopub.nativeads.ViewBinder, the customised build's form (the
// set*Clickable flags are additions of that build): the layout of a native ad and the ids of its
// views, read by the renderers in this package.
package com.mopub.nativeads;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ViewBinder {

    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int mainImageId;
        private int iconImageId;
        private int privacyInformationIconImageId;
        private Map<String, Integer> extras = new HashMap<String, Integer>();
        private boolean ctaClickable = true;
        private boolean mainImageClickable = true;
        private boolean titleClickable = true;
        private boolean textClickable = true;
        private boolean iconImageClickable = true;

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder titleId(final int titleId) {
            this.titleId = titleId;
            return this;
        }

        public final Builder textId(final int textId) {
            this.textId = textId;
            return this;
        }

        public final Builder callToActionId(final int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        public final Builder mainImageId(final int mainImageId) {
            this.mainImageId = mainImageId;
            return this;
        }

        public final Builder iconImageId(final int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder privacyInformationIconImageId(final int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        /**
         * Extras are added one key at a time here, because this Builder lacks MoPub's
         * addExtras(Map).
         */
        public final Builder addExtra(final String key, final int resourceId) {
            extras.put(key, resourceId);
            return this;
        }

        public final Builder setCtaClickable(final boolean clickable) {
            this.ctaClickable = clickable;
            return this;
        }

        public final Builder setMainImageClickable(final boolean clickable) {
            this.mainImageClickable = clickable;
            return this;
        }

        public final Builder setTitleClickable(final boolean clickable) {
            this.titleClickable = clickable;
            return this;
        }

        public final Builder setTextClickable(final boolean clickable) {
            this.textClickable = clickable;
            return this;
        }

        public final Builder setIconImageClickable(final boolean clickable) {
            this.iconImageClickable = clickable;
            return this;
        }

        public final ViewBinder build() {
            return new ViewBinder(this);
        }
    }

    /**
     * Only layoutId is read in this stub, by the static renderer's createAdView; MoPub's renderer
     * also binds the title, text, images, privacy icon and call to action by these ids in
     * renderAdView, which is empty here.
     */
    final int layoutId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int mainImageId;
    final int iconImageId;
    final int privacyInformationIconImageId;
    final Map<String, Integer> extras;
    final boolean ctaClickable;
    final boolean mainImageClickable;
    final boolean titleClickable;
    final boolean textClickable;
    final boolean iconImageClickable;

    private ViewBinder(final Builder builder) {
        this.layoutId = builder.layoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.callToActionId = builder.callToActionId;
        this.mainImageId = builder.mainImageId;
        this.iconImageId = builder.iconImageId;
        this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
        this.extras = Collections.unmodifiableMap(new HashMap<String, Integer>(builder.extras));
        this.ctaClickable = builder.ctaClickable;
        this.mainImageClickable = builder.mainImageClickable;
        this.titleClickable = builder.titleClickable;
        this.textClickable = builder.textClickable;
        this.iconImageClickable = builder.iconImageClickable;
    }
}
