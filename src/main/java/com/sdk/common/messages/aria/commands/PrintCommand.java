/*
 * Produces a receipt and prints it on the terminal printer, or shows it on screen when
 * AppConfig.isTap2Phone() is true, then reports the outcome as a PrintMessage with the resulting
 * error code. The receipt is the preset text in the details if there is one. Otherwise it is
 * rendered from an XML template: a pull parser walks the template and a stack of TagState values
 * tracks the open tags. Div and image tags build TemplateLine objects, field tags insert values
 * from the filtered field map, ifset and ifnotset hide blocks, and foreach expands numbered fields
 * into lines. Lines that reach width 32 are wrapped before all lines are rendered and joined.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.messages.aria.common.ActivityCommand;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.OfflinePrintCommandDetails;
import com.sdk.common.messages.aria.details.BaseFlowCommandDetails.FlowTemplate;
import com.sdk.common.messages.aria.entities.TemplateLine;
import com.sdk.common.messages.aria.entities.TemplateLine.TextSegment;
import com.sdk.common.messages.terminal.PrintMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.utils.IntParser;
import com.sdk.common.utils.TextFormatter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrintCommand extends AriaCommand<OfflinePrintCommandDetails> implements ActivityCommand {


    private static final String logTag = PrintCommand.class.getName();
    /**
     * State of the innermost open tag. IGNORED marks content inside an ifset or ifnotset block
     * that its condition hides.
     */
    enum TagState {FILL, FIELD, DIV, IMAGE, FOREACH, IGNORED};

    public PrintCommand(PrintCommand cmd) {
        super(cmd);
    }

    /**
     * A preset receipt takes precedence over any template. Parse or read errors during rendering
     * are only printed. In that case, as when there is neither a receipt nor a template, an empty
     * string is returned and passed on for printing.
     */
    private String buildReceipt(Context ctx) {

        if (this.details.getReceipt() != null) {
            return this.details.getReceipt();
        }
        FlowTemplate tpl = this.getDetails().getTemplates();
        if (tpl != null) {
            try {
                return this.renderTemplate(tpl.getTemplateBody(), ctx);
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }        
        return "";
    }

    /**
     * Returns ERROR_OK without printing when the global manager says cheques are not printed on
     * the terminal. Paper is checked before each copy, so paper-out stops the run before that
     * copy. A PrintException ends the loop and returns its own code, leaving later copies
     * unprinted. A copies value below 1 prints nothing and returns ERROR_OK.
     */
    private ErrorCode printReceipt(
        StateRouter stateRouter, 
        Context context, 
        String receipt, 

        int copies) {
    
        ErrorCode errorCode = ErrorCode.Code.ERROR_OK;
        if (!stateRouter.getGlobalManager().isPrintChequeOnTerminal()) {
            Logger.instance().i(logTag, "Cheque not need print on terminal");
            return errorCode;            
        }

        for (int i = 0; i < copies; i++) {
            if (AbstractTerminal.getInstance().getPrinter().isPaperMissing()) {
                return PrinterErrors.ERROR_PRN_PAPEROUT;
            }
            try {
                AbstractTerminal.getInstance().getPrinter().print(context, receipt);
            } catch (PrintException ex) {
                return ex.getErrorCode();
            }
            // With copies = 2 the sequence is: print, form 177 for up to 2500 ms, form 104, print.
            // Nothing is shown after the last copy.
            if (i < copies - 1) {
                // Ожидание следующего чека
                TerminalFragmentLogic terminalFragmentLogic = stateRouter.getPaymentLogic().getTerminalFragmentLogic();
                terminalFragmentLogic.showFormWithResult(177, null, 2500);
                terminalFragmentLogic.showForm(104);
            }
        }
        return errorCode;
    }

    private String renderTemplate(String tpl, Context ctx) throws  XmlPullParserException, IOException{
        // Every field, foreach and condition name is looked up in this map. Lines are collected in
        // document order during one pass, then each is rendered with the Android context and the
        // results are concatenated.
        Map<String,String> vars = getDetails().getFilteredFields();

        XmlPullParserFactory factory = null;
        
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }
        
        XmlPullParser xpp = null;
        try {
            xpp = factory.newPullParser();
        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }
                
        xpp.setInput(new StringReader(tpl));
        
        List<TemplateLine> lines = new ArrayList<TemplateLine>();
        
        // line is the TemplateLine for the open div or image. currentState mirrors the top of
        // states and is null when no tag is open. foreachField and foreachId hold the active
        // foreach prefix and the suffix taken from a field inside it.
        TemplateLine line = null;
        TagState currentState = null;
        Stack<TagState> states = new Stack<TagState>();
        
        String foreachField = null;
        String foreachId = null;
        
        while (true) {
            
            try {
                if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
            }
            
            // Inside an IGNORED block, start tags other than ifset/ifnotset are skipped without
            // being pushed, so the closing ifset/ifnotset tag is what pops the IGNORED entry.
            if (xpp.getEventType() == XmlPullParser.START_TAG) {
                if (this.isDivTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        line = new TemplateLine();
                        this.parseLineAttributes(xpp, line);
                        currentState = TagState.DIV;
                        states.push(currentState);
                    }
                } else if (this.isFieldTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        currentState = TagState.FIELD;
                        states.push(currentState);
                        this.addFieldText(xpp, line, vars);
                        if (foreachField != null) {
                            foreachId = getIdSuffix(xpp);
                        }
                    }
                } else if (this.isFillTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        currentState = TagState.FILL;
                        states.push(currentState);
                    }
                } else if (isIfTag(xpp)) {
                    // Inside an IGNORED block, a nested block is always skipped. Otherwise a true
                    // result means the block's content is skipped.
                    if (currentState == TagState.IGNORED || this.isConditionSatisfied(xpp, vars)) {
                        currentState = TagState.IGNORED;
                        states.push(currentState);
                    } else {
                        // ok, do nothing
                    }
                } else if (this.isImageTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        line = new TemplateLine();
                        parseImage(xpp, line, vars);
                        currentState = TagState.IMAGE;
                        states.push(currentState);
                    }
                } else if (this.isForeachTag(xpp)) {
                    // The field attribute becomes the prefix that appendWrappedLine combines with
                    // an index and the field's id suffix.
                    if (currentState == TagState.IGNORED) {
                    } else {
                        currentState = TagState.FOREACH;
                        states.push(currentState);
                        foreachField = getFieldAttribute(xpp);
                    }
                }
            } else if (xpp.getEventType() == XmlPullParser.END_TAG) {
                if (this.isDivTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        // Wrapping and foreach expansion happen only when a div closes.
                        this.appendWrappedLine(line, lines, vars, foreachField, foreachId);
                        line = null;
                        currentState = popState(states);
                    }
                } else if (this.isFieldTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        // Popping after a field restores DIV when the field sits in a div, so text
                        // that follows it is still added to the line.
                        currentState = popState(states);
                    } 
                } else if (this.isFillTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        currentState = popState(states);
                    }
                } else if (this.isIfTag(xpp)) {
                    // Only a block that pushed IGNORED pops here. A condition that kept its
                    // content pushed nothing, so its closing tag pops nothing.
                    if (currentState == TagState.IGNORED) {
                        currentState = popState(states);
                    } else {
                        // ok, do nothing
                    }
                } else if (this.isImageTag(xpp)) {
                    if (currentState == TagState.IGNORED) {
                    } else {
                        // Image lines skip appendWrappedLine, so they are never wrapped or
                        // expanded.
                        if (line != null) {
                            lines.add(line);
                        }
                        line = null;                        
                        currentState = popState(states);
                    }
                } else if (this.isForeachTag(xpp)) {
                    // The foreach prefix and suffix are cleared on every closing foreach, even
                    // inside an ignored block.
                    foreachField = null;
                    foreachId = null;
                    if (currentState == TagState.IGNORED) {
                        // do nothing
                    } else {
                        currentState = popState(states);
                    }
                }
            } else if (xpp.getEventType() == XmlPullParser.TEXT) {
                // Text is kept only in the DIV and FILL states. Text placed directly in a field,
                // image or foreach tag, or outside any line, is dropped.
                if (line != null && currentState != TagState.IGNORED) {
                    String text = xpp.getText();
                    if (text != null) {
                        if (currentState == TagState.DIV) {
                            line.addSegment(new TemplateLine.TextSegment(text, TextSegment.SegmentType.TEXT));
                        } else if (currentState == TagState.FILL) {
                            line.addSegment(new TemplateLine.TextSegment(text, TextSegment.SegmentType.FILL));
                        }
                    }
                }
            }
            try {
                xpp.next();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (TemplateLine m : lines) {
            sb.append(m.render(ctx));
        }
        
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("\r\n");
        sb.append("\r\n");

        
        return sb.toString();
    }

    /**
     * Returns the id from its last dot onward, dot included, so "items.price" gives ".price".
     * Returns null when there is no id attribute or the id has no dot.
     */
    private String getIdSuffix(XmlPullParser xpp) {
        int attrCount = xpp.getAttributeCount();
        if (attrCount > 0) {
            for (int i = 0; i < attrCount; i++) {
                String attrName = xpp.getAttributeName(i);
                if ("id".equals(attrName)) {
                    String attrValue = xpp.getAttributeValue(i);
                    if (attrValue != null && attrValue.contains(".")) {
                        return attrValue.substring(attrValue.lastIndexOf('.'));
                    }
                }
            }
        }
        return null;
    }

    private String getFieldAttribute(XmlPullParser xpp) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            String attrName = xpp.getAttributeName(i);
            if ("field".equals(attrName)) {
                return xpp.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * An empty line outside a foreach, or with no id suffix, is added unchanged. A line with
     * segments and width under 32 is added as it is. Wider lines are split by the final loop.
     */
    private void appendWrappedLine(
        TemplateLine line, 
        List<TemplateLine> lines, 
        Map<String,String> vars, 
        String foreachField, 
        String foreachId) {
        
        if (line == null) {
            return;
        }
        if (line.getSegments().isEmpty()) {
            if (foreachField == null || foreachId == null) {
                lines.add(line);
                return;
            }
            // one line per existing variable "<foreachField>.<n><foreachId>", n = 1, 2, ...
            boolean f = true;
            int n = 1;
            while (f) {
                String elementId = new StringBuilder()
                    .append(foreachField)
                    .append(".")
                    .append(n)
                    .append(foreachId)
                    .toString();
                f = false;
                for (Map.Entry<String, String> me : vars.entrySet()) {
                    if (me.getKey().equals(elementId)) {
                        line.addSegment(new TemplateLine.TextSegment(me.getValue(), TextSegment.SegmentType.TEXT));
                        f = true;
                    }
                }
                if (!f) {
                    break;
                }
                lines.add(new TemplateLine(line, true));
                line.clear();
                ++n;
            }
            return;
        }
        if (line.getWidth() < 32) {
            lines.add(line);
            return;
        }
        // split the segments into lines of at most 32 characters
        TemplateLine kidLine = new TemplateLine(line, false);
        // Tells whether kidLine still holds whole segments that must be added after the loop. It
        // becomes false once a split segment has emitted its last piece.
        boolean caseWrappedLine = true;
        for (TemplateLine.TextSegment s : line.getSegments()) {
            // Whole segments are packed while width plus text length stays at most 32. A segment
            // that does not fit is cut into pieces. Example: with kidLine at width 20 and a
            // 30-character segment, 12 characters end that piece and the other 18 form a piece of
            // their own, so the next segment starts a new line.
            if (kidLine.getWidth() + s.getText().length() <= 32) {
                kidLine.addSegment(s);
                caseWrappedLine = true;
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(s.getText());
            while (!sb.toString().isEmpty()) {
                int remainingLength;
                if ((remainingLength = 32 - kidLine.getWidth()) > sb.length()) {
                    kidLine.addSegment(new TemplateLine.TextSegment(sb.substring(0), s.getType()));
                    lines.add(kidLine);
                    kidLine = new TemplateLine(line, false);
                    caseWrappedLine = false;
                    break;
                }
                kidLine.addSegment(new TemplateLine.TextSegment(sb.substring(0, remainingLength), s.getType()));
                sb.delete(0, remainingLength);
                lines.add(kidLine);
                kidLine = new TemplateLine(line, false);
                caseWrappedLine = false;
            }
        }
        
        if (caseWrappedLine) {
            lines.add(kidLine);
        }
    }

    /**
     * A file attribute sets a FILE source wrapped in tildes. A field attribute sets a BITMAP
     * source from the field's value, which is null when the field is missing. When both appear,
     * the later attribute wins.
     */
    private void parseImage(XmlPullParser xpp, TemplateLine line, Map<String,String> vars) {
        TemplateLine.ImageElement image = new TemplateLine.ImageElement();
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (xpp.getAttributeName(i).equals("file")) {
                image.setSourceType(TemplateLine.ImageElement.SourceType.FILE);
                image.setSource("~" + xpp.getAttributeValue(i) + "~");
            } else if (xpp.getAttributeName(i).equals("field")) {
                image.setSourceType(TemplateLine.ImageElement.SourceType.BITMAP);
                image.setSource(resolveVariable(xpp.getAttributeValue(i), vars));
            }
        }
        line.image = image;
    }

    /**
     * Returns true when the block must be hidden. Example with {"tip" = "5"}: ifset field="tip"
     * gives false and the content prints, while ifnotset field="tip" gives true. A tag without a
     * field attribute never hides its content.
     */
    private boolean isConditionSatisfied(XmlPullParser xpp, Map<String,String> vars) {
        int attrCount = xpp.getAttributeCount();
        if (attrCount > 0) {
            for (int i = 0; i < attrCount; i++) {
                String attrName = xpp.getAttributeName(i);
                if ("field".equals(attrName)) {
                    String fieldId = resolveVariable(xpp.getAttributeValue(i), vars);
                    if ("ifset".equals(xpp.getName())) {
                        if (fieldId == null || fieldId.isEmpty()) {
                            return true;
                        }
                    } else if ("ifnotset".equals(xpp.getName())) {
                        if (fieldId != null && !fieldId.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the new top state, or null once the stack is empty, which peek signals by throwing.
     */
    private TagState popState(Stack<TagState> stack) {
        stack.pop();
        try {
            return stack.peek();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing or empty value adds no segment.
     */
    private void addFieldText(XmlPullParser xpp, TemplateLine line, Map<String,String> vars) {
        int attrCount = xpp.getAttributeCount();
        if (attrCount > 0) {
            for (int i = 0; i < attrCount; i++) {
                String attrName = xpp.getAttributeName(i);
                if ("id".equals(attrName)) {
                    String fieldId = resolveVariable(xpp.getAttributeValue(i), vars);
                    if (fieldId != null && !fieldId.isEmpty()) {
                        line.addSegment(new TemplateLine.TextSegment(fieldId, TextSegment.SegmentType.TEXT));
                    }
                }               
            }
        }
    }
    
    private String resolveVariable(String varname, Map<String,String> vars) {
        return vars.get(varname);
    }

    /**
     * Both big and tall set the big flag. fit is stored inverted, so any value other than "true"
     * (ignoring case) sets noFit, fit="false" included. When Alignment.parse returns null, the
     * alignment is left as it was.
     */
    private void parseLineAttributes(XmlPullParser xpp, TemplateLine line) {
        int cnt = xpp.getAttributeCount();
        String str, attrName, attrValue;
        for (int i = 0; i < cnt; i++) {
            attrName = xpp.getAttributeName(i);
            if ("big".equals(attrName) || "tall".equals(attrName)) {
                str = xpp.getAttributeValue(i);
                boolean b = false;
                try {
                    b = Boolean.parseBoolean(str);
                } catch (Exception e) {
                }
                line.big = b;
            }
            if ("fit".equals(attrName)) {
                str = xpp.getAttributeValue(i);
                boolean b = false;
                try {
                    b = !Boolean.parseBoolean(str);
                } catch (Exception e) {
                }
                line.noFit = b;
            }
            if ("align".equals(attrName)) {
                str = xpp.getAttributeValue(i);
                if (str != null) {
                    TemplateLine.Alignment al = TemplateLine.Alignment.parse(str);
                    if (al != null) {
                        line.align = al;
                    }
                }
            }
            if ("inverted".equals(attrName)) {
                str = xpp.getAttributeValue(i);
                if (str != null) {
                    line.inverted = Boolean.parseBoolean(str);
                }
            }
        }
    }

    private boolean isFillTag(XmlPullParser xpp) {
        return "fill".equals(xpp.getName());
    }

    private boolean isFieldTag(XmlPullParser xpp) {
        return "field".equals(xpp.getName());
    }
    
    private boolean isImageTag(XmlPullParser xpp) {
        return "image".equals(xpp.getName());
    }

    private boolean isForeachTag(XmlPullParser xpp) {
        return "foreach".equals(xpp.getName());
    }

    private boolean isDivTag(XmlPullParser xpp) {
        return "div".equals(xpp.getName());
    }

    private boolean isIfTag(XmlPullParser xpp) {
        String tag = xpp.getName();
        return "ifset".equals(tag) || "ifnotset".equals(tag);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext executorContext) {

        Context context = stateRouter.getGlobalManager().getAppServices().getContext();
        TerminalFragmentLogic terminalFragmentLogic = stateRouter.getPaymentLogic().getTerminalFragmentLogic();
        String printString = buildReceipt(context);

        // The receipt is recorded before printing, so it is kept even when printing fails.
        stateRouter.getGlobalManager().appendReceipt(printString);

        terminalFragmentLogic.showForm(104);

        int copies = IntParser.parseInt(details.getCopies());
        // A copies value of 0 still prints one copy.
        if (copies == 0) {
            copies = 1;
        }
        ErrorCode errorCode;
        // In this mode nothing is printed: the formatted text is shown as form 301 for up to 30000
        // ms and the result is always ERROR_OK.
        if (AppConfig.isTap2Phone()) {
            errorCode = ErrorCode.Code.ERROR_OK;
            terminalFragmentLogic.showFormWithResult(301, TextFormatter.format(printString), 30000);
        } else {
            errorCode = printReceipt(stateRouter, context, printString, copies);
        }

        // ReportPrintCommand casts this return value to PrintMessage.
        PrintMessage msg = new PrintMessage();
        msg.setCommandId(details.getCommandId());
        msg.setTerminalSN(AbstractTerminal.getInstance().getSN());
        msg.setErrorCode(errorCode.code());

        return msg;
    }

    @Override
    public AriaCommand copy() {
        return new PrintCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
