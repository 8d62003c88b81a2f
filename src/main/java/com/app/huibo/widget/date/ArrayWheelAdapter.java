/*
 * Adapts a list to the wheel's item interface, showing each element by its toString().
 */
package com.app.huibo.widget.date;

import java.util.ArrayList;

/**
 * 列表滚轮适配器.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    // default max length
    private static final int DEFAULT_LENGTH = 4;

    private ArrayList<T> items;
    private int length;

    public ArrayWheelAdapter(ArrayList<T> items, int length) {
        // The list is kept, not copied, so later changes to it show through.
        this.items = items;
        this.length = length;
    }

    public ArrayWheelAdapter(ArrayList<T> items) {
        this(items, DEFAULT_LENGTH);
    }

    @Override
    public String getItem(int index) {
        // Indexes outside the list give null, which WheelView.onDraw skips for rows past either
        // end.
        if (index >= 0 && index < items.size()) {
            return items.get(index).toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public int getMaxLength() {
        return length;
    }
}
