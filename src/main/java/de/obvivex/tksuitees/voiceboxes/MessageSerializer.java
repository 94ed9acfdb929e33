package de.obvivex.tksuitees.voiceboxes;

import com.google.gson.Gson;

import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxMessages;

/**
 * Turns a voicebox message into the Gson JSON that ConnectionsSyncAdapter reads back with
 * gson.fromJson(.., GsonVoiceboxMessages.Element.class).
 */
class MessageSerializer {
	private static final Gson gson = new Gson();

	static String serialize(GsonVoiceboxMessages.Element element) {
		return gson.toJson(element);
	}
}
