/*
 * Converts HTML-like markup into plain text by pulling it as XML, grouping its content into Line
 * objects and joining each Line's render output. Start tags either open a new Line or set
 * alignment, bold, size or an image on the current one. Text events append text blocks to the
 * current Line. Closing bold, strong, font or image tags commit the current Line to the output
 * list. A stack of ParseState values is pushed and popped as tags open and close, and
 * isCurLineSaved records whether the current Line is already in the list. The result always ends
 * with five CRLF pairs.
 */
package com.sdk.common.cashbox.privat;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.entities.Line;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlTextParser {
    /**
     * Tag and attribute names are compared with equals against parser.getName(), so matching is
     * exact and case-sensitive.
     */
    private static final String SMALL_TAG = "small";
    private static final String SUB_TAG = "sub";
    private static final String FONT_TAG = "font";
    private static final String IMG_TAG = "img";
    private static final String PARAGRAPH_TAG = "";
    private static final String BOLD_TAG = "";
    private static final String BREAK_TAG = "";
    private static final String IGNORED_TAG = "";
    private static final String DIV_TAG = "";
    private static final String LIST_TAG = "";
    private static final String TABLE_TAG = "";
    private static final String PARAGRAPH_START_TAG = "";
    private static final String SMALL_END_TAG = "";
    private static final String SUB_END_TAG = "";
    private static final String ATTR_ALIGN = "align";
    private static final String ATTR_SIZE = "size";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_SRC = "src";

    /**
     * States that htmlToText pushes as recognized tags open and pops as they close.
     */
    enum ParseState {
        BOLD,
        PARAGRAPHS,
        FONT,
        IMAGE,
        IGNORED
    }

    private static final String LOG_TAG = "HtmlTextParser";

    /**
     * Walks parser events until END_DOCUMENT, reading getEventType at the top of each pass and
     * advancing with next() at the bottom. Parser exceptions propagate to the caller, and context
     * is only handed to Line.render at the end.
     */
    public static String htmlToText(String data, Context context) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature("", true);
        parser.setInput(new StringReader(data));
        // Lines kept in document order; each entry is rendered once after parsing finishes.
        List<Line> textLines = new ArrayList<>();
        // Stays null until a start tag creates a Line, so text events and bold or font attributes
        // seen before then are dropped.
        Line currentLine = null;
        Stack<ParseState> parserStateStack = new Stack<>();
        // Starts true because no Line exists yet. It becomes false whenever a new Line is created
        // and true again once a closing tag commits that Line.
        boolean isCurLineSaved = true;
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (parser.getEventType()) {
                case XmlPullParser.START_DOCUMENT:
                    Logger.instance().d(LOG_TAG, "START_DOCUMENT");
                    break;

                case XmlPullParser.START_TAG:
                    Logger.instance().d(LOG_TAG, "START_TAG: name = " + parser.getName() +", depth = " + parser.getDepth() + ", attrCount = " + parser.getAttributeCount());
                    // Branch order matters here: the first check that matches wins, so a tag name
                    // that satisfies several checks is handled only by the earliest branch.
                    if (isIgnoredTag(parser)) {
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isParagraphStartTag(parser)) {
                        // Commit the previous pending Line before replacing it, so the text it
                        // collected is not lost.
                        if (!isCurLineSaved) {
                            textLines.add(currentLine);
                        }
                        parserStateStack.push(ParseState.PARAGRAPHS);
                        currentLine = new Line();
                        isCurLineSaved = false;
                        readLineAttributes(parser, currentLine);
                        // Pushing and popping at once leaves the stack depth as it was before this
                        // tag.
                        popState(parserStateStack);
                    } else if (isBoldEndTag(parser)) {
                        // The state is pushed even when there is no Line yet, so the matching end
                        // tag has an entry to pop.
                        parserStateStack.push(ParseState.BOLD);
                        if (currentLine != null) {
                            readBoldAttributes(parser, currentLine);
                        }
                    } else if (isStrongTag(parser)) {
                        parserStateStack.push(ParseState.BOLD);
                        if (currentLine != null) {
                            readStrongAttributes(parser, currentLine);
                        }
                    } else if (isSmallTag(parser)) {
                        // The IGNORED state does not suppress content: TEXT events append to the
                        // current Line whatever the stack holds.
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isSubTag(parser)) {
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isListTag(parser)) {
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isTableTag(parser)) {
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isParagraphEndTag(parser)) {
                        if (!isCurLineSaved) {
                            textLines.add(currentLine);
                        }
                        parserStateStack.push(ParseState.PARAGRAPHS);
                        currentLine = new Line();
                        isCurLineSaved = false;
                        readParagraphAttributes(parser, currentLine);
                        // Unlike the branch above, the new Line goes into textLines at once,
                        // before any text arrives. Later TEXT events still append to this same
                        // object, so that text appears in its rendered output.
                        textLines.add(currentLine);
                        popState(parserStateStack);
                    } else if (isSubEndTag(parser)) {
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isSmallEndTag(parser)) {
                        parserStateStack.push(ParseState.IGNORED);
                    } else if (isFontTag(parser)) {
                        // Size and align are set on the whole current Line rather than on a single
                        // text block, so they cover text already collected as well.
                        parserStateStack.push(ParseState.FONT);
                        if (currentLine != null) {
                            readFontAttributes(parser, currentLine);
                        }
                    } else if (isImageTag(parser)) {
                        // An image always gets its own Line: any pending text Line is committed
                        // first.
                        if (!isCurLineSaved) {
                            textLines.add(currentLine);
                        }
                        parserStateStack.push(ParseState.IMAGE);
                        currentLine = new Line();
                        isCurLineSaved = false;
                        // Text that comes after the image start tag and before its end tag is
                        // appended to this image Line.
                        readImageAttributes(parser, currentLine);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    Logger.instance().d(LOG_TAG, "END_TAG: name = " + parser.getName());
                    // Each end branch pops once to mirror its start branch; the bold, strong, font
                    // and image branches also commit a pending Line.
                    if (isIgnoredTag(parser)) {
                        popState(parserStateStack);
                    } else if (isBoldEndTag(parser)) {
                        // Committing leaves currentLine pointing at the same object, so text
                        // events after this end tag still append to it and show up in its rendered
                        // output.
                        if ((currentLine!=null)&&(!isCurLineSaved)) {
                            textLines.add(currentLine);
                            isCurLineSaved = true;
                        }
                        popState(parserStateStack);
                    } else if (isStrongTag(parser)) {
                        if ((currentLine!=null)&&(!isCurLineSaved)) {
                            textLines.add(currentLine);
                            isCurLineSaved = true;
                        }
                        popState(parserStateStack);
                    } else if (isSmallTag(parser)) {
                        popState(parserStateStack);
                    } else if (isSubTag(parser)) {
                        popState(parserStateStack);
                    } else if (isListTag(parser)) {
                        popState(parserStateStack);
                    } else if (isSubEndTag(parser)) {
                        popState(parserStateStack);
                    } else if (isSmallEndTag(parser)) {
                        popState(parserStateStack);
                    } else if (isFontTag(parser)) {
                        if ((currentLine!=null)&&(!isCurLineSaved)) {
                            textLines.add(currentLine);
                            isCurLineSaved = true;
                        }
                        popState(parserStateStack);
                    } else if (isImageTag(parser)) {
                        if ((currentLine!=null)&&(!isCurLineSaved)) {
                            textLines.add(currentLine);
                            isCurLineSaved = true;
                        }
                        popState(parserStateStack);
                    }
                    break;

                case XmlPullParser.TEXT:
                    Logger.instance().d(LOG_TAG, "text = " + parser.getText());
                    String text = parser.getText();
                    // Every TEXT event, including whitespace between tags, becomes a TEXT block on
                    // the current Line.
                    if ((text!=null) && (currentLine!=null)) {
                        currentLine.addTextBlock(new Line.TextBlock(text, Line.TextBlock.Type.TEXT));
                    }
                break;

                default:
                    break;
            }
            // next() delivers entity and CDATA content merged into TEXT events, unlike
            // nextToken().
            parser.next();
        }
        // A Line still pending at the end of the document, such as text after a paragraph start
        // with no committing end tag, is added here.
        if ((currentLine != null) && (!isCurLineSaved)) {
            textLines.add(currentLine);
        }
        Logger.instance().d(LOG_TAG, "END_DOCUMENT");

        StringBuilder text = new StringBuilder();
        for (Line printableLine : textLines) {
            text.append(printableLine.render(context));
        }
        // These pairs are appended even when no Line was collected, so the result is never shorter
        // than ten characters.
        text.append("\r\n");
        text.append("\r\n");
        text.append("\r\n");
        text.append("\r\n");
        text.append("\r\n");

        return text.toString();
    }

    /**
     * getName is non-null for START_TAG and END_TAG events, and those are the only events that
     * call these checks.
     */
    private static boolean isIgnoredTag(XmlPullParser parser) {
        String tag = parser.getName();
        if (tag.equals(IGNORED_TAG) || tag.equals(IGNORED_TAG)) {
            return true;
        }

        return false;
    }

    private static boolean isParagraphStartTag(XmlPullParser parser) {
        return parser.getName().equals(PARAGRAPH_START_TAG);
    }

    private static boolean isBoldEndTag(XmlPullParser parser) {
        return parser.getName().equals(BOLD_TAG);
    }

    private static boolean isStrongTag(XmlPullParser parser) {
        return parser.getName().equals(PARAGRAPH_TAG);
    }

    private static boolean isSmallTag(XmlPullParser parser) {
        return parser.getName().equals(SMALL_TAG);
    }

    private static boolean isSubTag(XmlPullParser parser){
        return parser.getName().equals(SUB_TAG);
    }

    private static boolean isTableTag(XmlPullParser parser){
        return parser.getName().equals(TABLE_TAG);
    }

    private static boolean isListTag(XmlPullParser parser){
        return parser.getName().equals(LIST_TAG);
    }

    private static boolean isParagraphEndTag(XmlPullParser parser) {
        return parser.getName().equals(PARAGRAPH_TAG);
    }

    private static boolean isSmallEndTag(XmlPullParser parser){
        return parser.getName().equals(SMALL_END_TAG);
    }

    private static boolean isSubEndTag(XmlPullParser parser){
        return parser.getName().equals(SUB_END_TAG);
    }

    private static boolean isFontTag(XmlPullParser parser) {
        return parser.getName().equals(FONT_TAG);
    }

    private static boolean isImageTag(XmlPullParser parser) {
        return parser.getName().equals(IMG_TAG);
    }

    /**
     * Only align is read; every other attribute of the tag is ignored.
     */
    private static void readLineAttributes(XmlPullParser parser, Line textLine) {
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            applyAlignAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
        }
    }

    /**
     * Sets isBold on the whole Line, along with any align attribute the tag carries.
     */
    private static void readBoldAttributes(XmlPullParser parser, Line textLine) {
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            applyAlignAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
        }

        textLine.isBold = true;
    }

    private static void readParagraphAttributes(XmlPullParser parser, Line textLine) {
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            applyAlignAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
        }
    }

    private static void readStrongAttributes(XmlPullParser parser, Line textLine) {
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            applyAlignAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
        }

        textLine.isBold = true;
    }

    /**
     * Each attribute is offered to both helpers, and each helper ignores names other than its own,
     * so a tag with both size and align attributes sets both fields.
     */
    private static void readFontAttributes(XmlPullParser parser, Line textLine) {
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            applyAlignAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
            applySizeAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
        }
    }

    private static void readImageAttributes(XmlPullParser parser, Line textLine) {
        // A fresh Image is created before the loop because the width, height and src helpers write
        // into textLine.image without a null check.
        textLine.image = new Line.Image();
        for (int i = 0; i < parser.getAttributeCount(); ++i) {
            applyAlignAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
            applyWidthAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
            applyHeightAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);
            applySrcAttribute(parser.getAttributeName(i), parser.getAttributeValue(i), textLine);

        }
    }

    /**
     * The raw attribute string is passed to setWidth without being parsed here.
     */
    private static void applyWidthAttribute(String name, String value, Line textLine) {
        if (name.equals(ATTR_WIDTH) && (value != null)) {
            textLine.image.setWidth(value);
        }
    }

    private static void applyHeightAttribute(String name, String value, Line textLine) {
        if (name.equals(ATTR_HEIGHT) && (value != null)) {
            textLine.image.setHeight(value);
        }
    }

    private static void applySrcAttribute(String name, String value, Line textLine) {
        if (name.equals(ATTR_SRC) && (value != null)){
            textLine.image.setSrc(value);
        }
    }

    /**
     * A repeated align attribute overwrites the earlier one, because attributes are visited in
     * index order.
     */
    private static void applyAlignAttribute(String name, String value, Line textLine) {
        if (name.equals(ATTR_ALIGN) && (value != null)) {
            textLine.align = Line.Align.fromValue(value);
        }
    }

    private static void applySizeAttribute(String name, String value, Line textLine) {
        if (name.equals(ATTR_SIZE) && (value != null)) {
            textLine.size = Line.Size.fromValue(value);
        }
    }

    /**
     * stack.pop throws EmptyStackException on an empty stack. The try block covers only peek, so
     * that exception reaches htmlToText's caller.
     */
    private static void popState(Stack<ParseState> stack) {
        stack.pop();
        try {
            stack.peek();
        } catch (Exception e) {
            return;
        }
    }
}
