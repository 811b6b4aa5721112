/*
 * Keeps a right-hand compound drawable in step with the text. A TextWatcher swaps the drawable in
 * or out after every edit, and the call at the end of init covers text that was set before the
 * watcher existed. A finger lifted over that drawable's strip at the right edge clears the field.
 */
package com.car.control.carlife;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear button at its right end. The button shows only while there is text, and a
 * tap on it empties the field.
 */
public class EditTextWithDel extends EditText {
	private Drawable mDelDrawable;

	public EditTextWithDel(Context context) {
		super(context);
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Uses the platform's clear icon, drawn at its intrinsic size.
		mDelDrawable = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDrawable();
			}
		});
		setDrawable();
	}

	private void setDrawable() {
		if (length() < 1) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(null, null, mDelDrawable, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && length() > 0) {
			int x = (int) event.getX();
			// The hit area is the icon's intrinsic width just inside the right padding, so width
			// 600, padding 20 and icon 48 give x > 532. The vertical position is not checked.
			if (x > getWidth() - getPaddingRight() - mDelDrawable.getIntrinsicWidth()) {
				setText("");
				// Returning true skips the EditText's own handling of this touch.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
