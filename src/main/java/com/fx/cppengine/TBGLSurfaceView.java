/*
 * Connects a GLSurfaceView to a native engine exposed by TBLib, running every touch, key,
 * lifecycle and text-edit notification on the GL render thread through queueEvent. Static request
 * methods package their arguments into Messages for one shared static Handler built in initView.
 * That Handler runs on the thread that constructed the view, where it drives the edit box and soft
 * keyboard, shows toasts, installs an APK, delegates ad, analytics and URL requests to TBActivity,
 * or starts worker threads for HTTP work. The worker threads report results back through TBLib
 * callbacks. Keyboard messages do nothing until setTBEditText has supplied an edit box.
 */
package com.fx.cppengine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fx.dataservice.NameValuePair;
import com.fx.dataservice.NetHttpPost;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

class TBGLSurfaceView extends GLSurfaceView {

	/**
	 * Shared static text-input wrapper, replaced by initView on each construction; setTBEditText
	 * registers it as the editor-action listener, and the open-keyboard message registers it as
	 * the text watcher.
	 */
	private static TBTextInputWraper mTBTextInputWraper;
	private TBRenderer mTBRenderer;
	private Context mContext;
	private TBEditText mTBEditText;
	/**
	 * Latest constructed view; the handler uses it to reach a Context when showing or hiding the
	 * soft keyboard.
	 */
	private static TBGLSurfaceView mTBGLSurfaceView;

	/**
	 * Message codes for sHandler: each static request method stores one in msg.what, and
	 * handleMessage switches on it.
	 */
	private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
	private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;
	private static final int HANDLER_EDIT_BOX_CARET_POS = 4;
	private static final int HANDLER_SHOW_TOAST = 5;
	private static final int HANDLER_DOWNLOAD_DATA = 6;
	private static final int HANDLER_RUN_NEW_THREAD = 7;
	private static final int HANDLER_DOWNLOAD_FILE = 8;
	private static final int HANDLER_INSTALL_APK = 9;
	private static final int HANDLER_CLOSE_BANNER_AD = 10;
	private static final int HANDLER_OPEN_BANNER_AD = 11;
	private static final int HANDLER_OPEN_NATIVE_EXPRESS_AD = 12;
	private static final int HANDLER_OPEN_INTERSTITIAL_AD = 13;
	private static final int HANDLER_CLOSE_INTERSTITIAL_AD = 14;
	private static final int HANDLER_UMENG_EVENT_ID = 15;
	private static final int HANDLER_DOWNLOAD_FILE_USE_DM = 16;
	private static final int HANDLER_LAUNCH_URL = 17;
	private String mCountry;
	/**
	 * Last flags passed to ShowKeyboard, each converted from an int where only 1 means true.
	 */
	private static boolean show_keyboard=false;
	private static boolean is_multi_line=false;


	/**
	 * Created in initView with no Looper argument, so it is bound to the constructing thread's
	 * looper. Every static request method calls sendMessage on it, so calling one before any view
	 * exists throws NullPointerException.
	 */
	private static Handler sHandler;

	public TBGLSurfaceView(Context context, String country) {
		super(context);
		mContext = context;
		mCountry = country;
		mTBGLSurfaceView = this;
		initView();

		setFocusableInTouchMode(true);
		// Requests 8 bits each of red, green and blue, with no alpha, depth or stencil.
		// GLSurfaceView requires this call to come before setRenderer.
		setEGLConfigChooser(8, 8, 8, 0, 0, 0);

		mTBRenderer = new TBRenderer();
		setRenderer(mTBRenderer);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Queued so the native pause handler runs on the GL thread, not on the UI thread that
		// called onPause.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TBLib.nativeOnPauseApp();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TBLib.nativeOnResumeApp();
			}
		});
	};

	/**
	 * Lets other code inject a touch through the same GL-thread path that onTouchEvent uses.
	 */
	public void addQueueEvent(int action, int pointerId, float x, float y) {
		queueEvent(new EventRunnable(action, pointerId, x, y));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointerIndex = 0;
		int pointerId = 0;
		float x = 0.0f;
		float y = 0.0f;
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pointerId = event.getPointerId(0);
			x = event.getX(0);
			y = event.getY(0);
			queueEvent(new EventRunnable(MotionEvent.ACTION_DOWN, pointerId, x, y));
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The changed pointer's index is packed into the action's high byte. For example,
			// action 0x0105 masks to 0x0100, which shifts right by 8 to index 1, with low byte 5
			// (ACTION_POINTER_DOWN). The stable pointer id, not the index, is what reaches native
			// code.
			pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			pointerId = event.getPointerId(pointerIndex);
			x = event.getX(pointerIndex);
			y = event.getY(pointerIndex);
			queueEvent(new EventRunnable(MotionEvent.ACTION_POINTER_DOWN, pointerId, x, y));
			break;
		case MotionEvent.ACTION_MOVE:
			// One MOVE event carries every active pointer, so native code receives one separate
			// MOVE call per pointer.
			for (int i = 0; i < event.getPointerCount(); i++) {
				pointerId = event.getPointerId(i);
				x = event.getX(i);
				y = event.getY(i);
				queueEvent(new EventRunnable(MotionEvent.ACTION_MOVE, pointerId, x, y));
			}
			break;
		case MotionEvent.ACTION_UP:
			pointerId = event.getPointerId(0);
			x = event.getX(0);
			y = event.getY(0);
			queueEvent(new EventRunnable(MotionEvent.ACTION_UP, pointerId, x, y));
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			pointerId = event.getPointerId(pointerIndex);
			x = event.getX(pointerIndex);
			y = event.getY(pointerIndex);
			queueEvent(new EventRunnable(MotionEvent.ACTION_POINTER_UP, pointerId, x, y));
			break;
		// Other actions, such as ACTION_CANCEL, are not forwarded. The method still returns true,
		// so the view keeps receiving the rest of the gesture.
		default:
			break;
		}
		return true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		// Tells the native side that the GL context is gone once the surface is torn down.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TBLib.nativeOnContextLost();
			}
		});
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		switch (pKeyCode) {
		// MENU and BACK both queue a native shutdown and consume the key; all other keys get
		// default handling.
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BACK: {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					TBLib.nativeShutDownApp();
				}
			});
			return true;
		}
		}
		return super.onKeyDown(pKeyCode, pKeyEvent);
	}

	/**
	 * Copies one pointer's values out of the MotionEvent at construction, because run executes
	 * later on the GL thread.
	 */
	static class EventRunnable implements Runnable {
		int m_action;
		int m_pointerId;
		float m_x;
		float m_y;

		public EventRunnable(int action, int pointerId, float x, float y) {
			m_action = action;
			m_pointerId = pointerId;
			m_x = x;
			m_y = y;
		}

		@Override
		public void run() {
			TBLib.nativeTouchEvent(m_action, m_pointerId, m_x, m_y);
		}
	}

	public static void openIMEKeyboard(int editType, boolean isMultiLine,int editTextX,int editTextY) {
		Message msg = new Message();
		msg.what = HANDLER_OPEN_IME_KEYBOARD;
		// Reads the current native edit-box text on the calling thread; the handler later appends
		// it to the platform edit box.
		msg.obj = new TBLib.IMEInfo(TBLib.nativeEditBoxGetText(),editType,isMultiLine,0,editTextX,editTextY);
		sHandler.sendMessage(msg);
	}

	public static void closeIMEKeyboard() {
		Message msg = new Message();
		msg.what = HANDLER_CLOSE_IME_KEYBOARD;
		sHandler.sendMessage(msg);
	}
	/**
	 * Int flags: for example, isCreate=1 with isMultiLine=0 opens a single-line keyboard, and any
	 * isCreate other than 1 closes it.
	 */
	public static void ShowKeyboard(int isCreate,int editType, int isMultiLine,int editTextX,int editTextY) {
		show_keyboard = (isCreate == 1);
		is_multi_line = (isMultiLine == 1);
		if (show_keyboard) {
			openIMEKeyboard(editType, is_multi_line,editTextX,editTextY);
		} else {
			closeIMEKeyboard();
		}
	}
	    
	 /**
	  * The handler applies the position only if it does not exceed the edit box length; pos 5 on
	  * "abc" is ignored.
	  */
	 public static void SetPlatformEditBoxCaretPos(int pos) {
		 Message msg = new Message();
		 msg.what = HANDLER_EDIT_BOX_CARET_POS;
		 msg.arg1 = pos;
		 sHandler.sendMessage(msg);
	 }
	 
	 public static void showToast(String message) {
			// A null message is dropped here, so the handler's setText never receives null.
			if (message == null) {
				return;
			}
			Message msg = new Message();
			msg.what = HANDLER_SHOW_TOAST;
			msg.obj = message;
			sHandler.sendMessage(msg);
	}

	/**
	 * Array layout: index 0 is the method (not read by DownloadBinThread), index 1 is the URL,
	 * then alternating names and values. The array is passed along without copying.
	 */
	public static void DownloadData(int type, int id, String[] method_url_name_value) {
			Message msg = new Message();
			msg.what = HANDLER_DOWNLOAD_DATA;
			msg.arg1 = type;
			msg.arg2 = id;
			msg.obj = method_url_name_value;
			sHandler.sendMessage(msg);
	}
	
	public static void RunNewThread(int type, int id) {
			Message msg = new Message();
			msg.what = HANDLER_RUN_NEW_THREAD;
			msg.arg1 = type;
			msg.arg2 = id;
			sHandler.sendMessage(msg);
	}
	
	/**
	 * Index 0 is the URL and index 1 is the destination path; anything shorter makes the worker
	 * thread do nothing.
	 */
	public static void DownloadFile(int type, int id, String[] url_pathFileName) {
			Message msg = new Message();
			msg.what = HANDLER_DOWNLOAD_FILE;
			msg.arg1 = type;
			msg.arg2 = id;
			msg.obj = url_pathFileName;
			sHandler.sendMessage(msg);
	}
	
	/**
	 * Passed through unchanged to TBActivity.downloadFileUseDM on the handler thread.
	 */
	public static void DownloadFileUseDM(int type, int id, String[] url_pathFileName) {
		Message msg = new Message();
		msg.what = HANDLER_DOWNLOAD_FILE_USE_DM;
		msg.arg1 = type;
		msg.arg2 = id;
		msg.obj = url_pathFileName;
		sHandler.sendMessage(msg);
}
	public static void InstallApk(String pathFileName) {
			Message msg = new Message();
			msg.what = HANDLER_INSTALL_APK;
			msg.obj = pathFileName;
			sHandler.sendMessage(msg);
	}
	
	public static void closeBannerAd() {
		Message msg = new Message();
		msg.what = HANDLER_CLOSE_BANNER_AD;
		sHandler.sendMessage(msg);
	}
	
	/**
	 * Both ints go unchanged to TBActivity.openBannerAD as arg1 and arg2.
	 */
	public static void openBannerAd(int isTest,int isBottom) {
		Message msg = new Message();
		msg.what = HANDLER_OPEN_BANNER_AD;
		msg.arg1 = isTest;
		msg.arg2 = isBottom;
		sHandler.sendMessage(msg);
	}
	
	public static void openNativeExpressAd() {
		Message msg = new Message();
		msg.what = HANDLER_OPEN_NATIVE_EXPRESS_AD;
		sHandler.sendMessage(msg);
	}
	
	public static void openInterstitialAd(int isTest,int type) {
		Message msg = new Message();
		msg.what = HANDLER_OPEN_INTERSTITIAL_AD;
		msg.arg1 = isTest;
		msg.arg2 = type;
		sHandler.sendMessage(msg);
	}
	
	public static void closeInterstitialAd() {
		Message msg = new Message();
		msg.what = HANDLER_CLOSE_INTERSTITIAL_AD;
		sHandler.sendMessage(msg);
	}
	
	public static void onUMEvent(String eventId) {
		Message msg = new Message();
		msg.what = HANDLER_UMENG_EVENT_ID;
		msg.obj = eventId;
		sHandler.sendMessage(msg);
	}
	
	public static void launchURL(String url) {
		Message msg = new Message();
		msg.what = HANDLER_LAUNCH_URL;
		msg.obj = url;
		sHandler.sendMessage(msg);
	}

		/**
		 * Runs from the constructor. Each new view replaces the static instance, wrapper and
		 * handler, so later static requests reach the newest view.
		 */
		protected void initView() {

		setFocusableInTouchMode(true);

		mTBGLSurfaceView = this;
		mTBTextInputWraper = new TBTextInputWraper(this);

		sHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_OPEN_IME_KEYBOARD: {
					// The message is dropped if no edit box is set or the edit box cannot take
					// focus.
					if (mTBEditText != null && mTBEditText.requestFocus()) {
						// The watcher is detached while the box is cleared and refilled, so
						// setText and append are not echoed back to native code as user edits. It
						// is reattached afterwards.
						mTBEditText.removeTextChangedListener(mTBTextInputWraper);
						mTBEditText.setText("");

						TBLib.IMEInfo imeInfo = (TBLib.IMEInfo) msg.obj;
						mTBEditText.setX(imeInfo.mEditTextX);
						mTBEditText.setY(imeInfo.mEditTextY);

						// Maps the edit type to an InputType. SEARCH and unknown types fall back
						// to plain text, and the multi-line flag is honoured only for
						// EDIT_TYPE_TEXT.
						switch (imeInfo.mEditType) {
						case TBLib.IMEInfo.EDIT_TYPE_TEXT:
							if (imeInfo.mIsMultiLine) {
								mTBEditText.setInputType(
										InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
							} else {
								mTBEditText.setInputType(InputType.TYPE_CLASS_TEXT);
							}
							break;
						case TBLib.IMEInfo.EDIT_TYPE_SEARCH:
							mTBEditText.setInputType(InputType.TYPE_CLASS_TEXT);
							break;
						case TBLib.IMEInfo.EDIT_TYPE_PASSWORD:
							mTBEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							break;
						case TBLib.IMEInfo.EDIT_TYPE_EMAIL:
							mTBEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							break;
						case TBLib.IMEInfo.EDIT_TYPE_PHONE:
							mTBEditText.setInputType(InputType.TYPE_CLASS_PHONE);
							break;
						case TBLib.IMEInfo.EDIT_TYPE_URL:
							mTBEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
							break;
						case TBLib.IMEInfo.EDIT_TYPE_NUMBER:
							mTBEditText.setInputType(InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							break;
						default:
							mTBEditText.setInputType(InputType.TYPE_CLASS_TEXT);
							break;
						}
						
						mTBEditText.append(imeInfo.mText);
						mTBEditText.addTextChangedListener(mTBTextInputWraper);
						
						InputMethodManager imm = (InputMethodManager) mTBGLSurfaceView.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mTBEditText, 0); 
						
					}
				}
					break;
				case HANDLER_CLOSE_IME_KEYBOARD: {
					if (mTBEditText != null) {
						// Detaches the watcher so later changes to the hidden box are not
						// forwarded. It then returns focus to the GL view so keys such as BACK
						// reach onKeyDown.
						mTBEditText.removeTextChangedListener(mTBTextInputWraper);
						InputMethodManager imm = (InputMethodManager) mTBGLSurfaceView.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mTBEditText.getWindowToken(), 0);
						TBGLSurfaceView.this.requestFocus();
					}
				}
					break;
				case HANDLER_EDIT_BOX_CARET_POS:{
					if (mTBEditText != null) {
						int pos = msg.arg1;
						if (pos <= mTBEditText.length()) {
							mTBEditText.setSelection(pos);
						}
					}
				}
				    break;
				case HANDLER_SHOW_TOAST: {
					// Inflates the hint_message layout and assumes the root's first child is a
					// TextView; any other layout would fail the cast. The toast is centred
					// vertically and shown for the long duration.
					View toastView = LayoutInflater.from(getContext()).inflate(R.layout.hint_message, null , false);
					TextView txt_view = (TextView)((ViewGroup)toastView).getChildAt(0);
					txt_view.setText((String) msg.obj);
					Toast toast = new Toast(getContext());
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(toastView);
					toast.show();
					
				}
					break;
				case HANDLER_DOWNLOAD_DATA: {
					// Network work runs on a new thread so the handler's thread is never blocked.
					new DownloadBinThread(msg.arg1, msg.arg2, (String[]) msg.obj).start();
				}
					break;
				case HANDLER_RUN_NEW_THREAD: {
					new RunNewThread(msg.arg1, msg.arg2).start();
				}
					break;
				case HANDLER_DOWNLOAD_FILE: {
					new DownloadFileThread(msg.arg1, msg.arg2, (String[]) msg.obj).start();
				}
					break;
				case HANDLER_INSTALL_APK: {
					installApk(mContext, (String) msg.obj);
				}
					break;
				// Ad, analytics, download-manager and URL requests are all delegated to TBActivity
				// statics on the handler thread.
				case HANDLER_CLOSE_BANNER_AD: {
					TBActivity.closeBannerAD();
				}
				break;
				case HANDLER_OPEN_BANNER_AD: {
					TBActivity.openBannerAD(msg.arg1,msg.arg2);
				}
				break;
				case HANDLER_OPEN_NATIVE_EXPRESS_AD: {
					TBActivity.openNativeExpressAd();
				}
				break;
				case HANDLER_OPEN_INTERSTITIAL_AD: {
					TBActivity.openInterstitialAd(msg.arg1,msg.arg2);
				}
				break;
				case HANDLER_CLOSE_INTERSTITIAL_AD: {
					TBActivity.closeInterstitialAd();
				}
				    break;
				case HANDLER_UMENG_EVENT_ID: {
					TBActivity.onUMEvent((String)msg.obj);
				}
				    break;
				case HANDLER_DOWNLOAD_FILE_USE_DM: {
					TBActivity.downloadFileUseDM(msg.arg1, msg.arg2, (String[]) msg.obj);
				} 
					break;
				case HANDLER_LAUNCH_URL: {
					TBActivity.launchURL((String)msg.obj);
				}
				    break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * A null argument only clears the field. Otherwise the wrapper becomes the editor-action
	 * listener, the box gets a back-link to this view, and focus stays on the GL view until a
	 * keyboard is opened.
	 */
	public void setTBEditText(TBEditText pTBEditText) {
		mTBEditText = pTBEditText;
		if (mTBEditText != null && mTBTextInputWraper != null) {
			mTBEditText.setOnEditorActionListener(mTBTextInputWraper);
			mTBEditText.setTBGLSurfaceView(this);
			TBGLSurfaceView.this.requestFocus();
		}
	}

	public TBEditText getTBEditText() {
		return mTBEditText;
	}

	/**
	 * Each edit-box operation is queued so it runs on the GL thread, in the order it was called.
	 */
	public void insertText(final String pText) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TBLib.nativeEditBoxInsertChar(pText);
			}
		});
	}

	public void deleteBackward() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TBLib.nativeEditBoxDeletChar();
			}
		});
	}

	public void clearText() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				TBLib.nativeEditBoxClear();
			}
		});
	}

	/**
	 * Calls into native code on a fresh thread; any exception is swallowed.
	 */
	private class RunNewThread extends Thread {

		private int mType;
		private int mId;

		public RunNewThread(int type, int id) {
			mType = type;
			mId = id;
		}

		public void run() {
			try {
				TBLib.nativeRunNewThread(mType, mId);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * If the array is null or has fewer than 2 entries, mUrl stays null, run returns at once and
	 * no callback reaches native code.
	 */
	private class DownloadFileThread extends Thread implements NetHttpPost.ProgressListener{

		private int mType;
		private int mId;
		private String mUrl;
		private String mPathFileName;

		public DownloadFileThread(int type, int id, String[] url_pathFileName) {
			mUrl = null;
			mPathFileName = null;

			mType = type;
			mId = id;
			if (url_pathFileName == null || url_pathFileName.length < 2)
				return;
			mUrl = url_pathFileName[0];
			mPathFileName = url_pathFileName[1];
		}

		public void run() {
			try {
				if (mUrl == null)
					return;
				NetHttpPost nhp = new NetHttpPost( mContext,
				           mUrl,
				          mPathFileName);
				// Registers this thread as the listener, so NetHttpPost progress and completion
				// arrive through the overrides below.
				nhp.setListener(this);				  
				nhp.execute();
				
			} catch (Exception e) {
			}

		}
		@Override
		public void transferred(long transferred, long num4notify) {
			// Both long counts are cast to int, so values above Integer.MAX_VALUE wrap.
			TBLib.nativeOnTransferred(mType, mId,(int)transferred,(int)num4notify);
		}
		@Override
		public void onResponse(int code, String msg, byte[] btRet) {
		}
		@Override
		public void onWriteToFileEnd(int code, String msg, String pathFileName) {
			// Reports the path given at construction, not the listener's pathFileName argument;
			// code and msg are not forwarded.
			TBLib.nativeOnWriteToFileEnd(mType, mId,mPathFileName);
		}
	}

	/**
	 * Posts name/value parameters and relays the response bytes through nativeOnResponseData; its
	 * progress and file callbacks do nothing.
	 */
	private class DownloadBinThread extends Thread implements NetHttpPost.ProgressListener {

		private int mType;
		private int mId;
		private String mUrl = null;
		private String[] mNames = null;
		private String[] mValues = null;

		public DownloadBinThread(int type, int id, String[] method_url_name_value) {
			mType = type;
			mId = id;

			if (method_url_name_value == null || method_url_name_value.length < 2)
				return;
			mUrl = method_url_name_value[1];
			// name/value pairs follow the method and url entries
			int firstPair = 2;
			// Counts the pairs after the method and URL. A length of 6 visits ii=2 and 4, giving 2
			// pairs: names from [2] and [4], values from [3] and [5].
			int count = 0;
			int ii;
			for (ii = firstPair; ii < method_url_name_value.length; ii += 2)
				count++;

			// With only the method and URL, the arrays stay null and the request is sent with an
			// empty parameter list.
			if (count <= 0)
				return;

			mNames = new String[count];
			mValues = new String[count];
			count = 0;
			for (ii = firstPair; ii < method_url_name_value.length; ii += 2) {
				mNames[count] = method_url_name_value[ii];
				mValues[count] = method_url_name_value[ii + 1];
				count++;
			}
		}

		public void run() {
			try {
				if (mUrl == null)
					return;
				ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
				if (mNames != null && mValues != null) {
					for (int i = 0; i < mNames.length; i++) {
						postParameters.add(new NameValuePair(mNames[i], mValues[i]));
					}
				}
				NetHttpPost nhp = new NetHttpPost(mContext, mUrl, postParameters, null, null);
				nhp.setListener(this);
				nhp.execute();
			} catch (Exception e) {
			}
		}


		/**
		 * Forwards the status code and body to native code; the message text is dropped.
		 */
		public void onResponse(int code, String msg, byte[] data) {
			TBLib.nativeOnResponseData(mType, mId, code, data);
		}

		@Override
		public void transferred(long num, long num4notify) {

		}

		@Override
		public void onWriteToFileEnd(int code, String msg, String savePath) {

		}
	}
	
	
	//-----------------------------------------------------------------------------------
	public void installApk(Context context, String cachePath) {
		// Mode 644 gives the owner read and write and everyone else read, so the installer can
		// read the cached file.
		chmod("644", cachePath);
		openAPKFile(context,cachePath);
	}

	public void openAPKFile(Context context, String fileUri) {
		try {
			if (fileUri!=null){

				Intent intent = new Intent(Intent.ACTION_VIEW);
				File apkFile = new File(fileUri);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0以上
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkFile);
					intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

					//7.0以上要检查安装权限
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0以上
						// On API 26 and above, without install permission this opens the settings
						// screen and returns without installing; the install must be requested
						// again afterwards.
						boolean installAllowed = context.getPackageManager().canRequestPackageInstalls();
						if (!installAllowed) {
							//处理没有授权
							startInstallPermissionSettingActivity();
							return;
						}
					}

				} else {
					intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				// Starts the activity only if some activity resolves the intent, which avoids
				// ActivityNotFoundException.
				if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
					context.startActivity(intent);
				}

			}
		} catch (Throwable e){
			// Any failure, including a FileProvider path error, is printed and not propagated.
			e.printStackTrace();
		}
	}

	private void startInstallPermissionSettingActivity() {
		// Opens the per-app unknown-sources settings for this package.
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("package:" + mContext.getPackageName()));
		mContext.startActivity(intent);

		// The toast wording depends on mCountry, compared case-insensitively with "CN"; a null
		// country takes the second branch.
		if ("CN".equalsIgnoreCase(mCountry)) {
			Toast.makeText(mContext, "应用缺少安装程序的权限！\n请开启“允许安装未知应用”的权限。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, "應用缺少安裝程序的權限！\n請開啟“允許安裝未知應用”的權限。", Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * Runs the external chmod command and waits for it to exit. The exit status is ignored, and
	 * launch or interrupt failures are printed.
	 */
	public static void chmod(String permission, String path) {
		try {
			String[] command = new String[] { "chmod", permission, path };
			Runtime runtime = Runtime.getRuntime();
			Process process = runtime.exec(command);
			process.waitFor();
			process.destroy();

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}



}
