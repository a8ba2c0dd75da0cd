package com.allefen.ui;

/** The resource ids that the app's code names, by kind. */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class ArrayIds
    {
        public static final int lockscreen_time_range = R.array.lockscreen_time_range;
    }

    public static final class DrawableIds
    {
        public static final int setting_silder_pin_01 = R.drawable.setting_silder_pin_01;
    }

    public static final class StringIds
    {
        public static final int time_pattern = R.string.time_pattern;
    }
}
