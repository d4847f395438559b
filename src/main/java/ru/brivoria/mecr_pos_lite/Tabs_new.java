/*
 * Static lookup tables that map numeric codes to Russian display labels for tax rates, taxation
 * systems, payment method and payment subject attributes, product kinds, units of measure and
 * marking categories. Each call builds and returns a new map, so a caller can change its copy
 * without affecting other callers. Tables built as LinkedHashMap iterate in insertion order, which
 * here is ascending code order; the HashMap tables have no defined iteration order.
 */
package ru.brivoria.mecr_pos_lite;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tabs_new {


    /**
     * Codes 1 and 3 are the values Splash rewrites to 11 and 12 on products. Fractional entries
     * such as 20/120 sit beside the matching plain rates.
     */
    public static Map<Integer, String> getNDS() {
        Map<Integer, String> s = new LinkedHashMap<>();
        s.put(1, "НДС 20%");
        s.put(2, "НДС 10%");
        s.put(3, "НДС 20/120");
        s.put(4, "НДС 10/110");
        s.put(5, "НДС 0%");
        s.put(6, "БЕЗ НДС");
        s.put(7, "НДС 5%");
        s.put(8, "НДС 7%");
        s.put(9, "НДС 5/105");
        s.put(10, "НДС 7/107");
        s.put(11, "НДС 22%");
        s.put(12, "НДС 22/122");
        return s;
    }

    /**
     * Keys run from 0 to 5, unlike the other tables here, which, apart from the product-type and
     * unit tables, start at 1.
     */
    public static Map<Integer, String> getSNO() {
        Map<Integer, String> s = new HashMap<Integer, String>();
        s.put(0, "ОСН");
        s.put(1, "УСН доход");
        s.put(2, "УСН доход - расход");
        s.put(3, "ЕНВД");
        s.put(4, "ЕСХН");
        s.put(5, "Патент");
        return s;
    }
    /**
     * Seven codes, 1 to 7.
     */
    public static Map<Integer, String> getPriznakSposobaRascheta() {
        Map<Integer, String> s = new HashMap<Integer, String>();
        s.put(1, "ПРЕДОПЛАТА 100%");
        s.put(2, "ПРЕДОПЛАТА");
        s.put(3, "АВАНС");
        s.put(4, "ПОЛНЫЙ РАСЧЕТ");
        s.put(5, "ЧАСТИЧНЫЙ РАСЧЕТ И КРЕДИТ");
        s.put(6, "ПЕРЕДАЧА В КРЕДИТ");
        s.put(7, "ОПЛАТА КРЕДИТА");
        return s;
    }
    /**
     * Codes run 1 to 27 and then 30 to 33; 28 and 29 are absent, so get(28) returns null.
     */
    public static Map<Integer, String> getPriznakPredmetaRascheta() {
        Map<Integer, String> s = new HashMap<Integer, String>();
        s.put(1, "ТОВАР");
        s.put(2, "ПОДАКЦИЗНЫЙ ТОВАР");
        s.put(3, "РАБОТА");
        s.put(4, "УСЛУГА");
        s.put(5, "СТАВКА АЗАРТНОЙ ИГРЫ");
        s.put(6, "ВЫИГРЫШ АЗАРТНОЙ ИГРЫ");
        s.put(7, "ЛОТЕРЕЙНЫЙ БИЛЕТ");
        s.put(8, "ВЫИГРЫШ ЛОТЕРЕИ");
        s.put(9, "ПРЕДОСТАВЛЕНИЕ РИД");
        s.put(10, "ПЛАТЕЖ");
        s.put(11, "АГЕНТСКОЕ ВОЗНАГРАЖДЕНИЕ");
        s.put(12, "ВЫПЛАТА");
        s.put(13, "ИНОЙ ПРЕДМЕТ РАСЧЕТА");
        s.put(14, "ИМУЩЕСТВЕННОЕ ПРАВО");
        s.put(15, "ВНЕРЕАЛИЗАЦИОННЫЙ ДОХОД");
        s.put(16, "ИНЫЕ ПЛАТЕЖИ И ВЗНОСЫ");
        s.put(17, "ТОРГОВЫЙ СБОР");
        s.put(18, "КУРОРТНЫЙ СБОР");
        s.put(19, "ЗАЛОГ");
        s.put(20, "РАСХОД");
        s.put(21, "ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ ПЕНСИОННОЕ СТРАХОВАНИЕ ИП");
        s.put(22, "ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ ПЕНСИОННОЕ СТРАХОВАНИЕ");
        s.put(23, "ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ МЕДИЦИНСКОЕ СТРАХОВАНИЕ ИП");
        s.put(24, "ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ МЕДИЦИНСКОЕ СТРАХОВАНИЕ");
        s.put(25, "ВЗНОСЫ НА ОБЯЗАТЕЛЬНОЕ СОЦИАЛЬНОЕ СТРАХОВАНИЕ");
        s.put(26, "ПЛАТЕЖ КАЗИНО");
        s.put(27, "ВЫДАЧА ДЕНЕЖНЫХ СРЕДСТВ");
        s.put(30, "АТНМ");
        s.put(31, "АТМ");
        s.put(32, "ТНМ");
        s.put(33, "ТМ");
        return s;
    }

    /**
     * Same keys 0 and 1 as getTypeProduct, but with shorter labels.
     */
    public static Map<Integer, String> getProductType() {
        Map<Integer, String> s = new LinkedHashMap<>();
        s.put(0, "штучный");
        s.put(1, "весовой");
        return s;
    }

    /**
     * Each value is a two-element array of full name and abbreviation; codes are grouped by tens
     * per dimension: 0 piece, 10s mass, 20s length, 30s area, 40s volume, 50s energy, 70s time,
     * 80s data. For example, get(11)[1] gives "кг".
     */
    public static Map<Integer, String[]> getMera() {
        Map<Integer, String[]> m = new LinkedHashMap<Integer, String[]>();
        m.put(0, new String[]{"Штука", "шт"});
        m.put(10, new String[]{"Грамм", "г"});
        m.put(11, new String[]{"Килограмм", "кг"});
        m.put(12, new String[]{"Тонна", "т"});
        m.put(20, new String[]{"Сантиметр", "см"});
        m.put(21, new String[]{"Дециметр", "дм"});
        m.put(22, new String[]{"Метр", "м"});
        m.put(30, new String[]{"Квадратный сантиметр", "кв.см"});
        m.put(31, new String[]{"Квадратный дециметр", "кв.дм"});
        m.put(32, new String[]{"Квадратный метр", "кв.м"});
        m.put(40, new String[]{"Миллилитр", "мл"});
        m.put(41, new String[]{"Литр", "л"}); //литр
        m.put(42, new String[]{"Кубический метр", "куб.м"});
        m.put(50, new String[]{"Киловатт час", "кВТ.ч"});
        m.put(51, new String[]{"Гигакалория", "Гкал"});
        m.put(70, new String[]{"Сутки (день)", "сутки"});
        m.put(71, new String[]{"Час", "час"});
        m.put(72, new String[]{"Минута", "мин"});
        m.put(73, new String[]{"Секунда", "сек"});
        m.put(80, new String[]{"Килобайт", "Кбайт"});
        m.put(81, new String[]{"Мегабайт", "Мбайт"});
        m.put(82, new String[]{"Гигабайт", "Гбайт"});
        m.put(83, new String[]{"Терабайт", "Тбайт"});

        return m;
    }

    /**
     * Same keys as getProductType; code 1 is labelled as weighed or measured.
     */
    public static Map<Integer, String> getTypeProduct() {
        Map<Integer, String> s = new LinkedHashMap<>();
        s.put(0, "Штучный");
        s.put(1, "Весовой/мерный");
        return s;
    }

    /**
     * Fifteen categories, keyed 1 to 15 in insertion order.
     */
    public static Map<Integer, String> getVidMarkirovki() {
        Map<Integer, String> s = new LinkedHashMap<>();
        s.put(1, "Прочая маркируемая продукция");
        s.put(2, "Табачная продукция");
        s.put(3, "Меховые изделия");
        s.put(4, "Обувная продукция");
        s.put(5, "Лекарственные препараты");
        s.put(6, "Фотоаппараты и лампы-вспышки");
        s.put(7, "Шины и покрышки");
        s.put(8, "Товары легкой промышленности");
        s.put(9, "Духи и туалетная вода");
        s.put(10, "Молочная продукция");
        s.put(11, "Упакованная вода");
        s.put(12, "Пиво и слабоалкогольные напитки");
        s.put(13, "Биологически активные добавки");
        s.put(14, "Антисептики");
        s.put(15, "Безалкогольные напитки");

        return s;
    }


}
