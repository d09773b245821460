package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the game engine's main activity, which the keyboard's app icon opens. The engine
 * itself is not part of this project; this plain activity only lets the keyboard start it.
 */
public class UnityPlayerActivity extends Activity {
}
