/*
 * Stand-in for Unity's native player activity (Unity is an engine and is not rebuilt here): a plain
 * Activity, so that the SDK's Unity start-up activity can run.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
