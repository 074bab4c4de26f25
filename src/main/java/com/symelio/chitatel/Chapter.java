/*
 * Holds one chapter: a title trimmed on entry, with null turned into an empty string, and its
 * ordered paragraph texts, whose lengths totalChars adds up.
 */
package com.symelio.chitatel;

import java.util.ArrayList;
import java.util.List;

public class Chapter {
    public String title;
    public final List<String> paragraphs = new ArrayList<String>();

    public Chapter(String title) {
        this.title = title == null ? "" : title.trim();
    }

    public int totalChars() {
        int n = 0;
        for (String p : paragraphs) {
            n += p.length();
        }
        return n;
    }
}
