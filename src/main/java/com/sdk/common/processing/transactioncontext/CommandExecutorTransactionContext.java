/*
 * Holds per-transaction state for command execution: a string key-value map, the current idle
 * command and the last command sent. The salt has no field of its own. It is an entry in the same
 * map under a fixed key, so getSalt and setSalt read and write whatever map is current. reset
 * therefore clears the salt along with every other entry and sets both commands back to null.
 */
package com.sdk.common.processing.transactioncontext;

import com.sdk.common.messages.aria.commands.IdleCommand;

import java.util.HashMap;
import java.util.Map;

public class CommandExecutorTransactionContext extends TransactionContext{

    /**
     * getKeyValue returns this live map, so changes a caller makes to it are seen by getSalt.
     * setKeyValue replaces the map entirely.
     */
    private Map<String, String> keyValue = new HashMap<>();
    private IdleCommand command = null;
    private com.sdk.common.messages.aria.common.AriaCommand lastCommand = null;

    private final String saltKeyName = "SAVED_RKL_SALT_KEY";

    public String getSalt() {
        return keyValue.get(saltKeyName);
    }

    public void setSalt(String salt) {
        keyValue.put(saltKeyName, salt);
    }

    public CommandExecutorTransactionContext(){

    }

    public void reset(){
        this.command = null;
        this.lastCommand = null;
        keyValue.clear();
    }

    public Map<String, String> getKeyValue() {
        return keyValue;
    }

    public IdleCommand getCommand() {
        return command;
    }

    public com.sdk.common.messages.aria.common.AriaCommand getLastCommand() {
        return lastCommand;
    }

    public String getSaltKeyName() {
        return saltKeyName;
    }

    public void setKeyValue(final Map<String, String> keyValue) {
        this.keyValue = keyValue;
    }

    public void setCommand(final IdleCommand command) {
        this.command = command;
    }

    public void setLastCommand(final com.sdk.common.messages.aria.common.AriaCommand lastCommand) {
        this.lastCommand = lastCommand;
    }

    public String toString() {
        // Prints the salt key name, not the salt; the salt value appears only inside the printed
        // keyValue map.
        return "CommandExecutorTransactionContext(keyValue=" + this.getKeyValue() + ", command=" + this.getCommand() + ", lastCommand=" + this.getLastCommand() + ", SAVED_RKL_SALT_KEY=" + this.getSaltKeyName() + ")";
    }
}
