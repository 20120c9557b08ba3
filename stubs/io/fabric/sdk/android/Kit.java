// Stand-in for Fabric 1.4 (io.fabric.sdk.android, not served here): the base of the kits handed to Fabric.with.
package io.fabric.sdk.android;

/** A kit that {@link Fabric#with(android.content.Context, Kit[])} starts. */
public abstract class Kit<Result> {
    public abstract String getIdentifier();

    public abstract String getVersion();

    /** Called once when Fabric starts the kit; returns whether the kit is usable. */
    protected boolean onPreExecute() {
        return true;
    }
}
