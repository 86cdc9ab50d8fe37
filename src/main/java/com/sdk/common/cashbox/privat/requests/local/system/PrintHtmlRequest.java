/*
 * Converts params.html to text and prints it on the terminal printer. On success it answers with
 * an empty response.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import android.content.Context;

import com.sdk.common.cashbox.privat.HtmlTextParser;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.torrovik.cardterminal.hal.AbstractTerminal;

/**
 * PrintHTML: prints params.html as text on the terminal's printer.
 */
public class PrintHtmlRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // An exception from the printer goes back to execute. There an ErrorDescriptionException
        // becomes an error response, and other exceptions propagate.
        AbstractTerminal.getInstance().getPrinter().print(context, HtmlTextParser.htmlToText(params.html, context));
        return newResponse();
    }
}
