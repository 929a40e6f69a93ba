/*
 * Estimates step length from height and calories from weight and distance with fixed linear
 * factors.
 */
package com.dramerel.aceband.ble.util;

public class ConvertUtil {
    /**
     * 按身高(厘米)估算步长，单位为米
     */
    public static double getStepDistanceByHeight(float height, int sex) {
        // A height of 170 gives 170 * 0.415 / 100 = 0.7055 m.
        return height * 0.415 / 100;
    }

    /**
     * 按体重(千克)和距离(米)计算卡路里，单位千卡
     */
    public static double getCaloryByWeightAndDisStance(float weight, double distance) {
        return weight * distance / 1000 * 1.036;
    }
}
