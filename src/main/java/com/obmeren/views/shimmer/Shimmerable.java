package com.obmeren.views.shimmer;

/**
 * A view that a shimmer can run over once it knows its size.
 */
public interface Shimmerable {

    boolean isSetUp();

    void setAnimationSetupCallback(ShimmerSetupCallback callback);
}
