package com.lib.mp3;

import android.content.Context;
import android.text.Html;

/**
 * Stand-in for the terminal's built-in printer (the terminal's own library, absent off the
 * terminal). It keeps the text it is given, so a run or test can read back what was printed.
 */
public class Printer {
    private static Printer instance;

    private final StringBuilder printed = new StringBuilder();

    public static synchronized Printer getInstance() {
        if (instance == null)
            instance = new Printer();
        return instance;
    }

    /** Prints the HTML's text (tags dropped) as a block of its own, ending with a line break. */
    public void printTextHTML(Context context, String html) {
        printed.append(Html.fromHtml(html).toString());
        if (printed.length() > 0 && printed.charAt(printed.length() - 1) != '\n')
            printed.append('\n');
    }

    public void printText(String text) {
        printed.append(text);
    }

    /** Everything printed so far. */
    public String getPrinted() {
        return printed.toString();
    }
}
