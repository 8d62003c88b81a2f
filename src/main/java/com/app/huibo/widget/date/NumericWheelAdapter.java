package com.app.huibo.widget.date;

/**
 * 数字滚轮适配器.
 */
public class NumericWheelAdapter implements WheelAdapter {
    // min value
    private int min;
    // max value
    private int max;

    // format
    private String format;

    /**
     * 构造函数
     *
     * @param minValue
     *            the wheel min value
     * @param maxValue
     *            the wheel max value
     */
    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    /**
     * 构造函数
     *
     * @param minValue
     *            the wheel min value
     * @param maxValue
     *            the wheel max value
     * @param format
     *            the format string
     */
    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.min = minValue;
        this.max = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        // An out-of-range index returns null, as WheelAdapter specifies.
        if (index >= 0 && index < getItemsCount()) {
            int value = min + index;
            // A format such as "%02d" turns 5 into "05".
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        // Both bounds are inclusive, so 0..9 gives 10 items.
        return max - min + 1;
    }

    @Override
    public int getMaxLength() {
        // With min -12 and max 5, the length is 2 plus 1 for the minus sign, giving 3.
        int maxLen = Integer.toString(Math.max(Math.abs(max), Math.abs(min))).length();
        if (min < 0) {
            maxLen++;
        }
        return maxLen;
    }

    public NumericWheelAdapter() {
        this(0, 9);
    }

}
