/*
 * Base for pager views that slide over the window's root view: showing or hiding one plays an
 * enter or exit animation on itself and the opposite animation on the root view. It also prepares
 * a 300 ms fade-out and a slide-down-from-above animation that subclasses can use.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.car.control.IPagerView;
import com.mibevel.rearviewmirror.R;

public abstract class BaseCloudView extends IPagerView {
    
    /**
     * Fades from fully opaque to fully transparent.
     */
    protected AlphaAnimation mHiddenAction = 
                    new AlphaAnimation(1.0f, 0.0f);
    /**
     * Starts one full view height above its place and slides down to rest.
     */
    protected TranslateAnimation mShowAction = 
                    new TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, -1.0f,
                                    Animation.RELATIVE_TO_SELF, 0
                            );
    private View mRootView;
    Context mContext;
    public BaseCloudView(Context context) {
        super(context);
        mContext = context;
        initAnimDuration();
    }

    public BaseCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initAnimDuration();
    }

    public BaseCloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initAnimDuration();
    }

    /**
     * Each constructor calls this, so subclasses get both animations set to 300 ms.
     */
    public void initAnimDuration()
    {
        mHiddenAction.setDuration(300);
        mShowAction.setDuration(300);
    }
    @Override
    public void setVisibility(int visibility) {
        // Returning early when the visibility does not change keeps the animations from replaying.
        if(getVisibility() == visibility) return;
        super.setVisibility(visibility);

        // getRootView gives the top view of the hierarchy; this view slides in over it while it
        // plays the opposite animation.
        View rootView = getRootView();
        if(rootView != null)
        {
            if(visibility == View.VISIBLE)
            {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
                rootView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit));
            }
            else
            {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
                rootView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter));
            }
        }
    }
    
}
