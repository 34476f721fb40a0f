package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.norlerio.armorxmail.activity.CalendarActivity;
import com.haibin.calendarview.WeekView;
import com.haibin.calendarview.d_2;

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
    protected void v(Canvas canvas, d_2 calendar, int x) {
        circlePaint.setColor(calendar.i());

        float cx = G + x - circlePadding - circleRadius / 2;
        float cy =  circlePadding + circleRadius;

        canvas.drawCircle(cx, cy, circleRadius, circlePaint);
        canvas.drawText(calendar.h(),
                x + G - circlePadding - circleRadius / 2 - measureTextWidth(calendar.h()) / 2,
                circlePadding + textBaseline, textPaint);
    }

    @Override
    protected boolean w(Canvas canvas, d_2 calendar, int x, boolean hasScheme) {
        y.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + circlePadding, circlePadding, x + G - circlePadding, F -
                circlePadding, y);
        return true;
    }

    @Override
    protected void x(Canvas canvas, d_2 calendar, int x, boolean hasScheme, boolean isSelected) {
        int cx = x + G / 2;
        int top = -F / 6;

        String text = "";
        text = calendar.f().m();

        int textColor = Color.parseColor("#CFCFCF");
        t.setColor(textColor);

        if (text.length() > 0) {
            t.setColor(Color.parseColor("#666666"));
        } else {
            text = calendar.f().k();
            if (text.length() > 0) {
                t.setColor(Color.parseColor("#999999"));
            } else {
                text = calendar.f().e();
            }
        }

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.d()), cx, top + H, A);

            canvas.drawText(text, cx, H + F / 10, u);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.d()), cx, top + H, calendar.q() ? B :
                    calendar.r() ? z : s);

            canvas.drawText(text, cx, H + F / 10, !calendar.q() ? w : C);
        } else {
            canvas.drawText(String.valueOf(calendar.d()), cx, top + H, calendar.q() ? B :
                    calendar.r() ? r : s);
            canvas.drawText(text, cx, H + F / 10,
                    !calendar.q() ? (calendar.r() ? t : v) : C);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Integer LimitEventCount = CalendarActivity.eventColors.get(sdf.format(calendar.l()));

        if (LimitEventCount != null && LimitEventCount > 0) {
            if(!isSelected) {
                String count = String.valueOf(LimitEventCount);
                canvas.drawText(count, cx - 8, H + 35f + F / 10, countPaint);
            }
        }
    }
}
