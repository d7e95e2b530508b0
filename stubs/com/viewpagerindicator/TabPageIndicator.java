// Stand-in for the tab strip: one icon tab per page of a ViewPager, scrolling sideways. Tapping
// a tab selects its page, or reports a reselect when it is already selected; pager events are
// passed on to a listener.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /** Told when the already selected tab is tapped again. */
    public interface b {
        void g(int position);
    }

    private final LinearLayout tabLayout;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private b reselectedListener;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Builds one tab per page of the pager and follows its page changes. */
    public void setViewPager(ViewPager view) {
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        pager = view;
        pager.addOnPageChangeListener(this);
        tabLayout.removeAllViews();
        // The library throws IllegalStateException for a pager without adapter and shows page
        // titles; this casts the adapter to b and shows icons only.
        com.viewpagerindicator.b icons = (com.viewpagerindicator.b) pager.getAdapter();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(icons.a(i));
            tab.setFocusable(true);
            tab.setOnClickListener(v -> onTabClicked(position));
            tabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        markSelected(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setOnTabReselectedListener(b listener) {
        this.reselectedListener = listener;
    }

    /** Selects page item on the pager and marks its tab. */
    public void setCurrentItem(int item) {
        pager.setCurrentItem(item);
        markSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        markSelected(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private void onTabClicked(int position) {
        if (pager.getCurrentItem() != position) {
            setCurrentItem(position);
        } else if (reselectedListener != null) {
            reselectedListener.g(position);
        }
    }

    /**
     * Unlike the library, this does not scroll the selected tab into view.
     */
    private void markSelected(int position) {
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            tabLayout.getChildAt(i).setSelected(i == position);
        }
    }
}
