/*
 * Stand-in for Unity's player class (Unity is an engine and is not rebuilt here): UnitySendMessage
 * only logs what it is sent, under the tag "UnityPlayer".
 */
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
	private UnityPlayer() {
	}

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + "(" + message + ")");
	}
}
