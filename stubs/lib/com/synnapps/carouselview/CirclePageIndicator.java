// Stand-in for the carousel view library, which is not served here: a row of dots, one per page,
// with the current page's dot filled.
package com.synnapps.carouselview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CirclePageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int count;
    private int current;

    public CirclePageIndicator(Context context) {
        super(context);
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    void setCount(int count) {
        this.count = count;
        invalidate();
    }

    void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (radius * 3 * count + radius), widthMeasureSpec),
                resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = (getWidth() - radius * 3 * count + radius) / 2;
        for (int i = 0; i < count; i++) {
            // Each dot is always white and 4 dp, unlike the library's indicator, whose colours and
            // radius come from layout attributes.
            paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(left + radius + i * radius * 3, getHeight() / 2f, radius, paint);
        }
    }
}
