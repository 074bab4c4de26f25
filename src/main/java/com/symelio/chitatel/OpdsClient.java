package com.symelio.chitatel;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * OPDS — это XML, где каждая книга ("entry") в теге title содержит название, в link rel с "acquisition" — ссылку
 * на скачивание, а ссылка link rel="next" вне записей — следующую страницу каталога.
 */
public final class OpdsClient {

    private OpdsClient() {}

    public static class Feed {
        public String title;        // имя раздела
        public String nextUrl;      // ссылка на следующую страницу, либо null
        public final List<Entry> entries = new ArrayList<>();
    }

    public static class Entry {
        public String title;
        public String author;
        public String annotation;
        public String updated;       // дата записи в ленте
        public String issued;        // дата выхода книги, если отдают
        public String downloadUrl;   // относительная либо абсолютная ссылка на файл, либо null (нет файла)
        public String downloadType;  // MIME отданного формата
        public String subUrl;        // лента подраздела (Atom)
        public String authorUrl;     // «все книги автора» (rel=related на /author/…)
        public String sequenceUrl;   // «все книги серии» (rel=related на /sequence…)
        public String id;            // id записи в ленте — нужен для подписок (новинки)
    }

    /** GET с повтором: при таймауте или ответе 5xx ждёт растущую паузу (3 попытки).
     *  HTTP 4xx — не повторяем. */
    public static byte[] get(String url) throws Exception {
        Exception last = null;
        // Three attempts, with pauses of 800 then 1600 ms. An interrupted pause is ignored and the
        // next attempt still runs.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return getOnce(url);
            } catch (Exception e) {
                last = e;
                // The third failure is rethrown as is, keeping the original exception type.
                if (!retryable(e) || attempt == 2) throw e;
                try {
                    Thread.sleep(800L * (attempt + 1));
                } catch (InterruptedException ignored) {}
            }
        }
        throw last;
    }

    private static final class HttpStatusException extends Exception {
        final int code;
        HttpStatusException(int code) { super("Сервер ответил: " + code); this.code = code; }
    }

    private static boolean retryable(Exception e) {
        if (e instanceof SocketTimeoutException) return true;
        // Only 5xx is retried. A 4xx, or a 3xx without Location, fails at once.
        if (e instanceof HttpStatusException) return ((HttpStatusException) e).code >= 500;
        return false;  // сеть пропала / битая ссылка / 4xx — повтор бессмысленен
    }

    private static byte[] getOnce(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(90000);
        // Built-in redirects do not cross between http and https, so such a 3xx reaches the code
        // below and is followed by hand.
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty("User-Agent", "Chitatel/1.6 (Android)");
        con.setRequestProperty("Accept", "*/*");
        try {
            int code = con.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = con.getHeaderField("Location");
                if (loc == null) throw new HttpStatusException(code);
                // Location may be relative, so it is resolved against this URL. The new request
                // gets its own three attempts.
                return get(absolute(url, loc));
            }
            // Any status other than 200, other 2xx codes included, is treated as an error.
            if (code != 200) throw new HttpStatusException(code);
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is kept in memory.
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } finally {
            con.disconnect();
        }
    }

    /** Загружает ленту и разбирает её.*/
    public static Feed fetchFeed(String url) throws Exception {
        byte[] body = get(url);
        return parseFeed(body);
    }

    static Feed parseFeed(byte[] body) throws Exception {
        // Always decoded as UTF-8, whatever encoding the XML declares.
        String text = new String(body, StandardCharsets.UTF_8);
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(text));
        Feed feed = new Feed();
        Entry entry = null;
        StringBuilder tBuf = null;
        String currentTag = null;
        boolean inEntry = false;

        int ev = p.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            // Names arrive with their prefix as written, so it is stripped and atom:entry is
            // handled like entry.
            String tag = p.getName();
            if (tag != null) {
                int colon = tag.indexOf(':');
                if (colon >= 0) tag = tag.substring(colon + 1); // убираем префикс пространства имён: atom:entry -> entry
            }
            if (ev == XmlPullParser.START_TAG) {
                if ("entry".equals(tag)) {
                    inEntry = true;
                    entry = new Entry();
                } else if (inEntry) {
                    // Text of child elements is gathered too, since tBuf stays open until the end
                    // tag with the same name.
                    if (("title".equals(tag) || "content".equals(tag) || "updated".equals(tag)
                            || "issued".equals(tag) || "id".equals(tag) || "name".equals(tag))) {
                        tBuf = new StringBuilder();
                        currentTag = tag;
                    } else if ("link".equals(tag)) {
                        // Link data comes only from attributes, so it is read at the start tag.
                        handleLink(entry, p);
                    }
                } else {
                    // вне записи: имя ленты и ссылка «следующая страница»
                    if ("title".equals(tag)) {
                        tBuf = new StringBuilder();
                        currentTag = "title";
                    } else if ("link".equals(tag)) {
                        String rel = p.getAttributeValue(null, "rel");
                        // Any rel containing "next" counts. If several appear, the last one wins.
                        if (rel != null && rel.contains("next")) {
                            feed.nextUrl = p.getAttributeValue(null, "href");
                        }
                    }
                }
            } else if (ev == XmlPullParser.TEXT || ev == XmlPullParser.CDSECT || ev == XmlPullParser.ENTITY_REF) {
                if (tBuf != null) tBuf.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                // Entries are flat: the first entry end tag closes the current one.
                if ("entry".equals(tag) && entry != null) {
                    feed.entries.add(entry);
                    inEntry = false;
                    entry = null;
                } else if (tBuf != null && tag.equals(currentTag)) {
                    String txt = tBuf.toString().trim();
                    if (entry != null) {
                        if ("title".equals(currentTag)) entry.title = txt;
                        else if ("content".equals(currentTag)) entry.annotation = txt;
                        else if ("updated".equals(currentTag)) entry.updated = txt;
                        else if ("issued".equals(currentTag)) entry.issued = txt;
                        else if ("id".equals(currentTag)) entry.id = txt;
                        else if ("name".equals(currentTag)) {
                            if (entry.author == null) entry.author = txt;  // первое имя = автор
                        }
                    } else if ("title".equals(currentTag)) {
                        // Outside entries, the last title seen becomes the feed name.
                        feed.title = txt;
                    }
                    tBuf = null;
                    currentTag = null;
                }
            }
            ev = p.next();
        }
        return feed;
    }

    private static void handleLink(Entry entry, XmlPullParser p) {
        String rel = p.getAttributeValue(null, "rel");
        String href = p.getAttributeValue(null, "href");
        String type = p.getAttributeValue(null, "type");
        if (href == null) return;
        if (rel != null && rel.contains("acquisition")) {
            // берём первую ссылку, но fb2 предпочитаем прочим форматам
            if (entry.downloadUrl == null || (isFb2(type) && !isFb2(entry.downloadType))) {
                // Taken for the first link, or when a later fb2 link replaces a non-fb2 one. A
                // link without a type never counts as fb2.
                entry.downloadUrl = href;
                entry.downloadType = type;
            }
        } else if (rel != null && rel.contains("related")) {
            // «Все книги автора» / «…серии» — отдельные разделы каталога
            if (href.contains("/author/")) {
                // Author and series are told apart by the href path only. The first link of each
                // kind is kept.
                if (entry.authorUrl == null) entry.authorUrl = href;
            } else if (href.contains("/sequence")) {
                if (entry.sequenceUrl == null) entry.sequenceUrl = href;
            }
        } else if (type != null && type.contains("atom") && entry.subUrl == null) {
            // подраздел: rel отдают по-разному, а вот тип — Atom-лента
            entry.subUrl = href;
        }
    }

    private static boolean isFb2(String type) {
        return type != null && type.contains("fb2");
    }

    /** HTML аннотации → plain-text: абзацы <p>…</p> через «\n\n»; без абзацев — пустая строка. */
    public static String description(String html) {
        if (html == null || html.isEmpty()) return "";
        // &amp; is replaced last, so an encoded "&amp;lt;" ends as the literal "&lt;" instead of
        // becoming a tag.
        // разэкранируем сущности: теги в теле встречаются закодированными, например &lt;p&gt;текст&lt;/p&gt;
        String t = html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
        StringBuilder out = new StringBuilder();
        boolean first = true;
        // каждый абзац в <p>…</p> — отдельной строкой, внутренние теги убираем
        Matcher pm = Pattern
                .compile("<p[^>]*>(.*?)</p>", Pattern.DOTALL)
                .matcher(t);
        while (pm.find()) {
            // Inner tags become spaces and runs of whitespace collapse, so "a<br>b" gives "a b".
            String para = pm.group(1).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            if (para.isEmpty()) continue;
            if (!first) out.append("\n\n");
            out.append(para);
            first = false;
        }
        if (!first) return out.toString();
        return "";
    }

    /** Относительную ссылку OPDS превращаем в абсолютную относительно страницы. */
    public static String absolute(String base, String href) {
        if (href == null) return base;
        // Only http and https count as absolute. Any other href is resolved against base.
        if (href.startsWith("http://") || href.startsWith("https://")) return href;
        try {
            URL b = new URL(base);
            // getPort() is -1 when the URL names no port, so a port is added only when given
            // explicitly.
            String root = b.getProtocol() + "://" + b.getHost() + (b.getPort() > 0 ? ":" + b.getPort() : "");
            if (href.startsWith("/")) return root + href;
            // без ведущего / — относительно папки текущей страницы
            String path = b.getPath();
            int slash = path.lastIndexOf('/');
            String dir = slash >= 0 ? path.substring(0, slash + 1) : "/";
            return root + dir + href;
        } catch (Exception e) {
            // A base that cannot be parsed is returned unchanged.
            return base;
        }
    }

}
