/*
 * Converts a Gregorian date to a lunar year, month, day and leap flag by counting days from the
 * base day and peeling off whole lunar years, then months, whose lengths come from the table bits.
 * setSolarDate must run first: it fills the fields that the getters and the three text methods
 * read, so each instance holds one converted date at a time.
 */
package com.norlerio.armorxmail.helper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 國曆轉農曆, 以 1900 至 2100 年的農曆年資料表換算. 每年一個數值: 低 4 位是閏月的月份 (0 為無閏月),
 * 0x8000 至 0x10 各位依序是正月至臘月的大小月 (1 為 30 天), 0x10000 是閏月的大小月.
 * 1900 年 1 月 31 日為農曆 1900 年正月初一.
 */
public class LunarCalendar {

    /**
     * 201 entries indexed by year minus 1900, so only dates whose lunar year falls from 1900 to
     * 2100 can be converted.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x0a2e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
            0x0d520};

    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String MONTHS = "正二三四五六七八九十冬臘";
    private static final String DIGITS = "一二三四五六七八九";
    private static final String TENS = "初十廿";

    private int lunarYear;
    private int lunarMonth;
    private int lunarDay;
    private boolean leapMonth;
    private boolean showYear;

    private static int leapDays(int year) {
        int info = LUNAR_INFO[year - 1900];
        // Also serves as the leap month's own length in setSolarDate.
        return (info & 0xf) == 0 ? 0 : ((info & 0x10000) != 0 ? 30 : 29);
    }

    private static int monthDays(int year, int month) {
        // 0x10000 >> month maps month 1 to 0x8000 and month 12 to 0x10, the bits the table uses;
        // month must be 1 to 12.
        return (LUNAR_INFO[year - 1900] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int yearDays(int year) {
        // Twelve months of 29 or 30 days plus an optional leap month of 29 or 30 give 348 to 390
        // days.
        int days = leapDays(year);
        for (int month = 1; month <= 12; month++) {
            days += monthDays(year, month);
        }
        return days;
    }

    /**
     * 設定國曆日期 (月份 1-12) 並換算農曆; showYear 為 true 時 getLunarDisplay 含干支年.
     */
    public void setSolarDate(int year, int month, int day, boolean showYear) {
        this.showYear = showYear;
        // UTC with cleared fields puts both instants at midnight with zero milliseconds and no
        // daylight saving shift, so their difference divides into whole days; the base day itself
        // gives offset 0.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(1900, 0, 31);
        long base = utc.getTimeInMillis();
        utc.set(year, month - 1, day);
        int offset = (int) ((utc.getTimeInMillis() - base) / 86400000L);

        lunarYear = 1900;
        while (offset >= yearDays(lunarYear)) {
            offset -= yearDays(lunarYear);
            lunarYear++;
        }
        // Walk the months of that year: once regular month leap is used up, the next block is the
        // leap month with leapDays length, after which counting resumes at leap + 1, e.g. leap 6
        // orders 1 to 6, leap 6, then 7 to 12; a leap of 0 never matches because lunarMonth starts
        // at 1.
        int leap = LUNAR_INFO[lunarYear - 1900] & 0xf;
        lunarMonth = 1;
        leapMonth = false;
        int length = monthDays(lunarYear, lunarMonth);
        while (offset >= length) {
            offset -= length;
            if (!leapMonth && lunarMonth == leap) {
                leapMonth = true;
                length = leapDays(lunarYear);
            } else {
                leapMonth = false;
                lunarMonth++;
                length = monthDays(lunarYear, lunarMonth);
            }
        }
        // offset is now the zero-based day inside the month, so 0 becomes day 1.
        lunarDay = offset + 1;
    }

    public int getLunarYear() {
        return lunarYear;
    }

    public int getLunarMonth() {
        return lunarMonth;
    }

    public int getLunarDay() {
        return lunarDay;
    }

    public boolean isLeapMonth() {
        return leapMonth;
    }

    /** 例: 正月, 閏六月, 冬月, 臘月 */
    public String getMonthName() {
        return (leapMonth ? "閏" : "") + MONTHS.charAt(lunarMonth - 1) + "月";
    }

    /** 例: 初一, 初十, 十五, 二十, 廿三, 三十 */
    public String getDayName() {
        if (lunarDay % 10 == 0) {
            // Days 10, 20 and 30 pick index 0, 1 or 2 of this string before 十.
            return "初二三".charAt(lunarDay / 10 - 1) + "十";
        }
        // Other days: 15 takes TENS index 1 and DIGITS index 4, 23 takes index 2 of each;
        // String.valueOf makes the + a concatenation, since char + char would add the code points
        // as ints.
        return TENS.charAt(lunarDay / 10) + String.valueOf(DIGITS.charAt(lunarDay % 10 - 1));
    }

    /** 例: 農曆丙午年冬月初十 (不含年則為 農曆冬月初十) */
    public String getLunarDisplay() {
        String year = "";
        if (showYear) {
            // Offsetting by 4 makes 1984 give index 0 in both cycles; 2026 gives stem index 2 and
            // branch index 6.
            year = STEMS.charAt((lunarYear - 4) % 10) + String.valueOf(BRANCHES.charAt((lunarYear - 4) % 12)) + "年";
        }
        return "農曆" + year + getMonthName() + getDayName();
    }
}
