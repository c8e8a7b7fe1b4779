/*
 * Runs a started service that floats a draggable, resizable browser window over other apps: a row
 * of buttons (back, launch another app, keyboard-focus toggle, collapse toggle, close) sits above
 * a WebView with a resize handle in its bottom-right corner. onCreate builds the whole view tree
 * and adds it to the WindowManager with mParams. Every later change (drag, resize, collapse, focus
 * toggle, rotation) edits or replaces mParams and pushes it through updateViewLayout. Dragging and
 * resizing share START_X and START_Y, and each gesture sets them again on its own ACTION_DOWN. The
 * close button's stopSelf leads to onDestroy, which removes the window and destroys the WebView.
 */
package com.selsavex.onlytop;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.ads.AdView;

public class OnlyTopService extends Service{
	private WindowManager mWindowManager;
	private LinearLayout mPopupView;
	private LinearLayout btnView;
	private LinearLayout backView;
	private LinearLayout rightView;
	private LinearLayout leftView;
	private LinearLayout talkView;
	private LinearLayout closeView;
	private LinearLayout extendView;
	
	private LinearLayout keyView;
	private LinearLayout sbView;
	private ImageButton btnBack;
	private ImageButton btnTalk;
	private ImageButton btnClose;
	private ImageButton btnExtend;
	
	private SeekBar mSeekBar;
	private ImageButton btnKey;
	
	private AdView adView; 	
	private WebView wb;
	/**
	 * Set to 0 while the window is not focusable (key icon off) and to 1 after optimizeKey has
	 * made it focusable; only optimizeKey changes it.
	 */
	private int flag=0;
	/**
	 * Set to 0 while the window has full height and to 1 while the extend button has collapsed it
	 * to a 100-pixel strip.
	 */
	private int eflag=0;
	/**
	 * Last width and height set by the resize handle; the toggles rebuild mParams from these, so
	 * they must track the real size.
	 */
	private int flagW = 500;
	private int flagH = 400;
	/**
	 * The one layout passed to every addView and updateViewLayout call; the toggles replace it
	 * with a new object, so the x and y it held are lost at those points.
	 */
	private WindowManager.LayoutParams mParams;
	
	/**
	 * Fetched once in onCreate; getLaunchIntentForPackage gives null when the package has no
	 * launchable activity, and the click handler relies on its catch block to report a failed
	 * launch.
	 */
	private Intent kakaoIntent;
	private final String packageName="com.kakao.talk";
	
	/**
	 * -1 means the limits are not yet measured; the drag handler measures them on its first
	 * ACTION_DOWN, when the popup has been laid out and has a real size.
	 */
	private int MAX_X=-1, MAX_Y=-1;
	/**
	 * Window position when a drag starts; moves are added to it rather than to the current
	 * position.
	 */
	private int PREV_X, PREV_Y;
	private float START_X, START_Y;



	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service only runs when started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//부모 레아아웃
		mPopupView = new LinearLayout(this);
		mPopupView.setOrientation(LinearLayout.VERTICAL);
		mPopupView.setBackgroundColor(Color.argb(100, 0, 0, 0));
		mPopupView.setOnTouchListener(mViewTouchListener);
		mPopupView.setPadding(30, 20, 30, 30);
		
		
		//버튼뷰
		btnView = new LinearLayout(this);
		btnView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		btnView.setOrientation(LinearLayout.HORIZONTAL);
		sbView = new LinearLayout(this);
		sbView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		sbView.setOrientation(LinearLayout.HORIZONTAL);
		
		//버튼들을 감싸고 있는 상위 레이아웃
		
		LinearLayout.LayoutParams leftparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		leftparam.gravity=Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		LinearLayout.LayoutParams rightparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rightparam.gravity=Gravity.RIGHT |Gravity.CENTER_VERTICAL; 
		
		//버튼들
		android.widget.LinearLayout.LayoutParams bparam = new android.widget.LinearLayout.LayoutParams(100, 60);
		bparam.gravity=Gravity.CENTER;
        bparam.setMargins(0, 0, 10, 0);
        
        android.widget.LinearLayout.LayoutParams tkparam = new android.widget.LinearLayout.LayoutParams(100, 60);
        tkparam.gravity=Gravity.CENTER;
        tkparam.setMargins(0, 0, 0, 0);
        
        android.widget.LinearLayout.LayoutParams kparam = new android.widget.LinearLayout.LayoutParams(100, 60);
        kparam.gravity=Gravity.CENTER;
        kparam.setMargins(0, 0, 20, 0);
        
        android.widget.LinearLayout.LayoutParams exparam = new android.widget.LinearLayout.LayoutParams(100, 60);
        exparam.gravity=Gravity.CENTER;
        exparam.setMargins(0, 0, 0, 0);
        
        android.widget.LinearLayout.LayoutParams cparam = new android.widget.LinearLayout.LayoutParams(100, 60);
        cparam.gravity=Gravity.CENTER;
        cparam.setMargins(0, 0, 0, 0);		
        
		leftView = new LinearLayout(this);
        leftView.setOrientation(LinearLayout.HORIZONTAL);
        leftView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        leftView.setLayoutParams(leftparam);
        
        rightView = new LinearLayout(this);
        rightView.setOrientation(LinearLayout.HORIZONTAL);
        rightView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        rightView.setLayoutParams(rightparam);
        
        backView = new LinearLayout(this);
        backView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        backView.setLayoutParams(bparam);

        talkView = new LinearLayout(this);
        talkView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        talkView.setLayoutParams(tkparam);
        
        keyView = new LinearLayout(this);
        keyView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        keyView.setLayoutParams(kparam);
        
        extendView = new LinearLayout(this);
        extendView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        extendView.setLayoutParams(exparam);
        
        closeView = new LinearLayout(this);
        closeView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        closeView.setLayoutParams(cparam);
        
        btnBack = new ImageButton(this);
        btnBack.setOnClickListener(mBtnBListener);
        btnBack.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        btnBack.setBackgroundResource(R.drawable.back);

        btnTalk = new ImageButton(this);
        btnTalk.setOnClickListener(mBtnKaListener);
        btnTalk.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        btnTalk.setBackgroundResource(R.drawable.talk);

        kakaoIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        
        btnClose = new ImageButton(this);
        btnClose.setOnClickListener(mBtnCListener);
        btnClose.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        btnClose.setBackgroundResource(R.drawable.x);
        
        btnKey = new ImageButton(this);
        btnKey.setOnClickListener(mBtnKListener);
        btnKey.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        btnKey.setBackgroundResource(R.drawable.off);	
        
        btnExtend = new ImageButton(this);
        btnExtend.setOnClickListener(mBtnexListener);
        btnExtend.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        btnExtend.setBackgroundResource(R.drawable.ex_on);
        
        
        extendView.addView(btnExtend);
        backView.addView(btnBack);
        talkView.addView(btnTalk);
        keyView.addView(btnKey);
        closeView.addView(btnClose);
        
        leftView.addView(backView);
        leftView.addView(talkView);
        rightView.addView(keyView);
        rightView.addView(extendView);
        rightView.addView(closeView);
        
        btnView.addView(leftView);
        btnView.addView(rightView);
        mPopupView.addView(btnView);
        
		// A RelativeLayout holds the web area so that the resize handle can be laid over the
		// WebView's bottom-right corner.
		android.widget.RelativeLayout.LayoutParams rl = new android.widget.RelativeLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
		
		android.widget.RelativeLayout wbView = new android.widget.RelativeLayout(this);
		wbView.setLayoutParams(rl);
		
		wb = new WebView(this);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to another app.
		wb.setWebViewClient(new WebViewClient());		
		wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wb.getSettings().setJavaScriptEnabled(true);//자바 스크립트 활성화
		wb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wb.getSettings().setSupportMultipleWindows(true);//윈도우 멀티 활성화
		wb.getSettings().setSupportZoom(false);//줌을 막음
		wb.getSettings().setBuiltInZoomControls(false);
		wb.getSettings().setBlockNetworkImage(false); 	
		wb.getSettings().setLoadsImagesAutomatically(true);
		wb.getSettings().setUseWideViewPort(true);
        wb.loadUrl("http://naver.com");
		wbView.addView(wb);
		
		android.widget.RelativeLayout.LayoutParams paraml = new android.widget.RelativeLayout.LayoutParams(
		100,
		100);
		// With both rules the 100x100 handle stays pinned to the bottom-right of the web area
		// whatever size the window takes.
		paraml.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paraml.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		android.widget.RelativeLayout resizeView = new android.widget.RelativeLayout(this);
		resizeView.setLayoutParams(paraml);
		
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(100, 100);
		
		ImageButton btnS = new ImageButton(this);
		// A touch listener rather than a click listener, because resizing needs the stream of move
		// events.
		btnS.setOnTouchListener(mbtnTouchListener);
		btnS.setLayoutParams(param2);
		btnS.setBackgroundResource(R.drawable.resize);

        resizeView.addView(btnS);
		wbView.addView(resizeView);
        
		mPopupView.addView(wbView);
		
		// TYPE_PHONE lets the window float above other apps. FLAG_NOT_FOCUSABLE keeps it from
		// taking key focus, so the keyboard cannot type into the page until the key button
		// switches flags; it also lets touches outside the window reach the app behind.
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_PHONE,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
		
		// LEFT|TOP makes x and y offsets from the top-left corner, which the drag math and the
		// clamping in optimizePosition assume.
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Matches the starting values of flagW and flagH, so both toggles restore this same size
		// until the user resizes.
		mParams.width = 500;
		mParams.height = 400;
		mWindowManager = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.addView(mPopupView, mParams);
	}
	
	/**
	 * Finds the largest x and y that keep the popup fully on screen; for example, a
	 * 1080-pixel-wide display and a 500-pixel-wide popup give MAX_X = 580. Before layout, getWidth
	 * is 0 and the limit would be the whole screen width.
	 */
	private void setMaxPosition() {
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		
		MAX_X = metrics.widthPixels - mPopupView.getWidth();
		MAX_Y = metrics.heightPixels - mPopupView.getHeight();
	}
	
	/**
	 * Clamps against the maximum first and against 0 last, so a popup larger than the screen ends
	 * at 0. For example, MAX_X = -100 and x = 50 give -100, then 0.
	 */
	private void optimizePosition() {
		if(mParams.x > MAX_X) {
			mParams.x = MAX_X;
		}
		if(mParams.y > MAX_Y) {
			mParams.y = MAX_Y;
		}
		if(mParams.x < 0) {
			mParams.x = 0;
		}
		if(mParams.y < 0) {
			mParams.y = 0;
		}
	}
	
	private OnTouchListener mViewTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true for every event keeps the move events coming after ACTION_DOWN.
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Measures only once; later size changes are picked up only through
					// onConfigurationChanged.
					if(MAX_X == -1) {
						setMaxPosition();
					}
					START_X = event.getRawX();
					START_Y = event.getRawY();
					PREV_X = mParams.x;
					PREV_Y = mParams.y;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// The offset is measured from the touch-down point and added to the saved
					// start position, so rounding does not add up over many moves. For example, a
					// down at raw x 200 with the window at 50, then a move to 260, puts the window
					// at 110.
					int x = (int)(event.getRawX() - START_X);
					int y = (int)(event.getRawY() - START_Y);
					mParams.x = PREV_X+x;
					mParams.y = PREV_Y+y;
					optimizePosition();
					mWindowManager.updateViewLayout(mPopupView, mParams);
					
					break;
			}
			return true;
		}
	};
	
		private OnTouchListener mbtnTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Unlike the drag, START is reset after each move, so x and y are deltas since the
				// last event and are added straight to width and height.
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						START_X = event.getRawX();
						START_Y = event.getRawY();
						break;
						
					case MotionEvent.ACTION_MOVE:
						int x = (int)(event.getRawX() - START_X);
						int y = (int)(event.getRawY() - START_Y);
						// Shrinking is refused once the width is under 500, but the check reads
						// the width from before this step. For example, 510 minus 30 gives 480,
						// and after that only growth (x > 0) is applied. Height works the same way
						// against 400.
						if(!(flagW<500 && x<=0)){
							mParams.width+=x;
							// Kept in flagW and flagH so that the collapse and focus toggles,
							// which build new params, can bring back this size.
							flagW = mParams.width;
						}
						if(!(flagH<400 && y<=0)){
							mParams.height+=y;
							flagH = mParams.height;
						}																		
						// Resetting the reference point makes the next move report only its own
						// delta.
						START_X = event.getRawX();
						START_Y = event.getRawY();
						mWindowManager.updateViewLayout(mPopupView, mParams);
						break;
					case MotionEvent.ACTION_UP:
						// Reloads the page once the finger lifts, so it lays out for the new
						// window size.
						wb.reload();
						break;
				}
				return true;
			}
		};
	
	private OnClickListener mBtnCListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "CLOSE", Toast.LENGTH_SHORT).show();
			// Stopping the service runs onDestroy, which takes the window off screen.
			stopSelf();
		}
	};
	
	private OnClickListener mBtnBListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(getApplicationContext(), "BACK~", Toast.LENGTH_SHORT).show();
			wb.goBack();
		}
	};
	
	private OnClickListener mBtnexListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Collapsing keeps the current width but sets the height to 100, which leaves about
			// the button row visible; expanding brings back flagW x flagH.
			if(eflag==0){
				// A fresh LayoutParams resets x and y to 0, so collapsing or expanding moves the
				// window back to the top-left corner; the flags carry over the focus state.
				mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_PHONE,mParams.flags,PixelFormat.TRANSLUCENT);
				eflag=1;
				btnExtend.setBackgroundResource(R.drawable.ex_off);
				mParams.width = flagW;
				mParams.height= 100;
				mParams.gravity = Gravity.LEFT | Gravity.TOP;
			}else{
				mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_PHONE,mParams.flags,PixelFormat.TRANSLUCENT);
				eflag=0;
				btnExtend.setBackgroundResource(R.drawable.ex_on);
				mParams.width = flagW;
				mParams.height= flagH;
				mParams.gravity = Gravity.LEFT | Gravity.TOP;
			}
			// A single update applies whichever branch ran, along with the new icon set above.
			mWindowManager.updateViewLayout(mPopupView, mParams);
		}
	};
	
	private OnClickListener mBtnKListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			optimizeKey();
		}
	};	
	private OnClickListener mBtnKaListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// Any exception from the launch, including the case where no launch intent was
				// found, is caught and shown as a toast instead of ending the service.
				startActivity(kakaoIntent);
			}catch(Exception e){
				Toast.makeText(getApplicationContext(), "Your device does not have kakao talk", Toast.LENGTH_SHORT).show();			
			}
		}
	};
	private OnClickListener mBtnSListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};	
	
	/**
	 * Switches the window between focusable (FLAG_NOT_TOUCH_MODAL, so the WebView can take keyboard
	 * input while touches outside still reach the app behind) and FLAG_NOT_FOCUSABLE. New params
	 * reset the position to 0,0 and restore the full flagW x flagH size even when collapsed, while
	 * eflag and the collapse icon are left unchanged.
	 */
	private void optimizeKey() {
		if(flag==0){
			// FLAG_NOT_TOUCH_MODAL alone leaves out FLAG_NOT_FOCUSABLE; the collapse toggle copies
			// mParams.flags, so this choice survives later collapses.
			mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,PixelFormat.TRANSLUCENT);
			flag = 1;
			btnKey.setBackgroundResource(R.drawable.on);
		}else{
			mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_PHONE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,PixelFormat.TRANSLUCENT);
			flag = 0;
			btnKey.setBackgroundResource(R.drawable.off);
		}
		mParams.width = flagW;
		mParams.height= flagH;
		mParams.gravity = Gravity.LEFT | Gravity.TOP;
		mWindowManager.updateViewLayout(mPopupView, mParams);
	}
	/**
	 * Display size changes on rotation, so limits are remeasured and the position clamped and
	 * applied to the window.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setMaxPosition();
		optimizePosition();
		mWindowManager.updateViewLayout(mPopupView, mParams);
	}
	@Override
	public void onDestroy() {
		// The window is removed before the WebView is destroyed, and both happen only when
		// onCreate got as far as creating the manager and the popup.
		if(mWindowManager != null) {
			if(mPopupView != null) {
				mWindowManager.removeView(mPopupView);
				wb.destroy();
			}
		}
		super.onDestroy();
	}	

}
