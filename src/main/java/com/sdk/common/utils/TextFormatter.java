package com.sdk.common.utils;

import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lays out receipt lines of a fixed width. */
public class TextFormatter {

    /** The text centred in a line of the given width, filled on both sides with fill. */
    public static String padWith(String text, char fill, int width) {
        int free = Math.max(0, width - text.length());
        int left = free / 2;
        return repeat(fill, left) + text + repeat(fill, free - left);
    }

    /** left at the start and right at the end of a line of the given width, one space at least. */
    public static String alignPair(String left, String right, int width) {
        int free = Math.max(1, width - left.length() - right.length());
        return left + repeat(' ', free) + right;
    }

    /** The receipt as the single text control (id 1) of a preview form. */
    public static List<Option> format(String text) {
        Option option = new Option();
        option.setControlId("1");
        Option.Params params = new Option.Params();
        params.setParamId("1");
        params.setValue(text);
        option.setParams(new ArrayList<>(Collections.singletonList(params)));
        return new ArrayList<>(Collections.singletonList(option));
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}
