/*
 * Stand-in for the game engine's helper: with no GL thread here, runnables queue on the main
 * looper and run later, in order.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
