/*
 * Mirrors edits made in the Android text field into the native edit box through TBGLSurfaceView.
 * Outside full-screen IME mode, onTextChanged replays each change as it happens. In full-screen
 * mode those per-keystroke changes are ignored, and onEditorAction sends the field's whole text
 * instead.
 */
package com.fx.cppengine;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class TBTextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
    private final TBGLSurfaceView mTBGLSurfaceView;

    public TBTextInputWraper(final TBGLSurfaceView pTBGLSurfaceView) {
        this.mTBGLSurfaceView = pTBGLSurfaceView;
    }

    private boolean isFullScreenEdit() {
        final TextView textField = this.mTBGLSurfaceView.getTBEditText();
        final InputMethodManager imm = (InputMethodManager) textField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isFullscreenMode();
    }

    @Override
    public void beforeTextChanged(final CharSequence pCharSequence, final int start, final int count, final int after) {
          // nop
    }

    @Override
    public void onTextChanged(final CharSequence pCharSequence, final int start, final int before, final int count) {
        if (this.isFullScreenEdit()) {
            return;
        }
        final String currentStr = pCharSequence.toString();
        // A change replaces `before` characters at `start` with `count` new ones, so it is
        // replayed as that many backward deletes followed by one insert. For example, replacing
        // "ab" with "xyz" at 0 gives two deleteBackward calls and then insertText("xyz").
        for (int i = 0; i < before; i++) {
        	mTBGLSurfaceView.deleteBackward();
        }

        if (count > 0) {
            this.mTBGLSurfaceView.insertText(currentStr.substring(start, start+count));

        }
    }

    @Override
    public boolean onEditorAction(final TextView pTextView, final int pActionID, final KeyEvent pKeyEvent) {
        // The native text is cleared first so that the full field text replaces it rather than
        // being appended. Returning false leaves the action unconsumed, so the default IME
        // handling still runs.
        if (this.mTBGLSurfaceView.getTBEditText() == pTextView && this.isFullScreenEdit()) {
            this.mTBGLSurfaceView.clearText();

            final String text = pTextView.getText().toString();

            if (text.length() > 0) {
                this.mTBGLSurfaceView.insertText(text);
            }
        }

        if (pActionID == EditorInfo.IME_ACTION_DONE) {
            this.mTBGLSurfaceView.requestFocus();
        }

        return false;
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

}
