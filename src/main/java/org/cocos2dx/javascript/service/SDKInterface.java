/*
 * Declares the calls an SDK wrapper takes: init with a Context, the GL surface, and methods named
 * after the Activity lifecycle and system callbacks with the same arguments, so an implementation
 * can be driven step by step from those callbacks.
 */
package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public interface SDKInterface {
    void init(Context context);
    void setGLSurfaceView(GLSurfaceView glSurfaceView);
    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onConfigurationChanged(Configuration newConfig);

    void onBackPressed();

    void onNewIntent(Intent intent);

    void onActivityResult( int requestCode,  int resultCode, Intent data);

}
