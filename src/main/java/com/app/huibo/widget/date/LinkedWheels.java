/*
 * Drives up to three WheelView columns, either independently or linked, where the second column's
 * data is chosen by the first wheel's index and the third by both. All three wheels get a text
 * size derived from screen height, and a level passed as null hides its wheel. In linked mode with
 * syncWheels, change listeners on the upper wheels reload the lower adapters and reset them to
 * index 0. getSelectedPositions returns each wheel's current index to the caller.
 */
package com.app.huibo.widget.date;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/******************************************************
 * 可供选择的多级三级联动
 * 如果二级没有值 使用 setLinkedItems第二个参数传入null
 * 如果三级没有值 使用 setLinkedItems第三个参数传入null
 ******************************************************/
public class LinkedWheels {
    private WheelView firstWheel;
    private WheelView secondWheel;
    private WheelView thirdWheel;

    public LinkedWheels(Context context, WheelView wheel1, WheelView wheel2, WheelView wheel3) {
        firstWheel = wheel1;
        secondWheel = wheel2;
        thirdWheel = wheel3;

        // Integer division happens first, e.g. heightPixels 1920 gives 19 * 4 = 76.
        int textSize = context.getResources().getDisplayMetrics().heightPixels / 100 * 4;
        thirdWheel.textSize = textSize;
        secondWheel.textSize = textSize;
        firstWheel.textSize = textSize;
    }

    /**
     * 设置独立滚动的wheels数据源
     */
    public void setItems(final ArrayList<String> firstArray, final int firstIndex) {
        // A single list with no linking, so the first adapter gets the one-level value 22.
        setLinkedItems(firstArray, null, null, false, firstIndex);
    }

    /**
     * 设置联动滚动的wheels数据源
     *
     * @param secondArray 第2个列表中的数据源
     */
    public void setLinkedItems(final ArrayList<String> firstArray, final ArrayList<ArrayList<String>> secondArray,
                               final ArrayList<ArrayList<ArrayList<String>>> thirdArray, boolean syncWheels, int firstIndex) {
        if (firstArray == null) return;
        // The first wheel's adapter gets 22 when only one level exists, 8 with two levels and 4
        // with three.
        int maxLength = secondArray == null ? 22 : thirdArray == null ? 8 : 4;

        firstWheel.setAdapter(new ArrayWheelAdapter<>(firstArray, maxLength));
        // The index has to be set before the lower levels read getCurrentItem to pick their data.
        firstWheel.setCurrentItem(firstIndex);

        // 初始化第2个列表中的数据并设置默认值
        if (secondArray != null) {
            // The second and third wheels start from the data for the current first-level index.
            secondWheel.setAdapter(new ArrayWheelAdapter<>(secondArray.get(firstWheel.getCurrentItem())));
            secondWheel.setCurrentItem(0);
        } else {
            secondWheel.setVisibility(View.GONE);
        }

        if (thirdArray != null) {
            thirdWheel.setAdapter(new ArrayWheelAdapter<>(thirdArray.get(
                    firstWheel.getCurrentItem()).get(secondWheel.getCurrentItem())));
            // Keeps the third wheel's existing index instead of resetting it to 0.
            thirdWheel.setCurrentItem(thirdWheel.getCurrentItem());
        } else {
            thirdWheel.setVisibility(View.GONE);
        }

        // 同步第2，第3列中的数据
        if (syncWheels) {
            // 设置第一滚轮回调
            if (secondArray != null) {
                // When the first wheel changes, the second wheel reloads for the new index at
                // position 0. The third wheel then loads the list for (new first index, 0).
                firstWheel.addChangedListener(new OnWheelChangedListener() {
                    public void onChanged(WheelView wheel, int oldValue, int newValue) {
                        secondWheel.setAdapter(new ArrayWheelAdapter<>(secondArray.get(
                                firstWheel.getCurrentItem())));
                        secondWheel.setCurrentItem(0);
                        if (thirdArray != null) {
                            thirdWheel.setAdapter(new ArrayWheelAdapter<>(thirdArray.get(
                                    firstWheel.getCurrentItem()).get(secondWheel.getCurrentItem())));
                            thirdWheel.setCurrentItem(0);
                        }
                    }
                });
            }

            // 设置第三列回调
            if (thirdArray != null) {
                // When the second wheel changes, the third wheel reloads from both current indexes
                // and goes back to 0.
                secondWheel.addChangedListener(new OnWheelChangedListener() {
                    public void onChanged(WheelView wheel, int oldValue, int newValue) {
                        thirdWheel.setAdapter(new ArrayWheelAdapter<>(thirdArray.get(
                                firstWheel.getCurrentItem()).get(secondWheel.getCurrentItem())));
                        thirdWheel.setCurrentItem(0);
                    }
                });
            }
        }
    }

    /**
     * 设置独立滚动的wheels数据源
     *
     * @param firstArray  第一个列表中的数据源
     * @param secondArray 第2个列表中的数据源
     * @param thirdArray  第3个列表中的数据源
     */
    public void setIndependentItems(final ArrayList<String> firstArray, final ArrayList<String> secondArray, final ArrayList<String> thirdArray, int firstIndex, int secondIndex, int thirdIndex) {
        // Each wheel gets its own flat list and index, and no listeners are added, so moving one
        // wheel never changes another.
        if (firstArray == null) return;
        firstWheel.setAdapter(new ArrayWheelAdapter<>(firstArray));
        firstWheel.setCurrentItem(firstIndex);

        if (secondArray != null) {
            secondWheel.setAdapter(new ArrayWheelAdapter<>(secondArray));
            secondWheel.setCurrentItem(secondIndex);
        } else {
            secondWheel.setVisibility(View.GONE);
        }

        if (thirdArray != null) {
            thirdWheel.setAdapter(new ArrayWheelAdapter<>(thirdArray));
            thirdWheel.setCurrentItem(thirdIndex);
        } else {
            thirdWheel.setVisibility(View.GONE);
        }
    }

    /**
     * 获取滚轮选取的位置
     */
    public int[] getSelectedPositions() {
        // A wheel hidden because its level was null still reports its current index here.
        return new int[]{firstWheel.getCurrentItem(), secondWheel.getCurrentItem(), thirdWheel.getCurrentItem()};
    }
}
