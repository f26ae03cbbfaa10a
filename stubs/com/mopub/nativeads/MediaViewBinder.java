// Stand-in for the MoPub SDK's com.mopub.nativeads.MediaViewBinder (the layout and view ids of a
// video native ad), in the customised build's form (set*Clickable flags). The stand-in SDK serves
// no video ads, so only the layout is kept: the video renderer inflates it and shows nothing else.
package com.mopub.nativeads;

public class MediaViewBinder {

    public static final class Builder {
        private final int layoutId;

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder mediaLayoutId(final int mediaLayoutId) {
            return this;
        }

        public final Builder titleId(final int titleId) {
            return this;
        }

        public final Builder textId(final int textId) {
            return this;
        }

        public final Builder callToActionId(final int callToActionId) {
            return this;
        }

        public final Builder iconImageId(final int iconImageId) {
            return this;
        }

        public final Builder privacyInformationIconImageId(final int privacyInformationIconImageId) {
            return this;
        }

        public final Builder setCtaClickable(final boolean clickable) {
            return this;
        }

        public final Builder setMainImageClickable(final boolean clickable) {
            return this;
        }

        public final Builder setTitleClickable(final boolean clickable) {
            return this;
        }

        public final Builder setTextClickable(final boolean clickable) {
            return this;
        }

        public final Builder setIconImageClickable(final boolean clickable) {
            return this;
        }

        public final MediaViewBinder build() {
            return new MediaViewBinder(layoutId);
        }
    }

    final int layoutId;

    private MediaViewBinder(final int layoutId) {
        this.layoutId = layoutId;
    }
}
