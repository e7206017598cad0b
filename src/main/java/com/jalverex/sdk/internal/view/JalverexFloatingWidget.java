/*
 * Displays a movable call window above the current activity's content. The view itself only acts
 * as a controller: it inflates a separate layout and adds it to the activity window. show and hide
 * post their work to the main thread. _show removes any earlier layout, inflates a fresh one,
 * sizes it with calculateSize, switches between an audio icon and the remote video, then places
 * it. calculateSize records the screen and widget sizes that fixPosition uses to keep each
 * placement inside the screen. Touches on the video container are split into short taps and drags.
 * The last position carries over between shows and is remapped after a rotation.
 */
package com.jalverex.sdk.internal.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.internal.JalverexVideoView;
import com.jalverex.sdk.internal.JalverexWebRTCManager;

/**
 * Jalverex SDK floating widget
 *
 */
@SuppressLint("NewApi")
public class JalverexFloatingWidget extends View {
	/**
	 * Orientation seen at the previous show; -1 means none yet, so the first show never counts as
	 * a rotation.
	 */
	int currentOrientation = -1;
	LayoutInflater inflater;
	View layoutView;
	JalverexVideoView videoView;
	RelativeLayout videoContainer;
	TextView phoneTextView;
	Button closeButton;
	
	Rect screenSize;
	/**
	 * Offset between the finger and the widget's top-left corner, captured on ACTION_DOWN during a
	 * drag.
	 */
	float moveStartX = 0;  
	float moveStartY = 0;
	/**
	 * Last clamped top-left position; null until the first show, and reused by later shows to keep
	 * the widget where the user left it.
	 */
	PointF currentPosition;
	/**
	 * Widget size in pixels from the latest calculateSize call, read by fixPosition and by the
	 * rotation remapping in _show.
	 */
	float _vWidth = 0;
	float _vHeight = 0;
	private long _startClickTime;
	/**
	 * Longest press, in milliseconds, that isClick still treats as a tap.
	 */
	private final int _maxClickTime = 200;
	
	public JalverexFloatingWidget(Context context) {
		super(context);
	}

	public JalverexFloatingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JalverexFloatingWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void show(final OnClickListener clickListener, final Runnable callback) {
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				_show(clickListener, callback);
			}
		});
	}
	
	private void _show(final OnClickListener clickListener, Runnable callback) {
		JalverexLog.VDLog("Showing contact widget");
		// Removes any widget still attached so repeated shows never stack two layouts; it also
		// clears videoView, so initWidget looks it up again in the fresh layout.
		_hide(null);

		initWidget();
		
		Activity activity = JalverexCore.manager().getCurrentActivity();
		if (activity != null) {
			Window window = activity.getWindow();
			if (window != null) {
				// Must run before any positioning, because it refreshes screenSize, _vWidth and
				// _vHeight.
				Rect size = calculateSize(window);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size.width(), size.height());
				layoutView.setLayoutParams(lp); 
				
				View contentView = layoutView;
				window.addContentView(contentView, contentView.getLayoutParams());

				if (JalverexWebRTCManager.manager().isAudioCall()) {
					JalverexIconFont.setupTextView(phoneTextView, 70, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, 0);
					phoneTextView.setVisibility(View.VISIBLE);
					videoView.setVisibility(View.INVISIBLE);
				} else {
					phoneTextView.setVisibility(View.GONE);					
					if (videoView != null) {
						videoView.setVisibility(View.VISIBLE);
						JalverexWebRTCManager.manager().setRemoteView(videoView);
					}
				}

				videoContainer.setOnClickListener(clickListener);
				videoContainer.requestLayout();

				// Centers the widget in the screen area left after the action bar; e.g. a screen
				// width of 1080 and a widget width of 702 give startX = (1080 - 702) / 2 = 189.
				float desiredHeight = screenSize.height() - JalverexUtils.getActionBarHeight(); 
				float newHeight = size.height();
				float startX = (float) Math.ceil((screenSize.width() - size.width()) / 2);
				float startY = (float) Math.ceil((desiredHeight - newHeight) / 2);
			
				/* manage orientation changes */
				int orientation = this.getResources().getConfiguration().orientation;
				// A rotation is detected only when a previous orientation exists and differs from
				// the current one.
				boolean rotate = (currentOrientation != -1) && (currentOrientation != orientation);
				currentOrientation = orientation;
				
				if (currentPosition != null) {
					if (rotate) {
						float _cX = currentPosition.x + _vWidth/2;
						float _cY = currentPosition.y + _vHeight/2;
						// Expresses the old center as a fraction of the previous screen, whose
						// width and height are taken as the current ones swapped, then maps that
						// fraction onto the current screen so the widget keeps its relative place.
						float _pX = _cX / (float)screenSize.height();
						float _pY = _cY / (float)screenSize.width();
						startX = _pX * (float)screenSize.width() - _vWidth/2;
						startY = _pY * (float)screenSize.height() - _vHeight/2;
					}
					else {
						startX = currentPosition.x;
						startY = currentPosition.y;
					}
				}
				// Clamps and applies the position; this needs layoutView, which initWidget has
				// just set.
				setCurrentPosition(startX, startY);
			}
		}
		// The callback runs even when there is no activity or window and nothing was shown.
		if (callback != null)
			callback.run();
	}
	
	private void _hide(Runnable callback) {
		if (videoView != null) {
			ViewGroup parent = (ViewGroup) videoView.getParent();
			if (parent != null) {
				parent.removeView(videoView);
			}
			// Clearing both references makes isShowing false and lets initWidget fetch the views
			// again.
			videoView = null;
		}
		if (layoutView != null) {
			ViewGroup parent = (ViewGroup) layoutView.getParent();
			if (parent != null) {
				parent.removeView(layoutView);
			}
			layoutView = null;
		}
		if (callback != null)
			callback.run();
	}
	
	public void hide(final Runnable callback) {
		JalverexUtils.dispatch_on_main_thread(new Runnable() {
			@Override
			public void run() {
				_hide(callback);
			}
		});
	}
	
	
	Rect calculateSize(Window w) {
		// If no display metrics are available, screenSize stays empty and every size derived from
		// it is zero.
		screenSize = new Rect();
		DisplayMetrics metrics = null;
		if (w!=null && w.getWindowManager()!=null && w.getWindowManager().getDefaultDisplay()!=null){
			metrics = new DisplayMetrics();
			w.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		}
		
		if (metrics != null) {
			float width = metrics.widthPixels;
			float height = metrics.heightPixels;
			screenSize.left = 0;
			screenSize.right = (int) Math.ceil(width);
			screenSize.top = 0;
			screenSize.bottom = (int) Math.ceil(height);
		}
		
		/* ratio is different in landscape mode */
		boolean landScape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// E.g. a 1080-pixel portrait width gives ceil(1080 * 0.65) = 702, then a height of
		// ceil(702 / 1.3333334) = 527.
		double coeff = landScape ? 0.35 : 0.65; // ratio of screen we want to use as widget surface (one side)

		double widgetWidth = Math.ceil(screenSize.width() * coeff);
		
		if (JalverexUtils.isTablet())
			widgetWidth = Math.min(widgetWidth, 500);

		/* Important: keep 4/3 video ratio */
		double widgetHeight = Math.ceil((float) widgetWidth / 1.3333334f); 
				
		// Audio calls replace the video size with a fixed 500 by 500 square.
		if (JalverexWebRTCManager.manager().isAudioCall()) {
			widgetWidth = 500;
			widgetHeight = 500;
		}
		
		Rect rect = new Rect();
		rect.top = 0;
		rect.left = 0;
		rect.right = (int) widgetWidth;
		rect.bottom = (int) widgetHeight;
		_vWidth = (float) widgetWidth;
		_vHeight = (float) widgetHeight;
		return rect;
	}

	/**
	 * Unlike hide(Runnable), this keeps layoutView and videoView set and only detaches the layout,
	 * on the main thread.
	 */
	public void hide() {
		if (layoutView != null) {
			ViewGroup parent = (ViewGroup) layoutView.getParent();
			if (parent != null) {
				JalverexUtils.dispatch_on_main_thread(new Runnable() {
					
					@Override
					public void run() {
						parent.removeView(layoutView);
					}
				});
			}
		}
	}
	
	/**
	 * Clamp a destination point so that the floating widget stays inside the screen
	 *
	 */
	PointF fixPosition(float destX, float destY) {
		// Keeps a 10-pixel margin on each side and also leaves room for the top bars at the
		// bottom; e.g. a screen width of 1080 and a widget width of 702 give maxX = 1080 - 702 -
		// 10 = 368.
		PointF res = new PointF(0, 0);
		int _gap = 10;

		if (destX < _gap) destX = _gap;
		if (destY < _gap) destY = _gap;

		int _vWidth_Int = (int) _vWidth;
		int _vHeight_Int = (int) _vHeight;

		int bWidth = screenSize.width();
		int bHeight = screenSize.height();
		int maxX = bWidth - _vWidth_Int - 10;
		int maxY = bHeight - _vHeight_Int - 10;

		if (destX > maxX)
			destX = maxX;
		if (destY > (maxY - JalverexUtils.getTopBarsHeight()))
			destY = maxY - JalverexUtils.getTopBarsHeight();
		
		res.set(destX, destY);
		return res;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		fixPosition(currentPosition.x, currentPosition.y);
	}
	
	/**
	 * Needs layoutView to be non-null. In RTL too the widget is placed through the X translation.
	 */
	void setCurrentPosition(float x, float y) {
		// Stores the clamped point, so currentPosition stays within the limits computed by
		// fixPosition.
		currentPosition = fixPosition(x, y);

		layoutView.setX((int) currentPosition.x);

		layoutView.setY(currentPosition.y);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initWidget() {
		// The inflater is fetched once and reused across shows.
		if (inflater == null) {
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		ViewGroup floatingContainer = (ViewGroup) this.findViewById(R.id.floating_container);
		// Inflated without attaching so _show can set its own layout params before adding it to
		// the window.
		layoutView = inflater.inflate(R.layout.jalverex_floating_view, floatingContainer, false);
		videoContainer = (RelativeLayout) layoutView.findViewById(R.id.floating_video_view_container);
		if (videoView == null) {
			if (videoContainer != null) {
				videoView = (JalverexVideoView) videoContainer.findViewById(R.id.floating_video_view);
			}
		}

		phoneTextView = (TextView) layoutView.findViewById(R.id.floating_phone_textview);
		closeButton = (Button) layoutView.findViewById(R.id.floating_close_btn);
		if (closeButton != null) {
			closeButton.setText(JalverexIconFont.JalverexFontValues.IconClose);
			JalverexIconFont.setupButton(closeButton, 30);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
				closeButton.setTextAlignment(TEXT_ALIGNMENT_CENTER);
			else
				closeButton.setGravity(Gravity.CENTER);

			closeButton.setTextColor(JalverexUtils.parseColorString("#deded9"));
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The close button ends the current contact, if there is one, before detaching
					// the widget.
					if (JalverexCore.getContact() != null){
						JalverexCore.getContact().terminate();
					}
					hide();
				}
			});
		}
	      // Each event is checked in turn: a short press becomes a click and anything else goes to
	      // the drag logic, so ACTION_DOWN always reaches handleDrag.
	      videoContainer.setOnTouchListener(new OnTouchListener() {

	           PointF _start = new PointF();
	           
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	// if close button has been clicked return immediately
	            	if (v == closeButton) {
	            		return v.performClick();
	            	}

	            	if (isClick(v, event)) {
	            		return v.performClick();                       
	            	} else {
	            		return handleDrag(v, event, _start);
	            	}
	            }
	        });
	}
	
	
	/******************************** Touch Management * ********************************/


	   boolean isClick(View view, MotionEvent event)
	   {
	        // Only ACTION_UP can return true; e.g. a press released 150 ms after ACTION_DOWN is a
	        // click, while one released after 250 ms is not.
	        switch (event.getAction()) 
	        {
	             case MotionEvent.ACTION_DOWN: 
	            	 _startClickTime = System.currentTimeMillis();
	            	 break;
	             case MotionEvent.ACTION_UP:
	            	 long clickDuration = System.currentTimeMillis() - _startClickTime;
	            	 if(clickDuration < _maxClickTime) 
	            		 return true;
	            	 break;
	       }
	    return false;
	   }
	
	/**
	 * Always returns true so the container keeps receiving the rest of the gesture.
	 */
	boolean handleDrag(View view, MotionEvent event, PointF start) {
		boolean isHoneycombOrLater = JalverexUtils.isApiLevelAtLeast(11);
		int X = 0;
		int Y = 0;
		if (isHoneycombOrLater) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// E.g. a widget at x = 100 and a finger at rawX = 130 give moveStartX = 30; moving
				// the finger to rawX = 200 then places the widget at 170, clamped by fixPosition.
				moveStartX = event.getRawX() - layoutView.getX();
				moveStartY = event.getRawY() - layoutView.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				X = (int) (event.getRawX() - moveStartX);
				Y = (int) (event.getRawY() - moveStartY);

				setCurrentPosition(X, Y);
				break;
			}
		}
		return true;
	}
	
	/**
	 * True only while the layout exists and is still attached to a parent.
	 */
	public boolean isShowing() {
		return layoutView != null && layoutView.getParent() != null;
	}
}
