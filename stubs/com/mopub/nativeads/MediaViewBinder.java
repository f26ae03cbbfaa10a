// Stand-in for the MoPub SDK's com.mopub.nativeads.MediaViewBinder (the layout and view ids of a
// video native ad), in the customised build's form (set*Clickable flags).
package com.mopub.nativeads;

public class MediaViewBinder {

    public static final class Builder {
        private final int layoutId;
        private int mediaLayoutId;
        private int titleId;
        private int textId;
        private int callToActionId;
        private int iconImageId;
        private int privacyInformationIconImageId;
        private boolean ctaClickable = true;
        private boolean mainImageClickable = true;
        private boolean titleClickable = true;
        private boolean textClickable = true;
        private boolean iconImageClickable = true;

        public Builder(final int layoutId) {
            this.layoutId = layoutId;
        }

        public final Builder mediaLayoutId(final int mediaLayoutId) {
            this.mediaLayoutId = mediaLayoutId;
            return this;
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

        public final Builder iconImageId(final int iconImageId) {
            this.iconImageId = iconImageId;
            return this;
        }

        public final Builder privacyInformationIconImageId(final int privacyInformationIconImageId) {
            this.privacyInformationIconImageId = privacyInformationIconImageId;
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

        public final MediaViewBinder build() {
            return new MediaViewBinder(this);
        }
    }

    final int layoutId;
    final int mediaLayoutId;
    final int titleId;
    final int textId;
    final int callToActionId;
    final int iconImageId;
    final int privacyInformationIconImageId;
    final boolean ctaClickable;
    final boolean mainImageClickable;
    final boolean titleClickable;
    final boolean textClickable;
    final boolean iconImageClickable;

    private MediaViewBinder(final Builder builder) {
        this.layoutId = builder.layoutId;
        this.mediaLayoutId = builder.mediaLayoutId;
        this.titleId = builder.titleId;
        this.textId = builder.textId;
        this.callToActionId = builder.callToActionId;
        this.iconImageId = builder.iconImageId;
        this.privacyInformationIconImageId = builder.privacyInformationIconImageId;
        this.ctaClickable = builder.ctaClickable;
        this.mainImageClickable = builder.mainImageClickable;
        this.titleClickable = builder.titleClickable;
        this.textClickable = builder.textClickable;
        this.iconImageClickable = builder.iconImageClickable;
    }
}
