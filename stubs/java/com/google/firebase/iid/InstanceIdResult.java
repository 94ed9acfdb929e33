/*
 * Stand-in for the outside Firebase library, which no package registry here serves. Cloud push
 * can't be had here; the result carries nothing.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
}
