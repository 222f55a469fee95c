package io.fabric.sdk.android;

/** Stands in for Fabric's Kit (crash reporting, an outside service): a part that Fabric starts. */
public abstract class Kit {
}
