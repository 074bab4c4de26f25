// Stand-in for the OPDS book catalog (default https://flibusta.is/opds), which these machines cannot
// reach. It serves only what OpdsClient and CatalogActivity call, computed from the FB2 and EPUB
// files in BOOKS_DIR, read again on every request, so a file dropped in shows up as new.
// Start: java stubs/opds/OpdsServer.java BOOKS_DIR PORT [PAGE_SIZE]
// Point the app at it: «Адрес каталога» = http://127.0.0.1:PORT/opds
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class OpdsServer {
    static final String ATOM = "application/atom+xml;profile=opds-catalog";
    static File dir;
    static int pageSize = 20;

    static class Book {
        String id, title = "", author = "", series, annotation = "", date = "";
        List<String> genres = new ArrayList<>();
        File file;
        boolean epub;
        long modified;
    }

    public static void main(String[] args) throws Exception {
        dir = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        if (args.length > 2) pageSize = Integer.parseInt(args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", OpdsServer::handle);
        server.start();
        System.out.println("OPDS stand-in: http://127.0.0.1:" + port + "/opds (books: " + dir + ")");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            List<Book> books = load();
            String[] seg = path.split("/");
            if (path.equals("/opds/genres")) {
                Map<String, String> links = new LinkedHashMap<>();
                books.stream().flatMap(b -> b.genres.stream()).sorted().distinct()
                        .forEach(g -> links.put(g, "/opds/genre/" + g));
                feed(ex, "Жанры", navigation(links), path, q);
            } else if (path.startsWith("/opds/genre/")) {
                books(ex, "Жанр " + seg[3], books, b -> b.genres.contains(seg[3]), path, q);
            } else if (path.equals("/opds/new")) {
                books(ex, "Новинки", books, b -> true, path, q);
            } else if (path.equals("/opds/search")) {
                String term = q.getOrDefault("searchTerm", "").toLowerCase();
                if ("authors".equals(q.get("searchType"))) {
                    Map<String, String> links = new LinkedHashMap<>();
                    for (Book b : books) {
                        if (b.author.toLowerCase().contains(term)) links.put(b.author, "/opds/author/" + key(b.author));
                    }
                    feed(ex, "Поиск авторов", navigation(links), path, q);
                } else {
                    books(ex, "Поиск книг", books, b -> b.title.toLowerCase().contains(term), path, q);
                }
            } else if (path.startsWith("/opds/author/")) {
                books(ex, "Книги автора", books, b -> key(b.author).equals(seg[3]), path, q);
            } else if (path.startsWith("/opds/sequence/")) {
                books(ex, "Книги серии", books, b -> b.series != null && key(b.series).equals(seg[3]), path, q);
            } else if (path.startsWith("/b/") && seg.length == 4) {
                Book b = books.stream().filter(x -> x.id.equals(seg[2])).findFirst().orElse(null);
                if (b == null || b.epub != seg[3].equals("epub")) { send(ex, 404, "text/plain", "not found"); return; }
                byte[] body = Files.readAllBytes(b.file.toPath());
                if (!b.epub) body = zip(b.id + ".fb2", body);
                send(ex, 200, b.epub ? "application/epub+zip" : "application/fb2+zip", body);
            } else {
                // Any other path gets 404 here, the catalog address /opds itself included; a real
                // OPDS catalog answers its root address with a navigation feed.
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
        }
    }

    // ---------- the books folder ----------

    static List<Book> load() throws Exception {
        List<Book> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return out;
        for (File f : files) {
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            if (dot <= 0) continue;
            String ext = name.substring(dot + 1).toLowerCase();
            if (!ext.equals("fb2") && !ext.equals("epub")) continue;
            Book b = new Book();
            b.id = name.substring(0, dot);
            b.file = f;
            b.epub = ext.equals("epub");
            b.modified = f.lastModified();
            byte[] bytes = Files.readAllBytes(f.toPath());
            if (b.epub) readOpf(b, bytes); else readFb2(b, bytes);
            out.add(b);
        }
        out.sort(Comparator.comparingLong((Book b) -> -b.modified).thenComparing(b -> b.id));
        return out;
    }

    static void readFb2(Book b, byte[] bytes) {
        Matcher enc = Pattern.compile("encoding=[\"']([^\"']+)").matcher(new String(bytes, 0, Math.min(200, bytes.length), StandardCharsets.ISO_8859_1));
        String x = new String(bytes, enc.find() ? Charset.forName(enc.group(1)) : StandardCharsets.UTF_8);
        String info = first(x, "<title-info>(.*?)</title-info>");
        b.title = text(first(info, "<book-title>(.*?)</book-title>"));
        String a = first(info, "<author>(.*?)</author>");
        b.author = (text(first(a, "<first-name>(.*?)</first-name>")) + " " + text(first(a, "<middle-name>(.*?)</middle-name>"))
                + " " + text(first(a, "<last-name>(.*?)</last-name>"))).trim().replaceAll("\\s+", " ");
        Matcher g = Pattern.compile("<genre>(.*?)</genre>").matcher(info);
        while (g.find()) b.genres.add(g.group(1).trim());
        String seq = first(info, "<sequence name=\"([^\"]+)\"");
        b.series = seq.isEmpty() ? null : seq;
        b.annotation = first(info, "<annotation>(.*?)</annotation>").trim();
        b.date = first(info, "<date[^>]*value=\"([^\"]+)\"");
    }

    static void readOpf(Book b, byte[] bytes) throws Exception {
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(bytes));
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (!e.getName().endsWith(".opf")) continue;
            String opf = new String(zin.readAllBytes(), StandardCharsets.UTF_8);
            b.title = text(first(opf, "<dc:title[^>]*>(.*?)</dc:title>"));
            b.author = text(first(opf, "<dc:creator[^>]*>(.*?)</dc:creator>"));
            b.date = first(opf, "<dc:date[^>]*>(.*?)</dc:date>");
        }
    }

    static String first(String s, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(s);
        return m.find() ? m.group(1) : "";
    }

    static String text(String xml) {
        return xml.replaceAll("<[^>]+>", "").trim();
    }

    static String key(String name) {
        return Integer.toHexString(name.hashCode() & 0x7fffffff);
    }

    // ---------- feeds ----------

    static List<String> navigation(Map<String, String> links) {
        List<String> entries = new ArrayList<>();
        links.forEach((title, href) -> entries.add("<entry><title>" + esc(title) + "</title><id>tag:" + esc(href)
                + "</id><link href=\"" + esc(href) + "\" type=\"" + ATOM + ";kind=acquisition\"/></entry>"));
        return entries;
    }

    static void books(HttpExchange ex, String title, List<Book> books, Predicate<Book> which,
                      String path, Map<String, String> q) throws Exception {
        List<String> entries = new ArrayList<>();
        for (Book b : books) if (which.test(b)) entries.add(entry(b));
        feed(ex, title, entries, path, q);
    }

    static String entry(Book b) {
        StringBuilder e = new StringBuilder("<entry>");
        e.append("<title>").append(esc(b.title)).append("</title>");
        e.append("<author><name>").append(esc(b.author)).append("</name></author>");
        e.append("<updated>").append(Instant.ofEpochMilli(b.modified)).append("</updated>");
        e.append("<id>tag:book:").append(esc(b.id)).append("</id>");
        if (!b.date.isEmpty()) e.append("<dc:issued>").append(esc(b.date.length() > 4 ? b.date.substring(0, 4) : b.date)).append("</dc:issued>");
        if (!b.annotation.isEmpty()) e.append("<content type=\"text/html\">").append(esc(b.annotation)).append("</content>");
        e.append("<link rel=\"http://opds-spec.org/acquisition/open-access\" href=\"/b/").append(esc(b.id))
                .append(b.epub ? "/epub\" type=\"application/epub+zip\"/>" : "/fb2\" type=\"application/fb2+zip\"/>");
        e.append("<link rel=\"related\" href=\"/opds/author/").append(key(b.author)).append("\" type=\"").append(ATOM).append("\" title=\"Все книги автора\"/>");
        if (b.series != null) {
            e.append("<link rel=\"related\" href=\"/opds/sequence/").append(key(b.series)).append("\" type=\"").append(ATOM).append("\" title=\"Все книги серии\"/>");
        }
        return e.append("</entry>").toString();
    }

    static void feed(HttpExchange ex, String title, List<String> entries, String path, Map<String, String> q) throws Exception {
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:opds=\"http://opds-spec.org/2010/catalog\">");
        x.append("<id>tag:").append(esc(path)).append("</id><title>").append(esc(title)).append("</title>");
        x.append("<updated>").append(Instant.now()).append("</updated>");
        int from = page * pageSize, to = Math.min(entries.size(), from + pageSize);
        if (to < entries.size()) {
            q.put("page", String.valueOf(page + 1));
            StringBuilder next = new StringBuilder(path);
            char sep = '?';
            for (Map.Entry<String, String> p : q.entrySet()) {
                next.append(sep).append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
                sep = '&';
            }
            x.append("<link rel=\"next\" href=\"").append(esc(next.toString())).append("\" type=\"").append(ATOM).append("\"/>");
        }
        for (int i = from; i < to; i++) x.append(entries.get(i));
        send(ex, 200, ATOM, x.append("</feed>").toString());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] zip(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws Exception {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
