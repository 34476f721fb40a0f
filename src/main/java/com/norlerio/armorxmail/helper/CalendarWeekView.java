/*
 * Week-row version of the month cell drawing for the haibin CalendarView. The library calls these
 * hooks for each day at horizontal offset x, and every vertical position is measured from the top
 * of the single row. Each day can get its scheme text in a circle tinted with that day's scheme
 * colour, a padded fill when selected, and its day number above a lunar label. The label is a
 * festival, a solar term or the lunar day, in that order. An event count from CalendarActivity's
 * static date-keyed map is drawn under days that are not selected.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norlerio.armorxmail.activity.CalendarActivity;
import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.Calendar;

import java.text.SimpleDateFormat;

public final class CalendarWeekView extends WeekView {

    private Paint textPaint = new Paint();
    private Paint circlePaint  = new Paint();
    private Paint countPaint  = new Paint();
    private float circleRadius;
    private int circlePadding;
    private float textBaseline;

    public CalendarWeekView(Context context) {
        super(context);
        textPaint.setTextSize(dpToPx(context, 8));
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);

        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setTextAlign(Paint.Align.CENTER);
        circlePaint.setColor(0xffed5353);

        countPaint.setTextSize(dpToPx(context, 8));
        countPaint.setColor(Color.GRAY);
        countPaint.setAntiAlias(true);
        countPaint.setFakeBoldText(true);

        circleRadius = dpToPx(getContext(), 7);
        circlePadding = dpToPx(getContext(), 4);

        Paint.FontMetrics metrics = circlePaint.getFontMetrics();
        // Baseline offset inside the circle, from the font metrics of circlePaint (which has no
        // text size set here) plus 1 dp.
        textBaseline = circleRadius - metrics.descent + (metrics.bottom - metrics.top) / 2 + dpToPx(getContext(), 1);
    }

    /**
     * 获取dp对应的像素大小
     *
     * @param context 上下文
     * @param dpValue dp值
     * @return int
     */
    static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 4 dp at density 2.625 is 10.5, plus 0.5 is 11.0,
        // giving 11.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 计算文本的宽度
     *
     * @param calendarText 传入的文本内容
     * @return float
     */
    private float measureTextWidth(String calendarText) {
        return textPaint.measureText(calendarText);
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // The circle colour comes from each day's scheme colour and stays on circlePaint until the
        // next scheme cell sets it.
        circlePaint.setColor(calendar.getSchemeColor());

        // cy has no y term because the row starts at 0, e.g. padding 11 and radius 18 put the
        // circle centre 29 px down.
        float cx = mItemWidth + x - circlePadding - circleRadius / 2;
        float cy =  circlePadding + circleRadius;

        canvas.drawCircle(cx, cy, circleRadius, circlePaint);
        canvas.drawText(calendar.getScheme(),
                x + mItemWidth - circlePadding - circleRadius / 2 - measureTextWidth(calendar.getScheme()) / 2,
                circlePadding + textBaseline, textPaint);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        mSelectedPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + circlePadding, circlePadding, x + mItemWidth - circlePadding, mItemHeight -
                circlePadding, mSelectedPaint);
        return true;
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        // A negative offset: with a 120 px row, the day number is drawn 20 px above mTextBaseLine
        // and the lunar label 12 px below it.
        int top = -mItemHeight / 6;

        String text = "";
        text = calendar.getLunarCalendar().getTraditionFestival();

        int textColor = Color.parseColor("#CFCFCF");
        // The shared lunar paint is reset on every call so that a festival or solar-term colour
        // from the previous cell does not carry over.
        mCurMonthLunarTextPaint.setColor(textColor);

        if (text.length() > 0) {
            mCurMonthLunarTextPaint.setColor(Color.parseColor("#666666"));
        } else {
            text = calendar.getLunarCalendar().getSolarTerm();
            if (text.length() > 0) {
                mCurMonthLunarTextPaint.setColor(Color.parseColor("#999999"));
            } else {
                text = calendar.getLunarCalendar().getLunar();
            }
        }

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, mSelectTextPaint);

            canvas.drawText(text, cx, mTextBaseLine + mItemHeight / 10, mSelectedLunarTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint :
                    calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint);

            canvas.drawText(text, cx, mTextBaseLine + mItemHeight / 10, !calendar.isCurrentDay() ? mSchemeLunarTextPaint : mCurDayLunarTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, top + mTextBaseLine, calendar.isCurrentDay() ? mCurDayTextPaint :
                    calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
            canvas.drawText(text, cx, mTextBaseLine + mItemHeight / 10,
                    !calendar.isCurrentDay() ? (calendar.isCurrentMonth() ? mCurMonthLunarTextPaint : mOtherMonthLunarTextPaint) : mCurDayLunarTextPaint);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A cell shows a count only if its date formats to the same yyyy-MM-dd key in the default
        // time zone and the count is above 0.
        Integer eventCount = CalendarActivity.eventCounts.get(sdf.format(calendar.getTimeInMillis()));

        if (eventCount != null && eventCount > 0) {
            if(!isSelected) {
                String count = String.valueOf(eventCount);
                canvas.drawText(count, cx - 8, mTextBaseLine + 35f + mItemHeight / 10, countPaint);
            }
        }
    }
}
