/*
 * Waits on the terminal's card reader for a magnetic swipe while form 144 is on screen. It answers
 * with the three tracks as SetVars plus SUCCESS=true, or with error SetVars when the form reports
 * a user cancel or a user timeout. execute polls the reader and the form in a loop, and its
 * finally block disables the reader and clears the form result on every exit. As an
 * ActivityCommand, AriaCommand.run waits for a live activity before execute, bounded by
 * getTimeoutMillis.
 */
package com.sdk.common.messages.aria.commands;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.TimeoutConstants;
import com.sdk.common.messages.aria.details.PlainCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.ContentlessMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.ByteArrayUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Команда для работы с магнитной картой на терминале (локальный сценарий).
 * Возвращает дорожки карты track1, track2, track3.
 */
public class LocalReadCardCommand extends AriaCommand<PlainCommandDetails> implements ActivityCommand {

    /**
     * Used by copy(); the base constructor deep-copies options, actions and details.
     */
    public LocalReadCardCommand(LocalReadCardCommand commandThis) {
        super(commandThis);
    }

    public LocalReadCardCommand() {
    }

    /**
     * Builds the SetVars in the order ARIA_ERR_CODE, then ARIA_ERR_MESSAGE, then SUCCESS=false. A
     * message is added only for the user-cancel and user-timeout codes, and execute passes no
     * other codes.
     */
    private List<AriaEntities.SetVar> buildErrorParams(String errorCode) {
        final List<AriaEntities.SetVar> commandSetVars = new ArrayList<>();
        commandSetVars.add(new AriaEntities.SetVar("ARIA_ERR_CODE", errorCode));
        if (errorCode.equals(ErrorCode.Code.ERROR_USER_CANCELLED.code())) {
            commandSetVars.add(new AriaEntities.SetVar("ARIA_ERR_MESSAGE", "Отменено пользователем"));
        } else if (errorCode.equals(ErrorCode.Code.ERROR_USER_TIMEOUT.code())) {
            commandSetVars.add(new AriaEntities.SetVar("ARIA_ERR_MESSAGE", "Ошибка таймаута"));
        }
        commandSetVars.add(new AriaEntities.SetVar("SUCCESS", "false"));
        return commandSetVars;
    }

    /**
     * Adds track1, track2 and track3 in that order, skipping any null track, and always appends
     * SUCCESS=true last. A track that decodes to an empty string is still added, with an empty
     * value.
     */
    private List<AriaEntities.SetVar> buildTrackParams(final String track1, final String track2, final String track3) {
        final List<AriaEntities.SetVar> commandSetVars = new ArrayList<>();
        if (track1 != null) {
            commandSetVars.add(new AriaEntities.SetVar("track1", track1));
        }
        if (track2 != null) {
            commandSetVars.add(new AriaEntities.SetVar("track2", track2));
        }
        if (track3 != null) {
            commandSetVars.add(new AriaEntities.SetVar("track3", track3));
        }
        commandSetVars.add(new AriaEntities.SetVar("SUCCESS", "true"));
        return commandSetVars;
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        stateRouter.getGlobalManager().getActivityManager().getContext();
        // Keeps the device awake for the whole swipe wait. This command never releases it;
        // ShowFormCommand calls allowSleep.
        stateRouter.getPaymentLogic().getWakeLockerMediator().keepAwake();

        // Starts as ERROR_OK and is changed only by a cancel or timeout from the form. An
        // interrupted wait or a reader exception returns it as is, with only SUCCESS=false added.
        final TerminalMessage response = new ContentlessMessage();
        response.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        // Obtained before the try so the finally block can disable the reader on every exit path,
        // including exceptions.
        final BaseCardReader cardReader = AbstractTerminal.getInstance().getCardReader();

        try {
            // Enabled before the form appears and polled below; the finally block undoes it.
            cardReader.enable(true, false, false);
            final TerminalFragmentLogic fragmentLogic
                    = stateRouter.getPaymentLogic().getTerminalFragmentLogic();
            fragmentLogic.showForm(144);

            // ждём либо проведения карты, либо отмены/таймаута на форме
            while (true) {
                if (cardReader.magneticCardSwiped()) {
                    final BaseCardReader.MagneticCardInfo magneticCardInfo = new BaseCardReader.MagneticCardInfo();
                    cardReader.readMagneticCard(magneticCardInfo);

                    final List<AriaEntities.SetVar> setVarList = buildTrackParams(
                            new String(ByteArrayUtils.truncateAt(magneticCardInfo.getTrack1(), (byte) 0x00),
                                    StandardCharsets.UTF_8),
                            new String(ByteArrayUtils.truncateAt(magneticCardInfo.getTrack2(), (byte) 0x00),
                                    StandardCharsets.UTF_8),
                            new String(ByteArrayUtils.truncateAt(magneticCardInfo.getTrack3(), (byte) 0x00),
                                    StandardCharsets.UTF_8)
                    );
                    response.addSetVars(setVarList);
                    break;
                }

                // A null result, a null code, or any code other than cancel or timeout is ignored,
                // and polling goes on.
                final FormResult formResult = fragmentLogic.getFormResult();

                if (formResult != null && formResult.getErrorCode() != null) {
                    if (formResult.getErrorCode().equals(ErrorCode.Code.ERROR_USER_CANCELLED.code())
                        || formResult.getErrorCode().equals(ErrorCode.Code.ERROR_USER_TIMEOUT.code())) {
                        final List<AriaEntities.SetVar> setVarList = buildErrorParams(formResult.getErrorCode());
                        response.addSetVars(setVarList);
                        response.setErrorCode(formResult.getErrorCode());
                        break;
                    }
                }

                // Polls every 100 ms; an interrupt during this sleep lands in the
                // InterruptedException handler below.
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack.
            Thread.currentThread().interrupt();
            response.addSetVars(Collections.singletonList(new AriaEntities.SetVar("SUCCESS", "false")));
        } catch (CardReaderException e) {
            e.printStackTrace();
            response.addSetVars(Collections.singletonList(new AriaEntities.SetVar("SUCCESS", "false")));
        } finally {
            try {
                // Kept in its own try so a failure to disable is only printed and does not replace
                // the response being returned.
                cardReader.disable();
            } catch (CardReaderException e) {
                e.printStackTrace();
            }

            // Clears the result this form left behind so that the next command polling
            // getFormResult does not see a stale cancel or timeout.
            stateRouter.getPaymentLogic().getTerminalFragmentLogic().setFormResult(null);
        }

        return response;
    }

    @Override
    public AriaCommand copy() {
        return new LocalReadCardCommand(this);
    }

    /**
     * run passes this value to awaitActivity unless details carry an opTimeout in seconds, which
     * replaces it.
     */
    @Override
    public long getTimeout() {
        return TimeoutConstants.READ_CARD_TIMEOUT_MS; ///////// (45 sec);
    }
}
