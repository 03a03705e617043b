// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging, which Maven Central does not serve): it hands out a registration token and delivers no messages.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
	private static FirebaseMessaging instance;
	private String token;

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) instance = new FirebaseMessaging();
		return instance;
	}

	/** The same token for the life of the app, made on the first request. */
	public synchronized Task<String> getToken() {
		if (token == null) {
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) sb.append(String.format("%02x", b));
			token = sb.toString();
		}
		return Tasks.forResult(token);
	}
}
