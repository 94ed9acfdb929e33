/*
 * Stand-in for the outside crash/usage reporting library (Fabric), which no package registry
 * here serves. It only writes to android.util.Log and does nothing else.
 */
package io.fabric.sdk.android;

/**
 * A reporting module that Fabric.with takes; Crashlytics and Answers extend it.
 */
public abstract class Kit {
}
