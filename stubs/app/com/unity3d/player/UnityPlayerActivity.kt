// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayerActivity of a Unity export), which this
// project does not carry: the engine is not rebuilt. A plain Activity, so that the app can start "the game".
package com.unity3d.player

import android.app.Activity

open class UnityPlayerActivity : Activity()
