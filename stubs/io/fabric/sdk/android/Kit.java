// Stand-in for Fabric's Kit: a kit that Fabric.with sets up.
package io.fabric.sdk.android;

/**
 * Empty and not generic, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
