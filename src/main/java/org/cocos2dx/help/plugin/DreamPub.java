/*
 * Acts as a static bridge from the game to Umeng analytics. The game must set _activity before any
 * call. Each method packs its arguments into a string map and sends one event through
 * MobclickAgent with that activity.
 */
package org.cocos2dx.help.plugin;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class DreamPub {

    public static Activity _activity;
    public static PubAdjust _adjust;

    /**
     * Sends one Umeng custom event named by the event id, with the game-state values and the buy
     * name.
     */
    public static void of_static_track_new_all_event(int event_id, int level, int leftinround, int upbomb_normal,
            int left_coin, int left_heart, int buydoublehammer_count, int buylinebomb_count, int buysamecolor_count,
            int use_before_line, int use_before_bomb, int use_before_color_, int use_normal_line_,
            int use_normal_super_, int use_normal_color_, String name) {
        // Each int is stored as its decimal text, so every event value is a string; for example,
        // level 12 becomes "12".
        Map<String, String> values = new HashMap<String, String>();
        values.put("level", String.valueOf(level));
        values.put("leftinround", String.valueOf(leftinround));
        values.put("upbomb_normal", String.valueOf(upbomb_normal));
        values.put("left_coin", String.valueOf(left_coin));
        values.put("left_heart", String.valueOf(left_heart));
        values.put("buydoublehammer_count", String.valueOf(buydoublehammer_count));
        values.put("buylinebomb_count", String.valueOf(buylinebomb_count));
        values.put("buysamecolor_count", String.valueOf(buysamecolor_count));
        values.put("use_before_line", String.valueOf(use_before_line));
        values.put("use_before_bomb", String.valueOf(use_before_bomb));
        values.put("use_before_color_", String.valueOf(use_before_color_));
        values.put("use_normal_line_", String.valueOf(use_normal_line_));
        values.put("use_normal_super_", String.valueOf(use_normal_super_));
        values.put("use_normal_color_", String.valueOf(use_normal_color_));
        values.put("name", name);
        // The numeric id becomes the event name as text, so 1003 is sent as the event "1003".
        MobclickAgent.onEvent(_activity, String.valueOf(event_id), values);
    }

    /**
     * Sends Umeng's pay event for a purchase.
     */
    public static void of_umeng_pay_adjust(String orderId, String product, double price) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("orderId", orderId);
        values.put("product", product);
        // String.valueOf on a double always keeps a decimal part: 4.99 gives "4.99" and 5 gives
        // "5.0".
        values.put("price", String.valueOf(price));
        MobclickAgent.onEvent(_activity, "pay", values);
    }
}
