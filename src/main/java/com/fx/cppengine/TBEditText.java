/*
 * An EditText that passes each key to the normal EditText handling, then on Back moves focus to
 * the linked surface view.
 */
package com.fx.cppengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class TBEditText extends EditText {
	
	private TBGLSurfaceView mTBGLSurfaceView;
	
    public TBEditText(Context context) {
        super(context);
    }

    public TBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TBEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTBGLSurfaceView(TBGLSurfaceView pTBGLSurfaceView) {
    	mTBGLSurfaceView = pTBGLSurfaceView;
    }
    
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
        super.onKeyDown(pKeyCode, pKeyEvent);
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            // setTBGLSurfaceView must be called before Back is pressed, since the field starts
            // null.
            mTBGLSurfaceView.requestFocus();
        }
        // Every key is reported as handled, whatever EditText did with it.
        return true;
    }
}
