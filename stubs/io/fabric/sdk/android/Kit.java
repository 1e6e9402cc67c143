// Stand-in for Fabric's kit type: a small working replacement written from this project's callers.
package io.fabric.sdk.android;

/**
 * A service that {@link Fabric} starts, such as Crashlytics.
 */
public abstract class Kit {
}
