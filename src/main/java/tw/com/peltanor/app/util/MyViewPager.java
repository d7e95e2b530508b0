/*
 * ViewPager that can ignore all touch input. It also animates every page change with a fixed 350
 * ms decelerating scroll by swapping in its own Scroller through reflection.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * Override to disable Swiping
 */
public class MyViewPager extends ViewPager{

    /**
     * Static, so setIsSwipable on one pager changes every instance in the process.
     */
    private static boolean swipeEnabled = true;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScroller();
    }

    private void initScroller() {
        try {
            // Swaps the pager's private scroller field, looked up by its field name "mScroller", using
            // reflection; if the field is not found, the exception is printed and the default
            // scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new FixedScroller(getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        // Returning false here and in onTouchEvent means the pager neither intercepts nor consumes
        // touches, so swipes do nothing while setCurrentItem still changes pages.
        if(!swipeEnabled){

            return false;
        }else{
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(!swipeEnabled){

            return false;
        }else{
            return super.onTouchEvent(event);
        }
    }

    public void setIsSwipable(boolean swipe){
        swipeEnabled = swipe;
    }

    public class FixedScroller extends Scroller {

        public FixedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is ignored, so any scroll the pager starts, including a
            // smooth setCurrentItem, takes 350 ms.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
