/*
 * Checks the three book parsers directly on byte arrays, with no screen involved. Fb2Parser
 * handles FictionBook XML, plain or zipped. TxtParser handles plain text, finding headings and
 * guessing the encoding. PdfParser handles text extracted page by page. chapters() flattens each
 * result into one line per chapter, the title followed by its paragraph list, so a whole book is
 * compared with one expected string.
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static String chapters(Book b) {
        StringBuilder s = new StringBuilder();
        // List.toString renders paragraphs as [a, b], so a chapter «Глава» with one paragraph
        // «Текст.» prints as «Глава[Текст.]», and an untitled chapter prints as the bare list.
        for (Chapter c : b.chapters) s.append(c.title).append(c.paragraphs).append('\n');
        return s.toString();
    }

    private static void assertThrows(ThrowingRunnable r, String message) {
        try {
            r.run();
            // fail throws an AssertionError, which is not an Exception, so it escapes the catch
            // below and fails the test.
            fail("no exception");
        } catch (Exception e) {
            // A null message accepts any exception; otherwise the message must match exactly.
            if (message != null) assertEquals(message, e.getMessage());
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so parser calls fit into a lambda.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void fb2SectionsPoemsTitlesAndNotes() throws Exception {
        // The sample holds what the parser must skip or flatten: a byte-order mark, an XML
        // comment, an annotation paragraph, a second author, the document-info author, the body's
        // own title, a notes body and a binary.
        String x = "\uFEFF<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- made up -->\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
                + "<description><title-info><author><first-name>Анна</first-name><middle-name>Петровна</middle-name>"
                + "<last-name>Соколова</last-name></author><author><nickname>Второй</nickname></author>"
                + "<book-title> Река </book-title><annotation><p>Не глава.</p></annotation></title-info>"
                + "<document-info><author><nickname>fb2 maker</nickname></author></document-info></description>"
                + "<body><title><p>Река</p></title>"
                + "<section><title><p>Часть 1</p><p>Утро</p></title><p>Текст <emphasis>с</emphasis> <a l:href=\"#n1\">[1]</a>.</p>"
                + "<p>  </p><section><title><p>Вложенная</p></title><subtitle>Подзаголовок</subtitle>"
                + "<poem><stanza><v>Строка один</v><v>Строка два</v></stanza><text-author>Поэт</text-author></poem></section>"
                + "<p>Хвост части.</p></section>"
                + "<section><p>Без заголовка.</p></section></body>"
                + "<body name=\"notes\"><section id=\"n1\"><title><p>1</p></title><p>Сноска.</p></section></body>"
                + "<binary id=\"i.png\" content-type=\"image/png\">AAAA</binary></FictionBook>";
        byte[] data = x.getBytes(StandardCharsets.UTF_8);
        assertTrue(Fb2Parser.looksLikeFb2(data));
        Book b = Fb2Parser.parse(data);
        // A freshly parsed book has no id yet.
        assertEquals(null, b.id);
        assertEquals("Река", b.title);
        // Only the first title-info author counts, with first, middle and last names joined by
        // spaces; the nickname-only second author and the document-info author are ignored.
        assertEquals("Анна Петровна Соколова", b.author);
        // The two title paragraphs join with a space, inline emphasis and the note link stay as
        // text, and the blank paragraph is dropped. The nested section becomes its own chapter
        // holding its subtitle, verses and text-author, and text after it returns to the outer
        // chapter. The notes body yields no chapter.
        assertEquals("Часть 1 Утро[Текст с [1]., Хвост части.]\n"
                + "Вложенная[Подзаголовок, Строка один, Строка два, Поэт]\n"
                + "[Без заголовка.]\n", chapters(b));

        // With no name parts the nickname becomes the author, and a missing book-title gives «Без
        // названия».
        Book nick = Fb2Parser.parse(("<FictionBook><description><title-info><author><nickname>Ник</nickname></author>"
                + "</title-info></description><body><section><p>Т</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
        assertEquals("Ник", nick.author);
        assertEquals("Без названия", nick.title);
    }

    @Test
    public void fb2InCp1251AndZipped() throws Exception {
        // The same kind of book in windows-1251 must come back with its Cyrillic intact, including
        // Ё.
        byte[] cp = Books.fb2("windows-1251", "Ёлка", new String[]{"Глава", "Снег идёт."});
        Book b = Fb2Parser.parse(cp);
        assertEquals("Ёлка", b.title);
        assertEquals("Глава[Снег идёт.]\n", chapters(b));
        assertTrue(Fb2Parser.looksLikeFb2(cp));

        // The entry is found even inside a subfolder and with an upper-case extension.
        byte[] zip = Books.zip("dir/Ёлка.FB2", cp);
        // A zip archive is not FB2 by itself. unzipFb2 returns the entry's bytes, compared here as
        // decoded text.
        assertFalse(Fb2Parser.looksLikeFb2(zip));
        assertEquals(new String(cp, "windows-1251"), new String(Fb2Parser.unzipFb2(zip), "windows-1251"));
        assertThrows(() -> Fb2Parser.unzipFb2(Books.zip("readme.txt", cp)), "В архиве нет файла FB2");
        assertFalse(Fb2Parser.looksLikeFb2("Глава 1\nПросто текст.".getBytes(StandardCharsets.UTF_8)));
        assertFalse(Fb2Parser.looksLikeFb2("%PDF-1.4".getBytes(StandardCharsets.UTF_8)));
        // Text without markup, and XML that is not a FictionBook, are both rejected with some
        // exception.
        assertThrows(() -> Fb2Parser.parse("Просто текст без разметки.".getBytes(StandardCharsets.UTF_8)), null);
        assertThrows(() -> Fb2Parser.parse("<html><body/></html>".getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void txtHeadingsLineEndsAndEncodings() throws Exception {
        // One input mixes CRLF endings, a BOM, text before any heading, a line broken inside a
        // paragraph, and headings of several forms: a «Глава» line, a Roman numeral and «Эпилог».
        Book b = TxtParser.parse(("\uFEFFВступление без заголовка.\r\n\r\nГлава 1. Начало\r\nСтрока\r\nпереноса.\r\n\r\n"
                + "Второй абзац.\r\nII\r\nЭпилог\r\nКонец.").getBytes(StandardCharsets.UTF_8), "Файл");
        assertEquals("Файл", b.title);
        // Lines of a paragraph join with a space, a blank line starts a new paragraph, and text
        // before the first heading forms an untitled chapter. A heading followed straight by
        // another heading leaves an empty chapter, shown as II[].
        assertEquals("[Вступление без заголовка.]\nГлава 1. Начало[Строка переноса., Второй абзац.]\nII[]\nЭпилог[Конец.]\n",
                chapters(b));
        // A heading on the first line opens the first chapter directly, with no untitled chapter
        // before it.
        assertEquals("Глава первая[Текст.]\n", chapters(TxtParser.parse("Глава первая\nТекст.".getBytes(StandardCharsets.UTF_8), null)));
        // Empty input still yields one untitled, empty chapter.
        assertEquals("[]\n", chapters(TxtParser.parse(new byte[0], null)));
        // Only the whole word counts as a heading, so a sentence starting «Главарь» is kept as
        // text.
        assertFalse(TxtParser.isHeading("Главарь банды ушёл."));

        Charset cp = Charset.forName("windows-1251");
        // Each short sample must decode to the same text, whether it was written in windows-1251
        // or UTF-8, and also when the text itself mentions cp1251 or 1251.
        assertEquals("[Привет, мир.]\n", chapters(TxtParser.parse("Привет, мир.".getBytes(cp), "x")));
        assertEquals("[кодировка cp1251: да]\n", chapters(TxtParser.parse("кодировка cp1251: да".getBytes(cp), "x")));
        assertEquals("[Летопись 1251 года.]\n", chapters(TxtParser.parse("Летопись 1251 года.".getBytes(StandardCharsets.UTF_8), "x")));
    }

    @Test
    public void pdfParagraphsAndPageProgress() throws Exception {
        // PDFBox on Android must be initialised with a Context before it can load its resources.
        PDFBoxResourceLoader.init(Ui.app());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            PDType0Font font = PDType0Font.load(doc, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
            // A sentence breaks across lines, and another across the page: «Дома ждали» ends page
            // 1 and «на ужин.» starts page 2.
            String[][] pages = {{"Глава 1", "Он шёл", "домой.", "Дома ждали"}, {"на ужин.", "Глава 2", "Финал."}};
            for (String[] lines : pages) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, 12);
                    // The leading is the distance newLine moves down, so each string sits on its
                    // own line.
                    cs.setLeading(16);
                    cs.newLineAtOffset(72, 700);
                    for (String l : lines) { cs.showText(l); cs.newLine(); }
                    cs.endText();
                }
            }
            doc.save(out);
        }
        List<String> progress = new ArrayList<>();
        // The callback is called once per page with the page number and the page total.
        Book b = PdfParser.parse(out.toByteArray(), "Отчёт", (page, total) -> progress.add(page + "/" + total));
        assertEquals("[1/2, 2/2]", progress.toString());
        assertEquals("Отчёт", b.title);
        // Lines of a paragraph join with spaces even across the page break, and each «Глава» line
        // starts a chapter.
        assertEquals("Глава 1[Он шёл домой., Дома ждали на ужин.]\nГлава 2[Финал.]\n", chapters(b));
        // Bytes that only start like a PDF must throw.
        assertThrows(() -> PdfParser.parse("%PDF-broken".getBytes(StandardCharsets.UTF_8), "x"), null);
    }
}
