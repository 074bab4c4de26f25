/*
 * Robolectric unit tests for the app's rules that need no screen. They cover OPDS link and
 * description handling, feed parsing, and HTTP retries against a local HttpServer. They also cover
 * BookStore persistence with a damaged index, Util formatting, and how player voice and engine
 * preferences override the general ones. Each test reads and writes real app state through the
 * application context from Ui.app().
 */
package com.symelio.chitatel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void opdsLinksAndDescriptions() {
        // A root-relative href keeps only the scheme, host and port of the base, so the base's
        // path and query are dropped.
        assertEquals("http://h:8080/b/1/fb2", OpdsClient.absolute("http://h:8080/opds/new?page=1", "/b/1/fb2"));
        // A relative href is resolved against the base's directory: "new?page=2" against
        // /opds/search gives /opds/new?page=2.
        assertEquals("https://h/opds/new?page=2", OpdsClient.absolute("https://h/opds/search", "new?page=2"));
        // An absolute href wins outright, even with another scheme and host.
        assertEquals("http://x/y", OpdsClient.absolute("https://h/opds", "http://x/y"));
        // A null href gives back the base unchanged.
        assertEquals("https://h/opds", OpdsClient.absolute("https://h/opds", null));
        // The description arrives entity-escaped. It is unescaped, each non-blank paragraph
        // becomes a block separated by a blank line, the whitespace-only paragraph is dropped,
        // <br/> becomes a space and &amp; becomes &.
        assertEquals("Первый & второй\n\nТретий абзац", OpdsClient.description(
                "&lt;p&gt;Первый &amp; второй&lt;/p&gt;&lt;p&gt; &lt;/p&gt;&lt;p class=\"x\"&gt;Третий&lt;br/&gt;абзац&lt;/p&gt;"));
        // Text with no <p> paragraphs yields an empty string, not the text itself.
        assertEquals("", OpdsClient.description("Без абзацев"));
    }

    @Test
    public void opdsFeedParsing() throws Exception {
        String x = "<?xml version=\"1.0\"?><atom:feed xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/terms/\">"
                + "<atom:title>Лента</atom:title><atom:link rel=\"next\" href=\"/opds/new?page=1\"/>"
                + "<atom:entry><atom:title>Книга</atom:title><atom:author><atom:name>Автор</atom:name></atom:author>"
                + "<atom:author><atom:name>Второй</atom:name></atom:author><atom:id>tag:book:1</atom:id>"
                + "<dc:issued>2020</dc:issued><atom:content type=\"text/html\">&lt;p&gt;А&lt;/p&gt;</atom:content>"
                + "<atom:link rel=\"http://opds-spec.org/acquisition\" href=\"/b/1/epub\" type=\"application/epub+zip\"/>"
                + "<atom:link rel=\"http://opds-spec.org/acquisition\" href=\"/b/1/fb2\" type=\"application/fb2+zip\"/>"
                + "<atom:link rel=\"http://opds-spec.org/acquisition\" href=\"/b/1/mobi\" type=\"application/x-mobipocket-ebook\"/>"
                + "<atom:link rel=\"related\" href=\"/opds/author/5\" type=\"application/atom+xml\"/>"
                + "<atom:link rel=\"related\" href=\"/opds/sequencebooks/7\" type=\"application/atom+xml\"/></atom:entry>"
                + "<atom:entry><atom:title>Жанр</atom:title><atom:link href=\"/opds/genre/sf\" type=\"application/atom+xml;profile=opds-catalog\"/>"
                + "</atom:entry></atom:feed>";
        // Every element carries the atom: or dc: prefix, so this checks that the parser accepts
        // prefixed names.
        OpdsClient.Feed f = OpdsClient.parseFeed(x.getBytes(StandardCharsets.UTF_8));
        assertEquals("Лента", f.title);
        assertEquals("/opds/new?page=1", f.nextUrl);
        OpdsClient.Entry b = f.entries.get(0);
        // Only the first of the two authors is kept, and the annotation is the content element's
        // text with its entities decoded back to HTML.
        assertEquals("Книга|Автор|tag:book:1|2020|<p>А</p>", b.title + "|" + b.author + "|" + b.id + "|" + b.issued + "|" + b.annotation);
        // Of the epub, fb2 and mobi acquisition links, fb2 is chosen even though epub comes first.
        assertEquals("/b/1/fb2", b.downloadUrl);
        // The two related links are told apart by path: /opds/author/ goes to authorUrl and
        // /opds/sequencebooks/ goes to sequenceUrl.
        assertEquals("/opds/author/5", b.authorUrl);
        assertEquals("/opds/sequencebooks/7", b.sequenceUrl);
        // A book entry has no navigation link.
        assertNull(b.subUrl);
        // An entry whose only link is a catalog-typed one with no rel becomes a navigation entry
        // with no download.
        assertEquals("/opds/genre/sf", f.entries.get(1).subUrl);
        assertNull(f.entries.get(1).downloadUrl);
    }

    @Test
    public void opdsRetriesServerErrorsOnlyAndFollowsRedirects() throws Exception {
        // Port 0 lets the system pick a free port, which is read back on the base line.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger flaky = new AtomicInteger(), missing = new AtomicInteger();
        server.createContext("/flaky", ex -> {
            byte[] ok = "готово".getBytes(StandardCharsets.UTF_8);
            // The first two requests answer 503 and the third answers 200, so get must retry at
            // least twice.
            boolean fail = flaky.incrementAndGet() < 3;
            ex.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : ok.length);
            if (!fail) ex.getResponseBody().write(ok);
            ex.close();
        });
        server.createContext("/missing", ex -> { missing.incrementAndGet(); ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().set("Location", "flaky");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("готово", new String(OpdsClient.get(base + "/flaky"), StandardCharsets.UTF_8));
            // Exactly three requests were made: the client stops retrying as soon as it gets a
            // 200.
            assertEquals(3, flaky.get());
            try {
                OpdsClient.get(base + "/missing");
                fail("404 read");
            } catch (Exception e) {
                // A 404 is reported at once with this message.
                assertEquals("Сервер ответил: 404", e.getMessage());
            }
            // Only one request was made, so client errors are not retried.
            assertEquals(1, missing.get());
            // The 302 points to the relative "flaky", resolved against /moved as /flaky. The
            // counter is already past 3, so it answers 200 at once.
            assertEquals("готово", new String(OpdsClient.get(base + "/moved"), StandardCharsets.UTF_8));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void bookStoreAddListLoadRemoveAndADamagedIndex() throws Exception {
        Context c = Ui.app();
        String first = Books.add(Books.twoChapters("Первая"));
        String second = BookStore.addTxt(c, "Текст.".getBytes(StandardCharsets.UTF_8), "Вторая").id;
        // The most recently added book is listed first.
        assertEquals(second, BookStore.list(c).get(0).id);
        // The label is the title, a dash and the chapter count. A plain-text import has a single
        // chapter here.
        assertEquals("Вторая — 1 глав", BookStore.list(c).get(0).label());
        Book b = BookStore.load(c, first);
        assertEquals("Первая|Анна Соколова|2|Последняя фраза.", b.title + "|" + b.author + "|" + b.chapters.size() + "|"
                + b.chapters.get(1).paragraphs.get(0));
        // A saved reading position is set first so the test can check that remove clears it too.
        Prefs.setPosition(c, first, 1, 0, 0);
        BookStore.remove(c, first);
        assertEquals(1, BookStore.list(c).size());
        assertNull(BookStore.load(c, first));
        assertFalse(Prefs.hasPosition(c, first));

        File index = new File(c.getFilesDir(), "books/index.json");
        // The entry without an id is skipped. The entry without a title is still listed, which
        // gives 2.
        Files.write(index.toPath(), "[{\"id\":\"a\",\"title\":\"Есть\"},{\"title\":\"без id\"},{\"id\":\"c\"}]".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, BookStore.list(c).size());
        Files.write(index.toPath(), "{испорчен".getBytes(StandardCharsets.UTF_8));
        // An index that does not parse reads as an empty library rather than throwing.
        assertTrue(BookStore.list(c).isEmpty());
        // meta finds nothing either, although the book's files were not touched.
        assertNull(BookStore.meta(c, second));
        // An index that can't be read is not written over by the next import.
        assertThrows(Exception.class, () -> BookStore.addTxt(c, "Текст.".getBytes(StandardCharsets.UTF_8), "Третья"));
        assertEquals("{испорчен", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void utilFormats() {
        // Under a minute, the result is shown in seconds.
        assertEquals("37 сек", Util.duration(37));
        // 90 seconds gives "1 мин": leftover seconds are truncated, not rounded.
        assertEquals("1 мин", Util.duration(90));
        // 3725 s is 1 h 2 min 5 s, and the seconds are dropped.
        assertEquals("1 ч 2 мин", Util.duration(3725));
        // A value within float error of a whole number prints with no decimals.
        assertEquals("1", Util.speedLabel(0.99999f));
        assertEquals("1.5", Util.speedLabel(1.5f));
        // Slashes, colons and question marks are removed, the double space collapses to one and
        // the ends are trimmed.
        assertEquals("AB C", Util.sanitizeName(" A/B:  C? "));
        // When nothing is left after cleaning, the name falls back to "Книга".
        assertEquals("Книга", Util.sanitizeName("?*"));
        // Names are cut to at most 60 characters.
        assertEquals(60, Util.sanitizeName("x".repeat(80)).length());
        // 3000 takes 200 s at speed 1. At 1.5 that is 133.3, truncated to 133.
        assertEquals(133, Util.estimateSeconds(3000, 1.5f));
        // Speed 0 is treated as 1, giving 200 rather than a division by zero.
        assertEquals(200, Util.estimateSeconds(3000, 0));
    }

    @Test
    public void playerVoiceAndEngine() {
        Context c = Ui.app();
        Prefs.setVoice(c, "Общий");
        Prefs.setEngine(c, "main.engine");
        Prefs.setPlayerEngine(c, "player.engine");
        // With no player voice set, the general voice and main engine apply, even though a player
        // engine is stored.
        assertEquals("Общий|main.engine", Prefs.effectiveVoice(c) + "|" + Prefs.effectiveEngine(c));
        Prefs.setPlayerVoice(c, "Плеер");
        // Once a player voice exists, both the player voice and the player engine take over.
        assertEquals("Плеер|player.engine", Prefs.effectiveVoice(c) + "|" + Prefs.effectiveEngine(c));
        Prefs.setHideVoiceInPlayer(c, true);
        // Hiding the voice picker in the player makes the player fall back to the general voice
        // and engine.
        assertEquals("Общий|main.engine", Prefs.effectiveVoice(c) + "|" + Prefs.effectiveEngine(c));
    }
}
