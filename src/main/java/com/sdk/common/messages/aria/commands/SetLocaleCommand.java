/*
 * Switches the terminal's display language and reports success. execute calls applyLocale, which
 * stores the requested locale as LOCALE_PREFIX. applyLocale then reloads native resources,
 * translations and the resource loader's contents and empties the drawable cache. execute finally
 * returns a SetLocaleMessage with ERROR_OK.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.Translator;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.SetLocaleCommandDetails;
import com.sdk.common.messages.terminal.SetLocaleMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.resources.ResourceLoader;
import com.sdk.common.utils.database.preferences.PreferenceReader;

public class SetLocaleCommand extends AriaCommand<SetLocaleCommandDetails> {
    private native void ReloadResources(Context context);

    public SetLocaleCommand(AriaCommand other) {
        super(other);
    }

    private void applyLocale(Context context) {
        ResourceLoader resLoader = ResourceLoader.getInstance(context);
        String prefLocale = "";
        // A null locale stores an empty prefix; otherwise the locale is upper-cased, so "en"
        // becomes "EN".
        if (details.getLocale() != null) {
            prefLocale = details.getLocale().toUpperCase();
        }
        // The preference is written before any reload, so reloads that read LOCALE_PREFIX see the
        // new value.
        PreferenceReader.putString(context, "LOCALE_PREFIX", prefLocale);
        ReloadResources(context);
        Translator.getInstance().load(context);
        // Cached drawables and loader contents are dropped, so later lookups load resources again
        // rather than reuse the old ones.
        DrawableCache.getInstance().clear();
        resLoader.clear();
        resLoader.load();
    }

    @Override
    public TerminalMessage execute(StateRouter router, CommandExecutorTransactionContext transactionContext) {
        Context context = router.getGlobalManager().getContextProvider().getContext();

        applyLocale(context);

        TerminalMessage commandRes = new SetLocaleMessage();
        // The reply is always ERROR_OK, because applyLocale reports no failure.
        commandRes.setErrorCode(ErrorCode.Code.ERROR_OK.code());
        commandRes.setCommandId(details.getCommandId());
        commandRes.setTerminalSN(AbstractTerminal.getInstance().getSN());

        return commandRes;
    }

    @Override
    public SetLocaleCommand copy() {
        return new SetLocaleCommand(this);
    }

    @Override
    public long getTimeout() {
        // 300000 ms, five minutes.
        return 5 * 60 * 1000L;
    }
}
