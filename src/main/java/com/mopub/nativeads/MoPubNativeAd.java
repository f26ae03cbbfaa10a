/*
 * Collects the settings for one MoPubNative in a chained Builder and turns them into a configured
 * instance in build(). The Builder holds a weakly held context, ad unit id, listener, extras, a
 * set of excluded class names, a cache flag and four clickability flags. nativeRender turns one
 * set of view ids into six binder builders. It copies the clickability flags and the extra-based
 * view ids at that moment, so those setters and withExtra must come before it. build() returns
 * null unless nativeRender, withActivity, a non-empty ad id and a listener were all supplied and
 * the context is still alive. It then passes the extras and registers the renderers, with the
 * static one last.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MoPubNativeAd {
    public static class Builder {

        /**
         * Extras key that nativeRender looks up through getViewId to find the social-context view
         * id; a missing or non-Integer entry gives 0.
         */
        public static final String GOOGLE_SOCIAL_CONTEXT_ID = "";

        /**
         * Extras key that nativeRender looks up through getViewId to find the rating view id, with
         * the same 0 fallback.
         */
        public static final String GOOGLE_RATE_ID = "";

        /**
         * Held weakly so the builder does not keep the context alive; build() returns null once it
         * has been collected.
         */
        WeakReference<Context> mContext;

        /**
         * build() also writes the exclude set into this map under "exclude_demand_class", and
         * getViewId reads view ids from it.
         */
        Map<String, Object> mLocalExtras = new HashMap<String, Object>();

        boolean isCache = true;

        /**
         * These flags are read when nativeRender runs, not in build(), so changing them after
         * nativeRender has no effect on the binders.
         */
        boolean mainImageClickable = true;
        boolean iconClickable = true;
        boolean titleClickable = false;
        boolean descClickable = false;

        /**
         * As a set, it stores a class name added twice only once; build() passes it on only when
         * it holds at least one entry.
         */
        Set<String> excludeList = new HashSet<String>();
        public void addExcludeClass(final String clz){
            excludeList.add(clz);
        }

        /**
         * 设置额外参数
         * @param key  key
         * @param value value
         * @return
         */
        public Builder withExtra(String key, Object value) {
            // A later call with the same key replaces the earlier value; view-id extras must be
            // added before nativeRender to be picked up.
            mLocalExtras.put(key, value);
            return this;
        }

        /**
         * 设置context
         * @param context
         * @return
         */
        public Builder withActivity(Context context) {
            mContext = new WeakReference<Context>(context);
            return this;
        }

        String adId;

        /**
         * 设置广告单元Id
         * @param adId 广告单元
         * @return
         */
        public Builder withAdId(String adId) {
            // build() treats a null or empty id as missing and returns null.
            this.adId = adId;
            return this;
        }

        /**
         * 是否进行缓存
         * @param isCache
         * @return
         */
        public Builder withIsCache(boolean isCache) {
            this.isCache = isCache;
            return this;
        }

        public Builder mainImageClickable(boolean isMainImageClickable){
            this.mainImageClickable = isMainImageClickable;
            return this;
        }

        public Builder iconClickable(boolean isIconClickable){
            this.iconClickable = isIconClickable;
            return this;
        }

        public Builder titleClickable(boolean isTitleClickable){
            this.titleClickable = isTitleClickable;
            return this;
        }

        public Builder descClickable(boolean isDescClickable){
            this.descClickable = isDescClickable;
            return this;
        }


        /**
         * Required: build() returns null while this is unset.
         */
        MoPubNative.MoPubNativeNetworkListener listener;

        /**
         * 设置监听
         * @param listener 监听
         * @return
         */
        public Builder networkListener(MoPubNative.MoPubNativeNetworkListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Set only by nativeRender, like the other binder builders; build() requires this one, so
         * nativeRender must be called first.
         */
        ViewBinder.Builder staticBuilder;

        MediaViewBinder.Builder mediaBuilder;

        ViewBinder.Builder fanStaticBuilder;

        ViewBinder.Builder fanBuilder;



        ViewBinder.Builder googleBuilder;

        ViewBinder.Builder videoBannerBuilder;

        /**
         * 设置原生广告布局渲染
         * @param layoutId 布局id
         * @return
         */
        public Builder nativeRender(int layoutId,
                                      int mainImageId,
                                      int iconImageId,
                                      int titleId,
                                      int textId,
                                      int callToActionId,
                                      int privacyInformationIconImageId) {

            // All six binder builders share the same layout id; calling nativeRender again
            // replaces all of them.
            staticRenderer(layoutId, mainImageId, iconImageId, titleId, textId,
                    callToActionId,
                    privacyInformationIconImageId);
            // The main image id is passed as the media layout id, so that view serves as the video
            // container.
            mediaRenderer(layoutId, mainImageId, iconImageId, titleId, textId,
                    callToActionId,
                    privacyInformationIconImageId);

            fanStaticRenderer(layoutId, mainImageId, iconImageId, titleId, textId, callToActionId,
                    privacyInformationIconImageId);

            fanMediaRenderer(layoutId, mainImageId, iconImageId, titleId, textId, callToActionId,
                    privacyInformationIconImageId);

            // Both extra ids fall back to 0 when nothing was stored under their keys.
            googleRenderer(layoutId, mainImageId, iconImageId, titleId, textId, callToActionId,
                    getViewId(GOOGLE_SOCIAL_CONTEXT_ID),
                    getViewId(GOOGLE_RATE_ID));

            // The video-banner binder gets only the layout id, because VideoAdRenderer replaces
            // that layout's children with its own view.
            videoBannerRenderer(layoutId);

            return this;
        }

        private Builder staticRenderer(int layoutId, int mainImageId, int iconImageId, int titleId,
                                        int textId, int callToActionId,
                                        int privacyInformationIconImageId) {
            staticBuilder = new ViewBinder.Builder(layoutId);
            staticBuilder.mainImageId(mainImageId);
            staticBuilder.iconImageId(iconImageId);
            staticBuilder.titleId(titleId);
            staticBuilder.textId(textId);
            staticBuilder.callToActionId(callToActionId);
            staticBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            // The call-to-action is always clickable; the other four views follow the builder's
            // flags.
            staticBuilder.setCtaClickable(true);
            staticBuilder.setMainImageClickable(mainImageClickable);
            staticBuilder.setTitleClickable(titleClickable);
            staticBuilder.setTextClickable(descClickable);
            staticBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        private Builder mediaRenderer(int layoutId, int mediaLayoutId, int iconImageId, int titleId,
                                      int textId, int callToActionId,
                                      int privacyInformationIconImageId) {
            // Mirrors staticRenderer, but the second parameter binds the media layout instead of a
            // main image.
            mediaBuilder = new MediaViewBinder.Builder(layoutId);
            mediaBuilder.mediaLayoutId(mediaLayoutId);
            mediaBuilder.iconImageId(iconImageId);
            mediaBuilder.titleId(titleId);
            mediaBuilder.textId(textId);
            mediaBuilder.callToActionId(callToActionId);
            mediaBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            mediaBuilder.setCtaClickable(true);
            mediaBuilder.setMainImageClickable(mainImageClickable);
            mediaBuilder.setTitleClickable(titleClickable);
            mediaBuilder.setTextClickable(descClickable);
            mediaBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        private Builder fanStaticRenderer(int layoutId, int mainImageId, int iconImageId, int titleId,
                                          int textId, int callToActionId,
                                          int privacyInformationIconImageId) {
            fanStaticBuilder = new ViewBinder.Builder(layoutId);
            fanStaticBuilder.mainImageId(mainImageId);
            fanStaticBuilder.iconImageId(iconImageId);
            fanStaticBuilder.titleId(titleId);
            fanStaticBuilder.textId(textId);
            fanStaticBuilder.callToActionId(callToActionId);
            fanStaticBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            fanStaticBuilder.setCtaClickable(true);
            fanStaticBuilder.setMainImageClickable(mainImageClickable);
            fanStaticBuilder.setTitleClickable(titleClickable);
            fanStaticBuilder.setTextClickable(descClickable);
            fanStaticBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        private Builder fanMediaRenderer(int layoutId, int mainImageId, int iconImageId, int titleId,
                                         int textId, int callToActionId,
                                         int privacyInformationIconImageId) {
            fanBuilder = new ViewBinder.Builder(layoutId);
            fanBuilder.mainImageId(mainImageId);
            fanBuilder.iconImageId(iconImageId);
            fanBuilder.titleId(titleId);
            fanBuilder.textId(textId);
            fanBuilder.callToActionId(callToActionId);
            fanBuilder.privacyInformationIconImageId(privacyInformationIconImageId);
            fanBuilder.setCtaClickable(true);
            fanBuilder.setMainImageClickable(mainImageClickable);
            fanBuilder.setTitleClickable(titleClickable);
            fanBuilder.setTextClickable(descClickable);
            fanBuilder.setIconImageClickable(iconClickable);
            return this;
        }


        private Builder googleRenderer(int layoutId, int mainImageId, int iconImageId, int titleId,
                                       int textId, int callToActionId,
                                       int ratingId,
                                       int socialContextId) {
            googleBuilder = new ViewBinder.Builder(layoutId);
            googleBuilder.mainImageId(mainImageId);
            googleBuilder.iconImageId(iconImageId);
            googleBuilder.titleId(titleId);
            googleBuilder.textId(textId);
            googleBuilder.callToActionId(callToActionId);
            // The two extra view ids are stored under the keys "rating" and "social_context";
            // either may be 0.
            googleBuilder.addExtra("rating", ratingId);
            googleBuilder.addExtra("social_context", socialContextId);
            googleBuilder.setCtaClickable(true);
            googleBuilder.setMainImageClickable(mainImageClickable);
            googleBuilder.setTitleClickable(titleClickable);
            googleBuilder.setTextClickable(descClickable);
            googleBuilder.setIconImageClickable(iconClickable);
            return this;
        }

        private Builder videoBannerRenderer(int layoutId) {
            // No view ids are bound, only the layout.
            videoBannerBuilder = new ViewBinder.Builder(layoutId);
            return this;
        }



        public MoPubNative build() {
            MoPubNative moPubNative = null;
            // If any of the four is missing, nothing is built and the method returns null.
            if (staticBuilder != null &&
                    mContext != null &&
                    !TextUtils.isEmpty(adId) &&
                    listener != null) {
                Context context = mContext.get();
                // The weak reference has been cleared, so no instance can be built.
                if (context == null)
                    return null;
                moPubNative = new MoPubNative(context, adId, listener, isCache);

                // The shared extras map is changed here, so a second build() from the same builder
                // already has this entry.
                if(excludeList.size() > 0){
                    mLocalExtras.put("exclude_demand_class", excludeList);
                }

                if (mLocalExtras != null && mLocalExtras.size() > 0) {
                    moPubNative.setLocalExtras(mLocalExtras);
                }

                // nativeRender sets every binder builder together and this block requires
                // staticBuilder, so each of these branches is taken whenever this block runs.
                // Renderers are registered in this order, with the static renderer last.
                if (fanStaticBuilder != null) {
                    moPubNative.registerAdRenderer(
                            new FacebookStaticNativeAdRenderer(
                                    fanStaticBuilder.build()));
                }

                if (fanBuilder != null) {
                    moPubNative.registerAdRenderer(
                            new FacebookAdRenderer(
                                    fanBuilder.build()));
                }

                if (googleBuilder != null) {
                    // The same binder builder is built twice, once for each of the two renderers.
                    moPubNative.registerAdRenderer(
                            new GoogleAppInstallAdRenderer(
                                    googleBuilder.build()));

                    moPubNative.registerAdRenderer(
                            new GoogleContentAdRenderer(
                                    googleBuilder.build()
                            ));
                }

                if (mediaBuilder != null) {
                    moPubNative.registerAdRenderer(
                            new MoPubVideoNativeAdRenderer(
                                    mediaBuilder.build())
                    );
                }

                if(videoBannerBuilder != null) {
                    moPubNative.registerAdRenderer(
                            new VideoAdRenderer(
                                    videoBannerBuilder.build()));
                }


                moPubNative.registerAdRenderer(new MoPubStaticNativeAdRenderer(
                        staticBuilder.build()));
            }


            return moPubNative;
        }

        /**
         * Returns the Integer stored under the key and 0 in every other case; for example,
         * withExtra(GOOGLE_RATE_ID, 7) gives 7, while the String "7" gives 0.
         */
        private int getViewId(final String key) {
            Object viewId = mLocalExtras.get(key);
            return viewId != null && viewId instanceof Integer ? (Integer) viewId : 0;
        }
    }
}
