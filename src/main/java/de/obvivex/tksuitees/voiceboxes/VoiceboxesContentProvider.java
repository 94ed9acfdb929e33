/*
 * A DatabaseProvider subclass whose public content URI points to the voiceboxes path of the
 * voiceboxes authority; it also supplies its own log tag.
 */
package de.obvivex.tksuitees.voiceboxes;

import android.net.Uri;

import de.obvivex.tksuitees.misc.DatabaseProvider;

/**
 * Content Provider for TkSuite voiceboxes
 */
public class VoiceboxesContentProvider extends DatabaseProvider {
	public static Uri contentUri = Uri.parse("content://de.obvivex.tksuitees.providers.voiceboxes/voiceboxes");

	@Override
	public String getLogTag() {
		return "VoiceboxesContentProvider";
	}
}
