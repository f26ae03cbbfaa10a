// Stand-in for the AppMonet SDK's com.monet.bidder.AppMonetConfiguration (settings handed to
// AppMonet.init).
package com.monet.bidder;

public class AppMonetConfiguration {
    final String applicationId;
    final boolean disableBannerListener;

    private AppMonetConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.disableBannerListener = builder.disableBannerListener;
    }

    public static class Builder {
        private String applicationId;
        private boolean disableBannerListener;

        public Builder applicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder disableBannerListener(boolean disableBannerListener) {
            this.disableBannerListener = disableBannerListener;
            return this;
        }

        public AppMonetConfiguration build() {
            return new AppMonetConfiguration(this);
        }
    }
}
