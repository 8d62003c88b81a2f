package com.app.huibo.widget.date;

/**
 * 滚轮适配器接口.
 */
public interface WheelAdapter {

    /**
     * 获取item值
     *
     * @param index the item index
     * @return 此索引位置处的Item值. 如果索引无效，则为 Null
     */
    String getItem(int index);

    /**
     * 获取类项目的数量
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * 返回最大长度的值
     *
     * @return the max length of wheel items
     */
    int getMaxLength();
}
