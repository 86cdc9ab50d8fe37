package com.mf.mpos.pub.swiper;

import com.mf.mpos.pub.PosConstants.FunctionType;

/**
 * Card Swipe Callbacks
 */
public interface Swiper {
    /**
     * Send command to pinpad.
     *
     * @param clearScreen  Flag passed to the pin pad along with the command.
     * @param sendCommands byte Array of command bytes to send to the PIN pad.
     * @return Returns the command completion status
     */
    boolean sendCommand(boolean clearScreen, byte[] sendCommands);

    /**
     * Start card swiper.
     *
     * @param inputAmount    Transaction amount
     * @param functionType   Transaction Type
     * @param timeOut        Timeout Value
     * @param isReadICNumber Whether to read the IC card data.
     * @return Transaction information
     */
    SwipeResult startTransaction(long inputAmount, FunctionType functionType, int timeOut, boolean isReadICNumber);

    /**
     * Swipe card.
     *
     * @param request The parameters of the transaction request
     * @return Return card swiping status
     */
    SwipeResult swipeCard(SwipeRequest request);
}
