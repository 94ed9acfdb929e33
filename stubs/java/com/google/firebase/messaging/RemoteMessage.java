/*
 * Stand-in for the outside Firebase library, which no package registry here serves. Cloud push
 * can't be had here; the app only logs the message, so it carries nothing.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
