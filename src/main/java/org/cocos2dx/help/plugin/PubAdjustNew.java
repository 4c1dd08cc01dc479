package org.cocos2dx.help.plugin;

/**
 * The player's current game state, kept up to date by the game; sent with the purchase events.
 */
public class PubAdjustNew {
    /**
     * Plain statics starting at 0. The game overwrites them, and nothing here checks their range.
     */
    public static int pub_level = 0;
    public static int pub_left_coin = 0;
    public static int pub_left_life = 0;
    public static int pub_left_beforelineline = 0;
    public static int pub_left_beforebombbomb = 0;
    public static int pub_left_beforesame = 0;
    public static int pub_left_hammer = 0;
    public static int pub_left_same = 0;
}
