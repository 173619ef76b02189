// Stand-in for Fabric's Kit: the base of a Fabric add-on such as Crashlytics. No behaviour.
package io.fabric.sdk.android;

public abstract class Kit {
}
