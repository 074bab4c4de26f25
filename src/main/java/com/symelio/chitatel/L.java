/*
 * Translates Russian interface strings into Uzbek by looking up each exact Russian text in a
 * static map. The static initializer fills the map once through the private put helper. t is the
 * only public entry point: it checks Prefs.lang to decide whether to translate at all, and falls
 * back to the Russian text when the language is not "uz" or no entry exists. Callers pass the
 * Russian literal itself, so the same string serves as both the default text and the lookup key.
 */
package com.symelio.chitatel;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder keyed by the Russian source string. If a caller's Russian literal changes at
 * all, even by a space or punctuation mark, t quietly returns the untranslated Russian text.
 */
public final class L {

    /**
     * Keys are compared with String.equals, so case, surrounding spaces and the single ellipsis
     * character must match exactly. Only the static initializer writes here, through put, because
     * put is private and is called nowhere else.
     */
    private static final Map<String, String> uzbekTranslations = new HashMap<>();

    static {
        // Order matters only for repeated keys, where the last put wins. The repeated keys here,
        // "Голос: " and " мин", map to the same Uzbek text both times, so the result is the same
        // either way.
        put("Читатель", "Kitobxon");
        put("Настройки", "Sozlamalar");
        put("О программе", "Dastur haqida");
        put("Отмена", "Bekor qilish");
        put("Готово", "Tayyor");
        put("Закрыть", "Yopish");
        put("Сохранить", "Saqlash");
        put("Удалить", "O'chirish");
        put("Выбрать", "Tanlash");
        put("Назад", "Orqaga");

        // Fragments keep their leading or trailing spaces because they are joined with numbers or
        // names. For example, a label built as 3 + t(" из ") + 10 reads "3 / 10" in Uzbek.
        put("Ошибка: ", "Xato: ");
        put("по умолчанию", "standart");
        put(" из ", " / ");
        // Maps the sign to itself, so the output matches what the Russian fallback would return
        // anyway.
        put("×", "×");

        put("Добавить книгу (FB2, TXT или PDF)", "Kitob qo'shish (FB2, TXT yoki PDF)");
        put("Каталог книг (Флибуста)", "Kitoblar katalogi (Flibusta)");
        put("Подписки", "Obunalar");
        put("Уведомления", "Bildirishnomalar");

        put("Книг нет. Нажмите «Добавить книгу».", "Kitoblar yo'q. «Kitob qo'shish» tugmasini bosing.");

        put("Читаю книгу…", "Kitob o'qilmoqda…");
        put("Обработка займёт какое-то время. Пожалуйста, подождите.", "Qayta ishlash biroz vaqt oladi. Iltimos, kuting.");
        put("Анализирую файл…", "Fayl tahlil qilinmoqda…");
        // Used as two halves around a number: "Обработано " + 42 + " процентов" becomes "Qayta
        // ishlandi: 42 foiz". The Uzbek word order therefore has to follow the order of the
        // Russian pieces.
        put("Обработано ", "Qayta ishlandi: ");
        put(" процентов", " foiz");
        put("Файл обработан и загружен", "Fayl qayta ishlandi va yuklandi");
        put("Не удалось открыть файл", "Faylni ochib bo'lmadi");
        put("В файле не найден текст", "Faylda matn topilmadi");
        // Ends with an open parenthesis and a space; whoever builds the text supplies the chapter
        // number and the closing part.
        put(" начата (гл. ", " boshlangan (bo'lim ");

        put("Удалить книгу", "Kitobni o'chirish");

        put("Слушать с начала", "Boshidan tinglash");
        put("Продолжить прослушивание", "Tinglashni davom ettirish");
        put("Продолжить — глава ", "Davom ettirish — bo'lim ");
        put("Сохранить в MP3", "MP3 ga saqlash");

        // "Главы:" and "Глав: " are separate keys with different punctuation and spacing, so each
        // needs its own entry.
        put("Главы:", "Bo'limlar:");
        put("Озвучить", "Ovozlashtirish");
        put("Книга не найдена", "Kitob topilmadi");
        put("Глав: ", "Bo'limlar: ");
        put("Время звучания: ~ ", "Tinglash vaqti: ~ ");
        put(" (на скорости ", " (tezlikda ");
        put(" (приблизительно)", " (taxminiy)");

        put("Удалить книгу?", "Kitobni o'chirish?");
        // "Глава " keeps its trailing space so a chapter number can follow it directly.
        put("Глава ", "Bo'lim ");

        put("Готовлю…", "Tayyorlanmoqda…");
        put("Слушать", "Tinglash");
        put("Пауза", "Pauza");
        // "Назад " with a trailing space is a different key from "Назад" above, and only this form
        // suits a following number.
        put("Назад ", "Orqaga ");
        // Suffix placed after a number of seconds: "Назад " + 15 + " с" becomes "Orqaga 15 s".
        put(" с", " s");
        put("Вперёд ", "Oldinga ");
        put("Предыдущая глава", "Oldingi bo'lim");
        put("Следующая глава", "Keyingi bo'lim");
        put("Скорость: ", "Tezlik: ");
        put("Скорость ", "Tezlik ");

        put("Выбор голоса", "Ovoz tanlash");
        put("Загружаю голоса…", "Ovozlar yuklanmoqda…");
        put("Голосов не найдено", "Ovozlar topilmadi");
        put("Голос выбран: ", "Ovoz tanlandi: ");
        put("Голос: ", "Ovoz: ");
        put("Синтезирую пример…", "Namuna yaratilmoqda…");
        put("Пример", "Namuna");
        put("Не удалось озвучить пример", "Namunani ovozlashtirib bo'lmadi");
        put("Не удалось проиграть пример", "Namunani ijro etib bo'lmadi");
        put("Остановлено", "To'xtatildi");
        put("Книга прочитана", "Kitob o'qib bo'lindi");
        put("Глава прочитана", "Bo'lim o'qib bo'lindi");
        put("Остановлено таймером сна", "Uyqu taymeri to'xtatdi");
        put("Книга пуста", "Kitob bo'sh");
        put("Ошибка: голосовой движок недоступен", "Xato: ovoz dvigateli mavjud emas");
        // Middle-dot separator with spaces on both sides, meant to sit between two pieces of
        // status text followed by a paragraph number.
        put(" · абзац ", " · xatboshi ");

        put("Голос обновлён", "Ovoz yangilandi");
        put("Голос: ", "Ovoz: ");
        put("Таймер сна: ", "Uyqu taymeri: ");
        put("выключен", "o'chirilgan");
        put(" мин", " daqiqa");
        put("Шаг перемотки: ", "Orqaga o'tish qadami: ");
        put("Битрейт: ", "Bitrate: ");
        put(" кбит/с", " kbit/s");
        put("Разбивка: ", "Bo'lish: ");
        put("по главам", "bo'limlar bo'yicha");
        put("по времени", "vaqt bo'yicha");
        put("Длительность куска: ", "Qism davomiyligi: ");
        put("Произносить названия глав", "Bo'lim nomlarini aytish");
        put("Скрыть синтезаторы Google", "Google sintezatorlarini yashirish");
        put("Открывать последнюю книгу при запуске", "Ishga tushganda oxirgi kitobni ochish");
        put("Скрыть выбор голоса в плеере", "Pleyerda ovoz tanlashni yashirish");
        put("Скрыть плеер из уведомлений при выходе из приложения", "Ilovadan chiqqanda pleyerni bildirishnomalardan yashirish");
        put("Адрес каталога: ", "Katalog manzili: ");
        put("Уведомления о новинках: ", "Yangiliklar haqida bildirishnoma: ");
        put("сразу", "darhol");
        put("сводка в конце дня", "kun oxirida jamlama");
        put("Папка для скачанных книг: ", "Yuklab olingan kitoblar papkasi: ");
        put("не выбрана", "tanlanmagan");
        put("выбрана", "tanlangan");

        put("Скорость по умолчанию", "Standart tezlik");
        put("Уведомления о новинках", "Yangiliklar haqida bildirishnoma");
        put("Сразу при появлении", "Paydo bo'lganda darhol");
        put("Сводка в конце дня", "Kun oxirida jamlama");
        put("Выключены", "O'chirilgan");
        put("Папка выбрана", "Papka tanlandi");
        put("Не удалось сохранить доступ к папке", "Papkaga kirish huquqini saqlab bo'lmadi");

        put("Подписки сохранены", "Obunalar saqlandi");
        put("Не удалось сохранить: ", "Saqlab bo'lmadi: ");
        put("Подписок восстановлено: ", "Obunalar tiklandi: ");
        put("Не удалось восстановить: ", "Tiklab bo'lmadi: ");
        put("Выбор папки недоступен", "Papka tanlash mavjud emas");
        put("Нет приложения для сохранения файлов", "Fayllarni saqlash uchun ilova yo'q");
        put("Нет приложения для выбора файлов", "Fayllarni tanlash uchun ilova yo'q");

        put("Сохранить подписки в файл", "Obunalarni faylga saqlash");
        put("Восстановить подписки из файла", "Obunalarni fayldan tiklash");

        put("Адрес OPDS-каталога", "OPDS-katalog manzili");
        // The whole sentence, including the example address, is a single key. The Uzbek value
        // repeats the address verbatim so the hint stays usable in both languages.
        put("Например https://flibusta.is/opds. Меняйте, если зеркало недоступно.",
                "Masalan https://flibusta.is/opds. Ko'zgu ishlamasa, o'zgartiring.");

        put("Таймер сна", "Uyqu taymeri");
        put("Шаг перемотки", "Orqaga o'tish qadami");
        put("Битрейт по умолчанию", "Standart bitrate");
        put("Разбивка по умолчанию", "Standart bo'lish");
        put("По главам", "Bo'limlar bo'yicha");
        put("По времени", "Vaqt bo'yicha");
        put("Длительность куска", "Qism davomiyligi");

        put("Язык интерфейса", "Interfeys tili");
        put("Язык интерфейса: ", "Interfeys tili: ");
        put("Русский", "Ruscha");
        put("Узбекский", "O'zbekcha");
        put("Язык сменится после перезапуска приложения", "Til ilova qayta ishga tushgach o'zgaradi");

        put("Каталог книг", "Kitoblar katalogi");
        put("Название книги или автор", "Kitob nomi yoki muallif");
        put("Найти книгу", "Kitobni qidirish");
        put("Найти автора", "Muallifni qidirish");
        put("Голосовой поиск", "Ovozli qidiruv");
        put("Жанры", "Janrlar");
        put("Новинки", "Yangiliklar");

        put("Двойной тап — добавить в коллекцию. Долгое нажатие — меню.",
                "Ikki marta bosish — kolleksiyaga qo'shish. Uzoq bosish — menyu.");
        put("Введите название или автора", "Nomi yoki muallifni kiriting");
        put("Что искать", "Nimani qidirish");
        put("Книгу", "Kitobni");
        put("Автора", "Muallifni");
        put("Распознавание речи недоступно", "Nutqni tanish mavjud emas");
        put("Загружаю…", "Yuklanmoqda…");
        put("Главная страница каталога", "Katalog bosh sahifasi");
        put("Подписка отменена", "Obuna bekor qilindi");
        put("Вы подписаны на новинки", "Siz yangiliklarga obuna bo'ldingiz");

        put("Подписок: ", "Obunalar: ");
        put("Подписок нет. Откройте жанр, автора или серию и нажмите «Подписаться на новинки».",
                "Obunalar yo'q. Janr, muallif yoki seriyani ochib «Yangiliklarga obuna bo'lish» tugmasini bosing.");
        put("Сегодня новых книг: ", "Bugungi yangi kitoblar: ");
        put("Сегодня новых книг не появилось.", "Bugun yangi kitoblar chiqmadi.");
        put("Загрузить ещё", "Yana yuklash");
        put("Очистить все", "Hammasini tozalash");

        put("Нажатие на книгу добавляет её в коллекцию. Долгое нажатие открывает контекстное меню.",
                "Kitobni bosish kolleksiyaga qo'shadi. Uzoq bosish menyuni ochadi.");
        put("Открыть", "Ochish");
        put("Отписаться", "Obunani bekor qilish");
        put("Подписка удалена", "Obuna o'chirildi");
        put("Отписаться от новинок", "Yangiliklardan obunani bekor qilish");
        put("Подписаться на новинки", "Yangiliklarga obuna bo'lish");

        put("Предыдущие 20", "Oldingi 20");
        put("Следующие 20", "Keyingi 20");
        put("Ничего не найдено", "Hech narsa topilmadi");
        put("Страница ", "Sahifa ");
        put("разделов: ", "bo'limlar: ");
        put("книг: ", "kitoblar: ");
        put("Больше книг нет", "Boshqa kitoblar yo'q");
        put("Год: ", "Yil: ");
        put("Добавить в коллекцию", "Kolleksiyaga qo'shish");
        put("Скачать файл", "Faylni yuklab olish");
        put("Описание", "Tavsif");
        put("Все книги автора", "Muallifning barcha kitoblari");
        put("Все книги серии", "Seriyaning barcha kitoblari");
        put("Формат EPUB не поддерживается — ищите FB2", "EPUB formati qo'llab-quvvatlanmaydi — FB2 qidiring");

        put("Скачиваю: ", "Yuklab olinmoqda: ");
        put("Формат книги не поддерживается", "Kitob formati qo'llab-quvvatlanmaydi");
        put("Книга добавлена: ", "Kitob qo'shildi: ");
        put("Добавлено: ", "Qo'shildi: ");
        put("Выберите папку", "Papkani tanlang");
        put("Для сохранения файлов нужна папка. Выберите её один раз.",
                "Fayllarni saqlash uchun papka kerak. Uni bir marta tanlang.");
        put("Скачиваю файл: ", "Fayl yuklab olinmoqda: ");
        put("Файл сохранён: ", "Fayl saqlandi: ");
        put("Файл сохранён", "Fayl saqlandi");
        put("Сначала выберите папку для загрузки в настройках",
                "Avval sozlamalarda yuklab olish papkasini tanlang");
        put("Не удалось записать файл", "Faylni yozib bo'lmadi");
        put("Сохранение в MP3", "MP3 ga saqlash");
        put(" · скорость ", " · tezlik ");
        put("× (меняется в настройках или в плеере)", "× (sozlamalar yoki pleyerda o'zgartiriladi)");
        put("Начать экспорт", "Eksportni boshlash");
        put("Битрейт", "Bitrate");
        put("Разбивка", "Bo'lish");
        put("Кнопка «Отмена» — остановить.", "«Bekor qilish» tugmasi — to'xtatish.");
        put(" глав · ~", " bo'lim · ~");
        put("Готовлюсь…", "Tayyorlanmoqda…");

        // Timer choices are keyed as whole strings that include the number. Only 5, 10, 15, 20, 30
        // and 60 have entries, so any other duration label stays Russian unless it gets its own
        // entry.
        put("15 минут", "15 daqiqa");
        put("20 минут", "20 daqiqa");
        put("30 минут", "30 daqiqa");
        put("5 минут", "5 daqiqa");
        put("10 минут", "10 daqiqa");
        put("60 минут", "60 daqiqa");
        put(" секунд", " soniya");
        put("Выключен", "O'chirilgan");
        put("выключены", "o'chirilgan");
        put("Разработчик: Иван Петров", "Dasturchi: Ivan Petrov");
        put("Версия 1.6", "Versiya 1.6");
        put("Читатель — прослушивание книг FB2, TXT и PDF голосами телефона, сохранение в MP3.",
                "Kitobxon — FB2, TXT va PDF kitoblarni telefon ovozi bilan tinglash, MP3 ga saqlash.");
        put("Написать в Telegram", "Telegramda yozish");
        put("Чтение и экспорт", "O'qish va eksport");
        put("Идёт озвучка книги или сохранение в MP3", "Kitob ovozlashtirilmoqda yoki MP3 ga saqlanmoqda");
        put("Сообщения о завершении экспорта", "Eksport tugaganligi haqida xabarlar");
        put("Новинки каталога", "Katalog yangiliklari");
        put("Уведомления о новых книгах по подпискам", "Obunalar bo'yicha yangi kitoblar haqida bildirishnoma");

        put("Стоп", "To'xtatish");
        put("Идёт чтение", "O'qish ketmoqda");
        put("Книга", "Kitob");
        put("Голос по умолчанию (", "Standart ovoz (");
        put("муж.", "erkak");
        put("жен.", "ayol");

        // Unit pieces for composed durations. " ч " has spaces on both sides because it sits
        // between an hour count and a minute count: 1 + " ч " + 20 + " мин" gives "1 soat 20
        // daqiqa".
        put(" сек", " soniya");
        put(" мин", " daqiqa");
        put(" ч ", " soat ");
    }

    /**
     * Blocks instantiation, since every member is static.
     */
    private L() {}

    /**
     * HashMap.put replaces any earlier value stored under the same Russian key, which is why the
     * last duplicate wins.
     */
    private static void put(String ru, String uz) {
        uzbekTranslations.put(ru, uz);
    }

    /**
     * Returns the Uzbek text only when a context is given, the stored language is "uz" and an
     * exact entry exists; otherwise the Russian argument comes back unchanged. For example, t(ctx,
     * "Глава ") gives "Bo'lim " under "uz" and "Глава " under any other language.
     */
    public static String t(Context context, String ru) {
        // A null key yields an empty string rather than null, so callers can concatenate the
        // result without a check.
        if (ru == null) return "";
        // A null context returns Russian without reading Prefs. Writing the comparison as
        // "uz".equals also handles a null language value without throwing.
        if (context == null || !"uz".equals(Prefs.lang(context))) {
            return ru;
        }
        // get returns null for any key not in the map, and the next line turns that into the
        // Russian original instead of an error.
        String translated = uzbekTranslations.get(ru);
        return translated != null ? translated : ru;
    }
}
