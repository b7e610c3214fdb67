package io.fabric.sdk.android;

/**
 * Stand-in for the Fabric kit type (io.fabric.sdk.android.Kit): a service that Fabric starts.
 */
public abstract class Kit {
}
