/*
 * Shows a pager's page titles as a horizontally scrolling row of TextView tabs held in the inner
 * TabStrip, where the strip's child at index i stands for page i. setViewPager clears the strip,
 * listens for page changes and builds the tabs. Both a tap, through setCurrentItem, and a swipe
 * end in onPageSelected, which calls selectTab. selectTab restyles every tab, moves the underline
 * that TabStrip draws and scrolls the row toward the chosen tab. setDistributeEvenly matters only
 * when it is called before setViewPager.
 */
package com.synerex.allarmemeteo.tabstrip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of page titles above a ViewPager. A tap on a title shows that page, and the title of the
 * page shown is selected, bold and underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;
    private static final int INDICATOR_HEIGHT_DIPS = 3;
    /**
     * Colours are ARGB, so unselected titles are white with alpha 0xB3 and look dimmer than the
     * opaque white of the selected one.
     */
    private static final int INDICATOR_COLOR = 0xFF33B5E5;
    private static final int SELECTED_TEXT_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = 0xB3FFFFFF;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly = false;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip fill the width, so evenly distributed tabs share all of it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * When true, the tabs share the width equally. Takes effect at the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds one tab per page title of the pager's adapter and follows the pager's page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip's width equally, so three tabs on a 900px
            // strip get 300px each; otherwise each tab is as wide as its title plus padding.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, lp);
        }
        // Marks the pager's current page now, because onPageSelected fires only on later page
        // changes.
        selectTab(viewPager.getCurrentItem());
    }

    private TextView createTabView(Context context) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setSingleLine(true);
        int padding = dipsToPixels(TAB_PADDING_DIPS);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            boolean selected = (i == position);
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            tab.setTextColor(selected ? SELECTED_TEXT_COLOR : TEXT_COLOR);
        }
        tabStrip.setSelectedPosition(position);
        // getChildAt gives null for a position outside the tabs, and then nothing scrolls and
        // TabStrip draws no underline. The scroll target puts the tab's centre at the view's
        // centre: a 100px tab at left 500 in a 400px view scrolls to 500 - 150 = 350, and
        // HorizontalScrollView clamps any target beyond its scroll range.
        View selectedTab = tabStrip.getChildAt(position);
        // Keeps the selected title in view when the tabs are wider than the strip.
        if (selectedTab != null)
            smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
    }

    private int dipsToPixels(int dips) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dips at density 1.5 give 4.5 +
        // 0.5 = 5, where truncation alone would give 4.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The row of tabs; draws the underline below the selected one.
     */
    private class TabStrip extends LinearLayout {

        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition = 0;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw when it has no background, so this turns drawing back on
            // and lets the underline appear.
            setWillNotDraw(false);
            indicatorPaint.setColor(INDICATOR_COLOR);
            indicatorHeight = dipsToPixels(INDICATOR_HEIGHT_DIPS);
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
            // Redraws the strip so that onDraw moves the underline to the new tab.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selectedTab = getChildAt(selectedPosition);
            if (selectedTab != null) {
                int height = getHeight();
                // The bar is indicatorHeight pixels tall along the strip's bottom edge and spans
                // the selected tab from its left edge to its right edge.
                canvas.drawRect(selectedTab.getLeft(), height - indicatorHeight,
                        selectedTab.getRight(), height, indicatorPaint);
            }
        }
    }
}
