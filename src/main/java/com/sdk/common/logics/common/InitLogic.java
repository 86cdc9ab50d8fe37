package com.sdk.common.logics.common;

import com.sdk.common.logics.common.entities.LogicConfig;
import com.torrovik.cardterminal.hal.InitCallback;

/**
 * A logic the state router drives: init with the config, then start and stop.
 */
public interface InitLogic {

    void init(LogicConfig config);

    void start();

    void stop();

    void setInitCallback(InitCallback callback);

    /**
     * Ends the logic's run when the router leaves it; a later resume starts it again.
     */
    default void reset() {
        stop();
    }
}
