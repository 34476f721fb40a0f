// Stand-in for the haibin CalendarView library (com.haibin.calendarview.BaseView): only the members the app calls.
// The common part of MonthView and WeekView: the paints the subclasses draw with, the size of one day cell
// (mItemWidth from the view's width / 7, mItemHeight, mTextBaseLine from the day paint's font), the days shown,
// and a tap on a day cell, which CalendarView turns into a selection.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseView extends View {
    protected Paint mCurMonthTextPaint = paint(0xff333333, 16);
    protected Paint mOtherMonthTextPaint = paint(0xffe1e1e1, 16);
    protected Paint mCurMonthLunarTextPaint = paint(0xffcfcfcf, 10);
    protected Paint mOtherMonthLunarTextPaint = paint(0xffe1e1e1, 10);
    protected Paint mSchemeTextPaint = paint(0xff333333, 16);
    protected Paint mSchemeLunarTextPaint = paint(0xffcfcfcf, 10);
    protected Paint mSelectTextPaint = paint(0xffffffff, 16);
    protected Paint mSelectedLunarTextPaint = paint(0xffffffff, 10);
    protected Paint mCurDayTextPaint = paint(0xffff0000, 16);
    protected Paint mCurDayLunarTextPaint = paint(0xffff0000, 10);
    protected Paint mSelectedPaint = paint(0xff6699ff, 0);
    protected int mItemWidth;
    protected int mItemHeight;
    protected float mTextBaseLine;

    CalendarView calendarView;
    List<Calendar> items = new ArrayList<>();

    public BaseView(Context context) {
        super(context);
        mItemHeight = (int) (56 * getResources().getDisplayMetrics().density);
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
    }

    private Paint paint(int color, float textSizeSp) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSizeSp * getContext().getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    boolean isSelected(Calendar calendar) {
        return calendar.toString().equals(calendarView.selectedCalendar.toString());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mItemWidth = width / 7;
        setMeasuredDimension(width, items.size() / 7 * mItemHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mItemWidth > 0) {
            int index = (int) (event.getY() / mItemHeight) * 7 + Math.min((int) (event.getX() / mItemWidth), 6);
            if (index >= 0 && index < items.size()) {
                calendarView.onDayClick(items.get(index));
            }
        }
        return true;
    }
}
