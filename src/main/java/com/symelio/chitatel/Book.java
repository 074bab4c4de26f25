/*
 * Holds one parsed book in memory: id, title, author and an ordered chapter list, with whole-book
 * totals summed over its chapters.
 */
package com.symelio.chitatel;

import java.util.ArrayList;
import java.util.List;

public class Book {
    public String id;
    public String title;
    public String author;
    public final List<Chapter> chapters = new ArrayList<Chapter>();

    public Book(String id, String title) {
        this.id = id;
        // A null or blank title becomes the placeholder; otherwise it is stored trimmed, so "
        // Война " becomes "Война".
        this.title = (title == null || title.trim().isEmpty()) ? "Без названия" : title.trim();
    }

    public int totalChars() {
        int n = 0;
        for (Chapter c : chapters) {
            n += c.totalChars();
        }
        return n;
    }

    public int paragraphCount() {
        int n = 0;
        for (Chapter c : chapters) {
            n += c.paragraphs.size();
        }
        return n;
    }
}
