// Stand-in for the wtuadn pressable widgets (not served): only the members this app calls.
package com.wtuadn.pressable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that shows it is pressed by dimming while a finger is on it.
 */
public class PressableTextView extends TextView {

    public PressableTextView(Context context) {
        super(context);
    }

    public PressableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.6f : 1f);
    }
}
