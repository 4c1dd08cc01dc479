package com.statistics.core;

/**
 * This install's sub-channel and promotion ids; empty while nobody has set them.
 */
public class StatisticsInfo {

    /**
     * Both start empty, and the report test expects subc_id and promotion_id to be sent empty.
     */
    private static String subChannelId = "";
    private static String promotionId = "";

    public static String getSubChannelId() {
        return subChannelId;
    }

    public static String getPromotionId() {
        return promotionId;
    }
}
