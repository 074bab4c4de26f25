/*
 * Builds book files in memory for the tests. FB2 XML is made with a fixed author and the chapters
 * the test chooses, and zip() can wrap any bytes as a one-entry archive. add() puts the bytes into
 * the library through BookStore and returns the stored id.
 */
package com.symelio.chitatel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Made-up books for the tests. */
final class Books {
    private Books() {}

    /** An FB2 with a title, an author and the given chapters: {title, paragraph, paragraph…}. */
    static byte[] fb2(String encoding, String title, String[]... chapters) {
        // The same encoding is written into the XML declaration and used by getBytes, so the
        // declared and the actual encoding of the file agree.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Анна</first-name><last-name>Соколова</last-name></author>"
                + "<book-title>" + title + "</book-title></title-info></description><body>");
        for (String[] ch : chapters) {
            // Element 0 of each chapter array is the section title; an empty string still yields
            // an empty title element.
            x.append("<section><title><p>").append(ch[0]).append("</p></title>");
            for (int i = 1; i < ch.length; i++) x.append("<p>").append(ch[i]).append("</p>");
            x.append("</section>");
        }
        return x.append("</body></FictionBook>").toString().getBytes(Charset.forName(encoding));
    }

    /**
     * Three sentences in two paragraphs, then one sentence in a second chapter. The export tests
     * expect these chapter titles in their file names.
     */
    static byte[] twoChapters(String title) {
        return fb2("UTF-8", title,
                new String[]{"Начало", "Первая фраза. Вторая фраза!", "Третья фраза?"},
                new String[]{"Конец", "Последняя фраза."});
    }

    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The data is written as the archive's only entry. Closing the stream in
        // try-with-resources writes the archive's end before toByteArray reads it.
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        return out.toByteArray();
    }

    /** Adds a book to the library as the app does and returns its id. */
    static String add(byte[] fb2) throws Exception {
        // BookStore.add returns the stored book's metadata; only its id is kept.
        return BookStore.add(Ui.app(), fb2).id;
    }
}
