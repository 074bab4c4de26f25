/*
 * Turns FictionBook bytes into a Book. looksLikeFb2 tests only the beginning of the data, unzipFb2
 * extracts the first .fb2 entry from a ZIP archive, and parse streams the XML through a pull
 * parser. parse tracks a stack of open tag names, a stack of open sections and a skip counter for
 * ignored subtrees. Text is collected between the start and end of each paragraph or title-info
 * field, and it becomes the title, the author or chapter content depending on the tag it ends
 * with. A chapter is added to the book only when its first non-title paragraph arrives.
 */
package com.symelio.chitatel;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Парсит FB2 (FictionBook XML) в Книгу: название и автор из description/title-info,
 * главы — секции основного тела (body без name="notes"/"comments") в порядке документа.
 * Абзацы — <p>, строки стихов <v>, <subtitle>, <text-author>; заголовок секции — её <title>.
 */
public final class Fb2Parser {

    /** Кодировка из XML-декларации: encoding="windows-1251" и т.п. */
    private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding=[\"']([^\"']+)[\"']");
    /** Корень FictionBook после необязательных BOM, декларации и комментариев. */
    private static final Pattern FB2_ROOT = Pattern.compile(
            "^(\u00EF\u00BB\u00BF)?\\s*(<\\?xml.*?\\?>)?\\s*(<!--.*?-->\\s*)*<(\\w+:)?FictionBook[\\s>]",
            Pattern.DOTALL);

    /**
     * The class holds only static methods, so it has no instances.
     */
    private Fb2Parser() {}

    public static boolean looksLikeFb2(byte[] data) {
        if (data == null) return false;
        // ISO-8859-1 maps every byte to one char, so the pattern sees the raw bytes whatever the
        // real encoding is; a UTF-8 BOM becomes the three chars the pattern allows at the start. A
        // root element beyond the first 1024 bytes is not detected.
        String head = new String(data, 0, Math.min(1024, data.length), StandardCharsets.ISO_8859_1);
        return FB2_ROOT.matcher(head).find();
    }

    /** Байты первого .fb2 из ZIP-архива. */
    public static byte[] unzipFb2(byte[] data) throws Exception {
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data));
        try {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Names are compared in lower case, so ".FB2" also matches; only the first
                // matching entry is read, and the rest of the archive is never read.
                if (e.isDirectory() || !e.getName().toLowerCase().endsWith(".fb2")) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = zin.read(buf)) != -1) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally {
            // The stream is closed both after the early return and when no entry matches.
            zin.close();
        }
        // Reached for an archive without any .fb2 entry, including an empty archive.
        throw new Exception("В архиве нет файла FB2");
    }

    public static Book parse(byte[] data) throws Exception {
        // The encoding declaration is searched only in the first 256 bytes; without one, the
        // parser is given UTF-8.
        String head = new String(data, 0, Math.min(256, data.length), StandardCharsets.ISO_8859_1);
        Matcher em = ENCODING.matcher(head);
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new ByteArrayInputStream(data), em.find() ? em.group(1) : "UTF-8");

        String title = null;
        StringBuilder author = null;   // имя первого автора title-info
        String nickname = null;
        boolean authorDone = false;
        Book book = new Book(null, null);
        Deque<Chapter> sections = new ArrayDeque<Chapter>();
        Deque<String> path = new ArrayDeque<String>();
        StringBuilder text = null;     // текст текущего абзаца или поля описания
        int skipDepth = 0;             // >0 — внутри body заметок/комментариев или binary
        boolean root = false;

        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = p.getName();
                // While the path is empty the tag is the root element, and it must be FictionBook.
                if (path.isEmpty() && !"FictionBook".equals(tag)) throw new Exception("Это не FB2");
                // Records that at least one element was seen; input without elements reaches the
                // end of the document with root still false and is rejected after the loop.
                root = true;
                path.push(tag);
                // The tag is pushed before the skip check, so the pop on END_TAG stays balanced
                // inside skipped subtrees as well.
                if (skipDepth > 0) { skipDepth++; continue; }
                String name = p.getAttributeValue(null, "name");
                if ("binary".equals(tag) || ("body".equals(tag)
                        && ("notes".equals(name) || "comments".equals(name)))) {
                    // The value 1 counts the skipped element itself, and its own end tag brings
                    // the counter back to 0.
                    skipDepth = 1;
                } else if ("section".equals(tag)) {
                    // Nested sections each get their own Chapter, and paragraphs always go to the
                    // innermost one, at the top of the stack.
                    sections.push(new Chapter(""));
                } else if (isParagraph(tag) || inTitleInfo(path) && isInfoField(tag)) {
                    text = new StringBuilder();
                }
            } else if (ev == XmlPullParser.TEXT) {
                // The buffer stays open across inline child elements, so text from nested markup
                // inside a paragraph is appended to the same paragraph.
                if (text != null && skipDepth == 0) text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = path.pop();
                // While skipping, end tags only count down; nothing inside notes, comments or
                // binary is used.
                if (skipDepth > 0) { skipDepth--; continue; }
                if ("section".equals(tag)) {
                    // A section that never received a body paragraph was never added, so sections
                    // with only a title are left out of the book.
                    sections.pop();
                } else if (text != null && (isParagraph(tag) || isInfoField(tag))) {
                    // Runs of whitespace collapse to one space, so "  a\n  b " becomes "a b".
                    String s = text.toString().replaceAll("\\s+", " ").trim();
                    text = null;
                    // Empty paragraphs are dropped and therefore never cause their chapter to be
                    // added.
                    if (s.isEmpty()) continue;
                    if ("book-title".equals(tag)) {
                        // Only the first non-empty book-title is kept.
                        if (title == null) title = s;
                    } else if ("nickname".equals(tag)) {
                        // A nickname is kept only as a fallback for when no name parts are found.
                        if (!authorDone && nickname == null) nickname = s;
                    } else if (!isParagraph(tag)) {
                        // first-name, middle-name and last-name are joined with spaces in document
                        // order until the first author element with a name closes; for example "X"
                        // and "Y" give "X Y". Name fields from any element under title-info count
                        // until then.
                        if (!authorDone) {
                            if (author == null) author = new StringBuilder();
                            else author.append(' ');
                            author.append(s);
                        }
                    } else if (!sections.isEmpty()) {
                        Chapter ch = sections.peek();
                        // Title paragraphs become the chapter title only while the chapter has no
                        // body paragraphs; several of them are joined with a space, so "Part 1"
                        // and "Start" give "Part 1 Start".
                        if (isSectionTitle(path) && ch.paragraphs.isEmpty()) {
                            ch.title = ch.title.isEmpty() ? s : ch.title + " " + s;
                        } else {
                            // Глава попадает в книгу с первым абзацем — так сохраняется порядок документа.
                            if (ch.paragraphs.isEmpty()) book.chapters.add(ch);
                            ch.paragraphs.add(s);
                        }
                    }
                } else if ("author".equals(tag) && inTitleInfo(path)) {
                    // An author element without any name leaves authorDone false, so the next
                    // author element can still supply one.
                    authorDone = author != null || nickname != null;
                }
            }
        }
        if (!root) throw new Exception("Это не FB2");
        // Without a book-title, the title from the Book constructor is kept.
        book.title = title == null ? book.title : title;
        // Name parts take precedence over the nickname; without either, the author is an empty
        // string.
        book.author = author != null ? author.toString() : (nickname != null ? nickname : "");
        return book;
    }

    private static boolean isParagraph(String tag) {
        return "p".equals(tag) || "v".equals(tag) || "subtitle".equals(tag) || "text-author".equals(tag);
    }

    private static boolean isInfoField(String tag) {
        return "book-title".equals(tag) || "first-name".equals(tag) || "middle-name".equals(tag)
                || "last-name".equals(tag) || "nickname".equals(tag);
    }

    /** Абзац лежит прямо в <title> секции. */
    private static boolean isSectionTitle(Deque<String> path) {
        Iterator<String> up = path.iterator();
        // At an end tag the current tag has already been popped, so for <section><title><p> the
        // top of the stack is title and the next element is section.
        return up.hasNext() && "title".equals(up.next()) && up.hasNext() && "section".equals(up.next());
    }

    /** Путь (стек от вершины) лежит внутри description/title-info. */
    private static boolean inTitleInfo(Deque<String> path) {
        // Both names only need to appear somewhere in the path, not as adjacent elements.
        return path.contains("title-info") && path.contains("description");
    }
}
