package net.talveren.reward.sdk;

/**
 * Thrown when a reward action can't be prepared, such as when the site info is missing.
 */
final class ActionException extends RuntimeException {
	ActionException(String message) {
		super(message);
	}
}
