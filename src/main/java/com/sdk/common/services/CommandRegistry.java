/*
 * Keeps one process-wide map of CommandMac entries by uid; registering an existing uid replaces
 * it, and getCommands returns the live map itself.
 */
package com.sdk.common.services;

import java.util.HashMap;
import java.util.Map;

public class CommandRegistry {
    private static final Map<String, CommandMac> commands = new HashMap<>();

    public static void register(String uid, CommandMac command) {
        commands.put(uid, command);
    }

    public static Map<String, CommandMac> getCommands() {
        return commands;
    }

    public static void clear() {
        commands.clear();
    }
}
