/*
 * Keeps one process-wide holder for the current ECR command and its result, created on the first
 * getInstance call. Because the state lives in that single object, values set by one caller stay
 * visible to every later caller until overwritten.
 */
package com.sdk.common.processing.transactioncontext;

import com.sdk.common.entities.EcrResult;
import com.sdk.common.messages.aria.commands.EcrCommand;

/*
    Singleton
 */
public class EcrTransactionContext {

    private static EcrTransactionContext instance;

    private EcrCommand ecrCommand = null;
    private EcrResult ecrResult = null;

    public static EcrTransactionContext getInstance(){
        // The first call creates the instance; every later call returns the same object.
        if (instance == null){
            instance = new EcrTransactionContext();
        }

        return instance;
    }

    public EcrCommand getEcrCommand() {
        return ecrCommand;
    }

    public EcrResult getEcrResult() {
        return ecrResult;
    }

    public void setEcrCommand(final EcrCommand ecrCommand) {
        this.ecrCommand = ecrCommand;
    }

    public void setEcrResult(final EcrResult ecrResult) {
        this.ecrResult = ecrResult;
    }

    public String toString() {
        return "EcrTransactionContext(ecrCommand=" + this.getEcrCommand() + ", ecrResult=" + this.getEcrResult() + ")";
    }
}
