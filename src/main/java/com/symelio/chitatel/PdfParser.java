package com.symelio.chitatel;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

/**
 * Читает PDF в структуру Book через TxtParser.
 */
public final class PdfParser {

    /** Колбэк прогресса: обработана страница page из total. */
    public interface ProgressListener {
        void onProgress(int page, int total);
    }

    private PdfParser() {}

    public static Book parse(byte[] data, String fallbackTitle) throws Exception {
        return parse(data, fallbackTitle, null);
    }

    public static Book parse(byte[] data, String fallbackTitle, ProgressListener progress)
            throws Exception {
        // The file is loaded from memory. Load errors are thrown before the try, when there is no
        // document to close.
        // загрузка из памяти
        PDDocument doc = PDDocument.load(data);
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            // Text comes out in page-layout order rather than the order it is stored in the file.
            stripper.setSortByPosition(true);
            String raw;
            if (progress == null) {
                raw = stripper.getText(doc);
            } else {
                // постранично, с прогрессом
                int total = doc.getNumberOfPages();
                StringBuilder sb = new StringBuilder();
                // Pages are numbered from 1 and the range is inclusive, so each pass extracts
                // exactly one page. A document with no pages gives empty text and no callback.
                for (int p = 1; p <= total; p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    sb.append(stripper.getText(doc));
                    // The newline keeps the last line of one page from running into the first line
                    // of the next.
                    if (p < total && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') sb.append('\n');
                    progress.onProgress(p, total);
                }
                raw = sb.toString();
            }
            return TxtParser.fromText(rebuildParagraphs(raw), fallbackTitle);
        } finally {
            // A failure on close is ignored so it cannot replace the result or the original
            // exception.
            try { doc.close(); } catch (Exception ignored) {}
        }
    }

    /** Строки текстового слоя сливаем обратно в абзацы: перенос сохраняем после пустой строки,
     * конца предложения и заголовка. */
    private static String rebuildParagraphs(String raw) {
        if (raw == null) return "";
        String[] lines = raw.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        StringBuilder out = new StringBuilder();
        boolean paraBreak = false;
        for (String line : lines) {
            String t = line.trim();
            // Blank lines only mark a break and are not copied.
            if (t.isEmpty()) { paraBreak = true; continue; }
            boolean heading = TxtParser.isHeading(t);
            if (out.length() > 0) {
                char last = out.charAt(out.length() - 1);
                boolean finished = last == '.' || last == '!' || last == '?' || last == '…'
                        || last == ':' || last == ';' || last == '»' || last == '"'
                        || last == ')' || last == ']';
                // A line after an unfinished one joins with a space, so "he went" + "home." gives
                // "he went home.". Otherwise a blank line follows, which TxtParser reads as the end
                // of a paragraph.
                if (paraBreak || finished || heading) out.append("\n\n");
                else out.append(' ');
            }
            out.append(t);
            // A heading also ends with a newline, which keeps it on its own line.
            if (heading) out.append('\n');
            paraBreak = false;
        }
        return out.toString();
    }
}
