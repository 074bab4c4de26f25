/*
 * Stores imported books under the app's internal "books" folder: one JSON file per book, named by
 * its id, plus index.json, an array of summaries with the newest first. Each import parses the
 * bytes with a format parser, and commit gives the book a fresh UUID, writes its file, then
 * prepends a summary to the index. load rebuilds a Book from its file, and list and meta read the
 * index. remove deletes the file, rewrites the index without the id and resets the saved position.
 * Every write goes through writeFile.
 */
package com.symelio.chitatel;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Хранилище книг во внутреннем каталоге приложения.
 * Каждая книга — отдельный JSON-файл с распарсенной структурой, список книг — в index.json.
 */
public final class BookStore {
    private BookStore() {
    }

    /**
     * Every path is built through here, so the folder is created before the first read or write.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "books");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    private static File indexFile(Context ctx) {
        return new File(dir(ctx), "index.json");
    }

    /**
     * Summary of one book as kept in the index; chapters and chars are counted at import.
     */
    public static class Meta {
        public String id;
        public String title;
        public String author;
        public int chapters;
        public int chars;

        /**
         * Author "Толстой", title "Мир" and 3 chapters give "Толстой. Мир — 3 глав"; a null or
         * empty author shows the title alone.
         */
        public String label() {
            String name = (author == null || author.isEmpty()) ? title : (author + ". " + title);
            return name + " — " + chapters + " глав";
        }
    }

    /**
     * An entry that is not an object or has no id is skipped. A read or parse error of the whole
     * index returns no entries instead of throwing.
     */
    public static List<Meta> list(Context ctx) {
        List<Meta> out = new ArrayList<Meta>();
        try {
            File idx = indexFile(ctx);
            if (!idx.exists()) {
                return out;
            }
            String data = readFile(idx);
            JSONArray arr = new JSONArray(data);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // id is required; an entry without it can't be opened, so it is left out.
                if (o == null || !o.has("id")) continue;
                Meta m = new Meta();
                m.id = o.getString("id");
                // Missing fields fall back to defaults instead of dropping the entry.
                m.title = o.optString("title", "Без названия");
                m.author = o.optString("author", "");
                m.chapters = o.optInt("chapters", 0);
                m.chars = o.optInt("chars", 0);
                out.add(m);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Rereads and parses the whole index on each call and scans it in order; an unknown id, or any
     * index error, gives null.
     */
    public static Meta meta(Context ctx, String id) {
        for (Meta m : list(ctx)) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The bytes are parsed as FB2; a parser exception propagates and nothing is written.
     */
    public static Book add(Context ctx, byte[] content) throws Exception {
        Book book = Fb2Parser.parse(content);
        return commit(ctx, book);
    }

    public static Book addTxt(Context ctx, byte[] content, String filename) throws Exception {
        Book book = TxtParser.parse(content, filename);
        return commit(ctx, book);
    }

    public static Book addPdf(Context ctx, byte[] content, String filename) throws Exception {
        // Same as the four-argument form with no progress listener.
        return addPdf(ctx, content, filename, null);
    }

    public static Book addPdf(Context ctx, byte[] content, String filename, PdfParser.ProgressListener progress) throws Exception {
        Book book = PdfParser.parse(content, filename, progress);
        return commit(ctx, book);
    }

    private static Book commit(Context ctx, Book book) throws Exception {
        // Any id the parser set is replaced by a new random UUID. The book file is written before
        // the index, so if saving throws, the index is left as it was.
        book.id = UUID.randomUUID().toString();
        saveBook(ctx, book);
        addToIndex(ctx, book);
        return book;
    }

    public static Book load(Context ctx, String id) {
        try {
            // Any missing file, parse error or non-object chapter makes the whole load return
            // null.
            File bf = new File(dir(ctx), id + ".json");
            String data = readFile(bf);
            JSONObject o = new JSONObject(data);
            // A missing title reads as an empty string, which the Book constructor turns into the
            // placeholder.
            Book b = new Book(o.getString("id"), o.optString("title"));
            b.author = o.optString("author", "");
            JSONArray chapters = o.optJSONArray("chapters");
            if (chapters != null) {
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject co = chapters.getJSONObject(i);
                    Chapter ch = new Chapter(co.optString("title", ""));
                    JSONArray pars = co.optJSONArray("paragraphs");
                    if (pars != null) {
                        for (int j = 0; j < pars.length(); j++) {
                            String p = pars.optString(j, "");
                            // Empty paragraphs are dropped, so paragraph indexes count only
                            // non-empty ones.
                            if (!p.isEmpty()) {
                                ch.paragraphs.add(p);
                            }
                        }
                    }
                    b.chapters.add(ch);
                }
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rewrites the index without this id; with an index that can't be read, nothing is removed.
     * The position reset below runs even when the file steps throw; chapter -1 marks it as
     * cleared.
     */
    public static void remove(Context ctx, String id) {
        try {
            // An index that can't be read or parsed throws here, so it is not written over.
            if (indexFile(ctx).exists()) new JSONArray(readFile(indexFile(ctx)));
            // The result of delete is not checked, so a book file that is already gone does not
            // stop the index rewrite.
            File bf = new File(dir(ctx), id + ".json");
            bf.delete();
            List<Meta> books = list(ctx);
            JSONArray arr = new JSONArray();
            for (Meta m : books) {
                if (m.id.equals(id)) {
                    continue;
                }
                arr.put(metaJson(m));
            }
            writeFile(indexFile(ctx), arr.toString());
        } catch (Exception ignored) {
        }
        // Сброс сохранённой позиции прослушивания
        Prefs.setPosition(ctx, id, -1, 0, 0);
    }

    private static void saveBook(Context ctx, Book book) throws Exception {
        // Writes the same layout that load reads back: id, title, author, and chapters each with a
        // title and a paragraphs array; a null author or chapter title is stored as an empty
        // string.
        JSONObject o = new JSONObject();
        o.put("id", book.id);
        o.put("title", book.title);
        o.put("author", book.author == null ? "" : book.author);
        JSONArray chapters = new JSONArray();
        for (Chapter c : book.chapters) {
            JSONObject co = new JSONObject();
            co.put("title", c.title == null ? "" : c.title);
            JSONArray pars = new JSONArray();
            for (String p : c.paragraphs) {
                pars.put(p);
            }
            co.put("paragraphs", pars);
            chapters.put(co);
        }
        o.put("chapters", chapters);
        writeFile(new File(dir(ctx), book.id + ".json"), o.toString());
    }

    private static void addToIndex(Context ctx, Book book) throws Exception {
        // Same parse check as in remove: list turns an unreadable index into an empty list, and
        // without this throw the rewrite below would drop every existing entry.
        if (indexFile(ctx).exists()) new JSONArray(readFile(indexFile(ctx)));
        List<Meta> books = list(ctx);
        JSONArray arr = new JSONArray();
        Meta nm = new Meta();
        nm.id = book.id;
        nm.title = book.title;
        nm.author = book.author;
        nm.chapters = book.chapters.size();
        nm.chars = book.totalChars();
        // Новая книга — в начало списка
        arr.put(metaJson(nm));
        for (Meta m : books) {
            arr.put(metaJson(m));
        }
        writeFile(indexFile(ctx), arr.toString());
    }

    private static JSONObject metaJson(Meta m) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("title", m.title);
        o.put("author", m.author == null ? "" : m.author);
        o.put("chapters", m.chapters);
        o.put("chars", m.chars);
        return o;
    }

    /**
     * Reads exactly f.length() bytes, looping because one read may return fewer, stopping early at
     * end of stream, then decodes the buffer as UTF-8.
     */
    private static String readFile(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        int len = (int) f.length();
        byte[] buf = new byte[len];
        int read = 0;
        while (read < len) {
            int n = in.read(buf, read, len - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        in.close();
        return new String(buf, "UTF-8");
    }

    /** Writes a new file beside the old one and then puts it in its place, so a failed write
     *  leaves the old file whole. */
    private static void writeFile(File f, String data) throws Exception {
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try { out.write(data.getBytes("UTF-8")); } finally { out.close(); }
        // A failed rename throws with the target name and leaves the .tmp file beside it.
        if (!tmp.renameTo(f)) throw new Exception("Не удалось записать " + f.getName());
    }
}
