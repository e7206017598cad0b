/*
 * Relative layout that turns on its own drawing in each constructor and holds a matrix supplied
 * through setMatrix.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalverex.sdk.internal.JalverexLog;

public class JalverexRelativeLayout extends RelativeLayout {
	private Matrix _mMatrix;
	
	public JalverexRelativeLayout(Context context) {
		super(context);
		// Without this call the layout could skip onDraw when it has no background.
		this.setWillNotDraw(false);
	}

	public JalverexRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}

	public JalverexRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setWillNotDraw(false);
	}

	/**
	 * Storing a matrix logs it and requests a new layout pass.
	 */
	void setMatrix(Matrix matrix) {
		_mMatrix = matrix;
		JalverexLog.VDLog("setMatrix >>>>>>>>>>>>>>>> " + _mMatrix);
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
