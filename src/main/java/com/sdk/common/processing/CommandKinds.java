/*
 * Sorts commands by runtime type: activity-optional markers count as special and options commands
 * as pending, and a queue check reports whether any special command is present.
 */
package com.sdk.common.processing;

import com.sdk.common.messages.aria.common.ActivityOptionalMarker;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.OptionsCommand;

import java.util.ArrayList;
import java.util.Queue;

public class CommandKinds {

    public static boolean isSpecialCommand(AriaCommand command) {
        return command instanceof ActivityOptionalMarker;
    }

    public static boolean containsSpecialCommand(Queue<AriaCommand> commands) {
        // Iterates a copy of the queue rather than the live queue.
        for(AriaCommand command : new ArrayList<>(commands)){
            if(command instanceof ActivityOptionalMarker) return true;
        }
        return false;
    }

    public static boolean isPendingCommand(AriaCommand command) {
        return command instanceof OptionsCommand;
    }

}
