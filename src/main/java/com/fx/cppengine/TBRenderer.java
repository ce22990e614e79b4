/*
 * Drives the native engine from GLSurfaceView's renderer callbacks on the GL thread. Each frame
 * calls nativeRunSlice, the first surface change runs nativeInitApp, and later surface
 * re-creations report a restored context.
 */
package com.fx.cppengine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TBRenderer implements GLSurfaceView.Renderer {
	private int mScreenWidth;
	private int mScreenHeight;
	@Override
	public void onDrawFrame(GL10 gl) {
		TBLib.nativeRunSlice();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (TBLib.sInitiated == true)
			TBLib.nativeOnContextRestored();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (TBLib.sInitiated == false)
		{
			TBLib.sInitiated = true;
			TBLib.nativeInitApp(width, height, "", "");
		}
		handleSurfaceSizeChanged(width, height);
	}
	
	/**
	 * A resize is passed on only when the size differs from the stored one. Unless
	 * setScreenWidthAndHeight set it earlier, the stored size starts at 0×0, so the first change
	 * after init (for example 1080×1920) is passed on too.
	 */
	private void handleSurfaceSizeChanged(int width, int height) {
		if ((TBLib.sInitiated == true) && (width != mScreenWidth || height != mScreenHeight)) 
	      {
			mScreenWidth = width;
			mScreenHeight = height;
			TBLib.nativeOnSurfaceResized(width, height);
	      }
	}
	
	public void setScreenWidthAndHeight(int pSurfaceWidth, int pSurfaceHeight)
    {
		mScreenWidth = pSurfaceWidth;
		mScreenHeight = pSurfaceHeight;
    }
}
