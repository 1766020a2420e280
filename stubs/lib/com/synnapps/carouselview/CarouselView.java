// Stand-in for the carousel view library, which is not served here: a pager of images (each filled
// by the ImageListener) with a page indicator at the bottom, advancing by itself every slide
// interval. The indicator carries the app's id R.id.indicator, as the stand-in has no resources.
package com.synnapps.carouselview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CarouselView extends FrameLayout {

    private final ViewPager viewPager;
    private final CirclePageIndicator indicator;
    private int pageCount;
    private ImageListener imageListener;
    private int slideInterval;

    private final Runnable slide = new Runnable() {
        @Override
        public void run() {
            if (pageCount > 0)
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageCount);
            postDelayed(this, slideInterval);
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(getContext());
                if (imageListener != null)
                    imageListener.setImageForPosition(position, imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are made again after a change, so that they use the current listener.
                return POSITION_NONE;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setCurrent(position);
            }
        });
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new CirclePageIndicator(context);
        indicator.setId(com.telsafen.geoworld.R.id.indicator);
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = margin;
        addView(indicator, params);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        viewPager.getAdapter().notifyDataSetChanged();
        indicator.setCount(pageCount);
        indicator.setCurrent(viewPager.getCurrentItem());
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /** Moves to the next page every slideInterval milliseconds, from now on. */
    public void setSlideInterval(int slideInterval) {
        this.slideInterval = slideInterval;
        removeCallbacks(slide);
        postDelayed(slide, slideInterval);
    }
}
