package com.symelio.chitatel;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Парсит .txt в Книгу: разбивает текст на главы по эвристикам маркеров
 * («Глава ...», «Часть ...», «Книга ...», пролог, эпилог, римские
 * номера). Если маркеров нет — весь текст одной главой. Абзацы разделяются
 * пустыми строками. Кодировка: UTF-8 (с BOM или без), либо cp1251.
 */
public final class TxtParser {

    /** Маркер главы/части/книги в начале строки
     *  (до 40 символов после слова), либо одиночное слово (пролог, эпилог,
     *  введение, заключение), либо одиночное римское число до 8 символов.
     *  Регистр игнорируется — флаги CASE_INSENSITIVE и UNICODE_CASE. */
    private static final Pattern HEADING = Pattern.compile(
            "^(глава|часть|книга|раздел|chapter|part|book|section)\\b.{0,40}$"
            + "|^(пролог|эпилог|введение|заключение|prologue|epilogue|introduction|conclusion)\\s*$"
            + "|^[IVXLCDM]{1,8}\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private TxtParser() {}

    public static Book parse(byte[] bytes, String fallbackTitle) throws Exception {
        return fromText(decode(bytes), fallbackTitle);
    }

    public static Book fromText(String text, String fallbackTitle) {
        Book book = new Book(null, fallbackTitle);
        // Accepts both LF and CRLF line endings. Trailing empty strings are dropped by split, and
        // flushPara would ignore them anyway.
        String[] lines = text.split("\\r?\\n");
        Chapter cur = new Chapter("");
        StringBuilder para = new StringBuilder();

        for (String raw : lines) {
            // Lines are trimmed before matching, so indented headings still count.
            String line = raw.trim();
            // A blank line ends the current paragraph. Several blank lines in a row add nothing.
            if (line.isEmpty()) {
                flushPara(cur, para);
                continue;
            }
            if (HEADING.matcher(line).matches()) {
                flushPara(cur, para);
                // A heading that comes before any text names the opening chapter, rather than
                // leaving an empty untitled chapter ahead of it.
                if (cur.paragraphs.isEmpty() && cur.title.isEmpty()) {
                    cur.title = line; // первый маркер становится заголовком текущей главы
                } else {
                    // Text before the first heading stays as an untitled chapter. Two headings in
                    // a row give a chapter with no paragraphs.
                    book.chapters.add(cur);
                    cur = new Chapter(line);
                }
                continue;
            }
            // Consecutive non-blank lines join into one paragraph with single spaces, so
            // hard-wrapped lines read as one.
            if (para.length() > 0) para.append(' ');
            para.append(line);
        }
        flushPara(cur, para);
        if (!cur.paragraphs.isEmpty() || !cur.title.isEmpty()) book.chapters.add(cur);
        // The book always has at least one chapter, even for empty input.
        if (book.chapters.isEmpty()) book.chapters.add(new Chapter(""));
        return book;
    }

    public static boolean isHeading(String line) {
        return line != null && HEADING.matcher(line.trim()).matches();
    }

    private static void flushPara(Chapter c, StringBuilder sb) {
        if (sb.length() > 0) {
            String s = sb.toString().trim();
            if (!s.isEmpty()) c.paragraphs.add(s);
            sb.setLength(0);
        }
    }

    /** BOM → UTF-8; явное упоминание cp1251 в первых 256 байтах → cp1251;
     *  если не похоже на валидный UTF-8 — пробуем cp1251, старомодный фолбэк. */
    private static String decode(byte[] b) {
        // This is the UTF-8 byte order mark. It is skipped so the text does not start with U+FEFF.
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
        }
        int head = Math.min(256, b.length);
        // ISO-8859-1 maps each byte to exactly one char, so ASCII markers are found whatever the
        // real encoding is.
        String head8859 = new String(b, 0, head, StandardCharsets.ISO_8859_1).toLowerCase();
        // This runs before the UTF-8 check, so a file that names cp1251 is decoded as cp1251 even
        // if its bytes also pass as UTF-8. A bare number such as the year 1251 names nothing.
        if (head8859.contains("windows-1251") || head8859.contains("cp1251")) {
            return new String(b, charset1251());
        }
        if (isValidUtf8(b)) return new String(b, StandardCharsets.UTF_8);
        return new String(b, charset1251());
    }

    private static boolean isValidUtf8(byte[] b) {
        CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        // REPORT makes malformed input throw instead of being replaced, so any bad sequence gives
        // false.
        try { dec.decode(ByteBuffer.wrap(b)); return true; } catch (Exception e) { return false; }
    }

    private static Charset charset1251() {
        // If windows-1251 is unavailable, the text is decoded as UTF-8 instead.
        try { return Charset.forName("windows-1251"); } catch (Exception e) { return StandardCharsets.UTF_8; }
    }
}
