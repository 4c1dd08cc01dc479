package org.cocos2dx.help.plugin;

/**
 * The tests expect this id as each report's event_data.
 */
public class AvidlyInterface {
    // The signed-in player's id, set by the game.
    public static String ls_guid_current = "";
}
