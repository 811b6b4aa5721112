/*
 * Hosts a list of child pager views, shows them through its own PagerAdapter, and tracks one of
 * them as the current page. Activity create and destroy calls go to every child in list order.
 * Activation, menu, activity result and slide checks go only to the current child, and with no
 * current child they do nothing or give a default. Children are added with addPagerView; the
 * adapter reads the same list for its count and its pages.
 */
package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class IPagerViewParent extends IPagerView implements CarViewPager.OnSlideEnableListener
{
    
    private static final String TAG = "IPagerViewParent";
    
    private final List<IPagerView> mListViews;
    
    private final MyPagerAdapter mPagerAdapter;
    
    private IPagerView mCurrentPagerView;
    
    public IPagerViewParent(Context context)
    {
        super(context);
        mListViews = new ArrayList<IPagerView>();
        mPagerAdapter = new MyPagerAdapter();
    }
    
    public IPagerViewParent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mListViews = new ArrayList<IPagerView>();
        mPagerAdapter = new MyPagerAdapter();
    }
    
    public IPagerViewParent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mListViews = new ArrayList<IPagerView>();
        mPagerAdapter = new MyPagerAdapter();
    }
    

    public void addPagerView(IPagerView view)
    {
        mListViews.add(view);
    }
    
    /**
     * The index must be within the list, or List.get throws IndexOutOfBoundsException; returns the
     * child that became current.
     */
    public IPagerView setCurPagerView(int index)
    {
        IPagerView view = mListViews.get(index);
        setCurPagerView(view);
        return view;
    }
    
    public IPagerView getCurPagerView()
    {    
        return mCurrentPagerView;
    }
    
    /**
     * Deactivates the old child before activating the new one; passing the same view returns
     * early, so neither gets a redundant toggle, and null just clears the current page.
     */
    public void setCurPagerView(IPagerView view)
    {
        if (mCurrentPagerView==view) {
            return;
        }
        if (mCurrentPagerView!=null) {
            mCurrentPagerView.setActivate(false);
        }
        if (view!=null) {
            view.setActivate(true);
        }
        mCurrentPagerView = view;
    }
    
    /**
     * Returns the first child in insertion order that is an instance of clz, or null if none is.
     */
    public IPagerView findIPageView(Class clz)
    {
        for(int i=0;i<mListViews.size();i++) {
            if(clz.isInstance(mListViews.get(i))) {
              return mListViews.get(i);
            }
        }
        return null;
    }
    
    @Override
    public void onActivityCreate(Bundle bundle) 
    {
        for(IPagerView pagerView : mListViews) {
            pagerView.onActivityCreate(bundle);
        }
    }
    
    @Override
    public void onActivityDestroy() 
    {
        // Clearing the current page first makes the active child get setActivate(false) before its
        // destroy call.
        setCurPagerView(null);
        for(IPagerView pagerView : mListViews) {
            pagerView.onActivityDestroy();
        }
    }
    

    @Override
    public void onDeactivate() 
    {
        // The current child is only deactivated, not forgotten, so a later onActivate reactivates
        // that same child.
        if(mCurrentPagerView!=null) {
            mCurrentPagerView.setActivate(false);
        }
    }
    
    @Override
    public void onActivate()
    {
         if(mCurrentPagerView!=null) {
            mCurrentPagerView.setActivate(true);
         }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu)
    {
        Log.i(TAG, "onCreateOptionsMenu");
        // Returns false when there is no current child.
        return mCurrentPagerView!=null && mCurrentPagerView.onCreateOptionsMenu(inflater, menu);   
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return mCurrentPagerView!=null && mCurrentPagerView.onOptionsItemSelected(item);   
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mCurrentPagerView!=null) {
            mCurrentPagerView.onActivityResult(requestCode, resultCode, data); 
        }
    }
    
    public PagerAdapter getPagerAdapter()
    {
        return mPagerAdapter;
    }
    
    /**
     * Each page object is the child view itself, so instantiateItem returns the view it added and
     * isViewFromObject only needs an identity check.
     */
    private class MyPagerAdapter extends PagerAdapter
    {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            return arg0 == arg1;
        }

        @Override
        public int getCount()
        {
            return mListViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the child found at this position in the current list, which relies on the
            // list not having changed order since the page was created.
            container.removeView(mListViews.get(position));
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            container.addView(mListViews.get(position));
            return mListViews.get(position);
        }
    }
    
    @Override
    public boolean allowSlideScreen(MotionEvent event)
    {
        // Sliding is allowed when no page is current; otherwise the current child decides from the
        // touch event.
        return (mCurrentPagerView==null || mCurrentPagerView.isSlideEnable(event));
    }
    
}
