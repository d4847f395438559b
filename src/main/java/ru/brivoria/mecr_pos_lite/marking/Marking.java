package ru.brivoria.mecr_pos_lite.marking;

import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Classifies one scanned code in a fixed order: EAN-8, EAN-13, ITF-14, GS1 with AIs 01 and 21,
 * then КМК, МИ, EGAIS 2.0, EGAIS 3.0, else kt_None. The first match returns from the constructor,
 * so an earlier test always wins over a later one.
 */
public class Marking
{
    /**
     * Класс для работы с 2D кодами маркировки
     */


    /**
     * Класс для работы со штрихкодами
     */
    private class GS1
    {

        /**
         * Конструктор класса
         */
        public GS1()          //Конструктор
        {
        }

        /**
         * Получить таблицу правил обработки команд штрых-кода:<br>
         * - Аттрибут<br>
         * - Длина в байтах:<br>
         * -- -n - переменной длины не более n байт<br>
         * -- n - фиксированной длины из n байт
         */
        public Map<String, Integer> Tabl_Attributs_GS1() {
            // A fresh map is built on every call, including each prefix probe in
            // получитьАтрибут_GS1. A negative value means variable length of at most -n bytes, a
            // positive one a fixed length of n bytes; lookups use only containsKey and get.
            Map<String, Integer> map = new LinkedHashMap<>();

            map.put("00", 18);
            map.put("01", 14);
            map.put("02", 14);
            map.put("10", -20);
            map.put("11", 6);
            map.put("12", 6);
            map.put("13", 6);
            map.put("15", 6);
            map.put("17", 6);
            map.put("20", 2);
            map.put("21", -20);
            map.put("22", -29);
            map.put("240", -30);
            map.put("241", -30);
            map.put("242", -6);
            map.put("243", -20);
            map.put("250", -30);
            map.put("251", -30);
            map.put("253", -30);
            map.put("254", -20);
            map.put("255", -25);
            map.put("30", -8);
            map.put("310", 7);
            map.put("311", 7);
            map.put("312", 7);
            map.put("313", 7);
            map.put("314", 7);
            map.put("315", 7);
            map.put("316", 7);
            map.put("320", 7);
            map.put("321", 7);
            map.put("322", 7);
            map.put("323", 7);
            map.put("324", 7);
            map.put("325", 7);
            map.put("326", 7);
            map.put("327", 7);
            map.put("328", 7);
            map.put("329", 7);
            map.put("330", 7);
            map.put("331", 7);
            map.put("332", 7);
            map.put("333", 7);
            map.put("334", 7);
            map.put("335", 7);
            map.put("336", 7);
            map.put("337", 7);
            map.put("340", 7);
            map.put("341", 7);
            map.put("342", 7);
            map.put("343", 7);
            map.put("344", 7);
            map.put("345", 7);
            map.put("346", 7);
            map.put("347", 7);
            map.put("348", 7);
            map.put("349", 7);
            map.put("350", 7);
            map.put("351", 7);
            map.put("352", 7);
            map.put("353", 7);
            map.put("354", 7);
            map.put("355", 7);
            map.put("356", 7);
            map.put("357", 7);
            map.put("360", 7);
            map.put("361", 7);
            map.put("362", 7);
            map.put("363", 7);
            map.put("364", 7);
            map.put("365", 7);
            map.put("366", 7);
            map.put("367", 7);
            map.put("368", 7);
            map.put("369", 7);
            map.put("37", -8);
            map.put("390", -16);
            map.put("391", -19);
            map.put("392", -16);
            map.put("393", -19);
            map.put("400", -30);
            map.put("401", -30);
            map.put("402", 17);
            map.put("403", -30);
            map.put("410", 13);
            map.put("411", 13);
            map.put("412", 13);
            map.put("413", 13);
            map.put("414", 13);
            map.put("415", 13);
            map.put("420", 2);
            map.put("421", -11);
            map.put("422", 3);
            map.put("423", -15);
            map.put("424", 3);
            map.put("425", 3);
            map.put("426", 3);
            map.put("427", -3);
            map.put("7001", 13);
            map.put("7002", -30);
            map.put("7003", 10);
            map.put("7004", -4);
            map.put("703s", -30);
            map.put("710", 2);
            map.put("711", 2);
            map.put("712", 2);
            map.put("nnn", 2);
            map.put("8001", 14);
            map.put("8002", 2);
            map.put("8003", -30);
            map.put("8004", -30);
            map.put("8005", 6);
            map.put("8006", 18);
            map.put("8007", -30);
            map.put("8008", -12);
            map.put("8010", -30);
            map.put("8011", -12);
            map.put("8017", 18);
            map.put("8018", 18);
            map.put("8019", -10);
            map.put("8020", -25);
            map.put("8100", 6);
            map.put("8101", 10);
            map.put("8102", 2);
            map.put("8110", -70);
            map.put("8200", -70);
            map.put("90", -30);
            map.put("91", -30);
            map.put("92", -88);
            map.put("93", -30);
            map.put("94", -30);
            map.put("95", -30);
            map.put("96", -30);
            map.put("97", -30);
            map.put("98", -30);
            map.put("99", -30);

            return map;
        }

        /**
         * Разобрать массив байт и получить список атрибутов со значениями атрибутов
         *
         * @param data  - массив байт
         */
        public Map<String, byte[]> разобратьМарку_GS1(byte[] data)
        {
            /* Словарь результатов. Ключ - аттрибут, значение -значение атрибута */
            Map<String, byte[]> результат = new LinkedHashMap<>();

            // data must hold at least one byte, since data[0] is read before any length check. One
            // leading GS (29, 0x1D) is dropped.
            byte[] отвер_GS;
            if (data[0] == 29) //Если в начале разделитель - исключить его
                отвер_GS = Arrays.copyOfRange(data, 1, data.length).clone();
            else
                отвер_GS = data.clone();
            byte[] отвер_оставшаяся = отвер_GS.clone();      //Копия кода разбора НПМ
            String аттрибут = "";
            boolean выход = false;        //Признак завершения цикла

            // Each pass either skips one GS byte or consumes an AI plus its value, so the buffer
            // shrinks every pass and the loop ends. A repeated AI overwrites the earlier value.
            while (!выход)        //Цикл разбора байт-кода
            {
                if (отвер_оставшаяся.length != 0)    //Если массив не пустой - найти атрибут и значение
                {
                    if (отвер_оставшаяся[0] == 29)    //если в начале следующего кода команды группы команд - пропустить это ограничитель
                    {
                        отвер_оставшаяся = Arrays.copyOfRange(отвер_оставшаяся, 1, отвер_оставшаяся.length).clone();
                    }
                    else //Нет разделителя
                    {
                        // Fewer than 3 remaining bytes never yield an AI, so a short tail such as
                        // two stray bytes makes the whole parse fail.
                        аттрибут = получитьАтрибут_GS1(отвер_оставшаяся);    //Получить атрибут
                        if (!аттрибут.equals("")) //Если атрибут найден
                        {
                            // The AI text was built from exactly that many leading bytes, so its
                            // length is the number of bytes to skip.
                            byte[] оставшиеся_байты_и_атрибут = Arrays.copyOfRange(отвер_оставшаяся, аттрибут.length(), отвер_оставшаяся.length).clone();

                            //Получить значение атрибута и сохранить остаток банных
                            byte[] значение = получитьЗначениеАтрибута(аттрибут, оставшиеся_байты_и_атрибут);

                            byte[] оставшиеся_байты_после_значения = Arrays.copyOfRange(оставшиеся_байты_и_атрибут, значение.length, оставшиеся_байты_и_атрибут.length).clone();

                            отвер_оставшаяся = оставшиеся_байты_после_значения.clone();    //Сохранить остаток

                            результат.put(аттрибут, значение);    //Добавить в словарь
                        }
                        else //Если аттрибут не найден
                        {
                            // One unrecognized segment discards everything found so far, so the
                            // method returns null rather than a partial map.
                            результат.clear();
                            выход = true;
                        }
                    }
                }
                else //Массив пустой - выйти из цикла обработки
                    выход = true;
            }

            // An empty result is reported as null, never as an empty map.
            if (результат.size() != 0)
                return результат;
            else
                return null;
        }

        /**
         * Разобрать массив байт и получить список атрибутов со значениями определенных атрибутов
         *
         * @param data  - массив байт
         * @param atributs - массив из строк искомых аттрибутов. Разбор завершается, когда найдены все искомые атрибуты
         * @return 1) список найденных атрибутов со значениями или 2) - NULL, если не найден ни один из запрашиваемых аттрибутов или код не разобран
         */
        public Map<String, byte[]> получитьАтрибутAI_GS1(byte[] data, String... atributs)
        {
            /* Словарь результатов. Ключ - аттрибут, значение -значение атрибута */
            Map<String, byte[]> результат = new LinkedHashMap<>();

            // Same parsing rules as разобратьМарку_GS1, including the non-empty data precondition;
            // only the requested AIs are kept.
            byte[] отвер_GS;
            if (data[0] == 29) //Если в начале разделитель - исключить его
                отвер_GS = Arrays.copyOfRange(data, 1, data.length).clone();
            else
                отвер_GS = data.clone();
            byte[] отвер_оставшаяся = отвер_GS.clone();      //Копия кода разбора НПМ
            String аттрибут = "";
            boolean выход = false;        //Признак завершения цикла

            while (!выход)        //Цикл разбора байт-кода
            {
                if (отвер_оставшаяся.length != 0)    //Если массив не пустой - найти атрибут и значение
                {
                    if (отвер_оставшаяся[0] == 29)    //если в начале следующего кода команды группы команд - пропустить это ограничитель
                    {
                        отвер_оставшаяся = Arrays.copyOfRange(отвер_оставшаяся, 1, отвер_оставшаяся.length).clone();
                    }
                    else //Нет разделителя
                    {
                        аттрибут = получитьАтрибут_GS1(отвер_оставшаяся);    //Получить атрибут
                        if (!аттрибут.equals("")) //Если атрибут найден
                        {
                            byte[] оставшиеся_байты_и_атрибут = Arrays.copyOfRange(отвер_оставшаяся, аттрибут.length(), отвер_оставшаяся.length).clone();

                            //Получить значение атрибута и сохранить остаток банных
                            byte[] значение = получитьЗначениеАтрибута(аттрибут, оставшиеся_байты_и_атрибут);

                            byte[] оставшиеся_байты_после_значения = Arrays.copyOfRange(оставшиеся_байты_и_атрибут, значение.length, оставшиеся_байты_и_атрибут.length).clone();

                            отвер_оставшаяся = оставшиеся_байты_после_значения.clone();    //Сохранить остаток

                            for (int i = 0; i < atributs.length; i++)    //Проверяем найденный атрибут на совпадение с искомыми
                            {
                                if (atributs[i].equals(аттрибут))
                                    результат.put(аттрибут, значение);    //Добавить в словарь
                            }

                            // Parsing stops as soon as every requested AI is in the result. With
                            // no requested AIs, k and atributs.length are both 0, so it stops
                            // after the first AI and returns null.
                            int k = 0;
                            for (int i = 0; i < atributs.length; i++)    //подсчитываем все ли искомые аттрибуты добавлены в результат
                            {
                                if (результат.containsKey(atributs[i]))
                                    k++;
                            }
                            if (k == atributs.length)
                                выход = true;
                        }
                        else //Если аттрибут не найден
                        {
                            // An unknown AI met before all requested ones were found drops the
                            // ones already found too.
                            результат.clear();
                            выход = true;
                        }
                    }
                }
                else //Массив пустой - выйти из цикла обработки
                    выход = true;
            }

            if (результат.size() != 0)
                return результат;
            else
                return null;
        }


        /**
         * Получить значение атрибута
         *
         * @param like_AI - идентификатор AI
         * @param data    - массив байт
         * @return - массив значения байт
         */
        private byte[] получитьЗначениеАтрибута(String like_AI, byte[] data)
        {
            // Splits one value off the front of data. Variable field: at most -n bytes, stopping
            // before the first GS, which is not included; e.g. AI 21 (-20) over "ABC", GS, "91..."
            // gives "ABC". Fixed field: n bytes, or fewer if data is shorter; e.g. AI 01 (14) with
            // 10 bytes left gives 10 bytes. An unknown AI has length 0 and yields an empty value.
            byte[] codeResult = null;    //Результат
            int размер_поля = 0;        //Размер поля аттрибута

            размер_поля = получитьДлинуАтрибута(like_AI);        //Определить размер поля

            if (естьСимвол_GS_n(data))        //Если поля переменной длины ограничены символом GS
            {
                if (размер_поля < 0)    //если поле ограничено символом GS или number_byte
                {
                    ByteArrayOutputStream выходной_поток = new ByteArrayOutputStream();
                    int size = data.length;

                    // size = min(-n, data.length); e.g. -20 with 35 bytes left gives 20.
                    if (размер_поля * -1 < data.length)
                        size = размер_поля * -1;

                    for (int i = 0; i < size; i++)            //Проверка на символ GS или номер последнего байта поля аттрибута
                    {
                        if (data[i] != 29)    //Если текущий байт НЕ содержит код символа GS (0x1D)
                            выходной_поток.write(data[i]);
                        else
                        {
                            // The GS stays in the input; the caller skips it on its next pass.
                            break;
                        }
                    }
                    return выходной_поток.toByteArray();    //Вернуть результат
                }
                else
                {
                    //Поле фиксированной длины, но не длиннее оставшихся данных
                    codeResult = Arrays.copyOfRange(data, 0, размер_поля > data.length ? data.length : размер_поля).clone();
                    return codeResult;    //Вернуть результат
                }
            }
            else        //Если нет явного ограничения закодированных данных
            {
                /*Пройти до следующего аттрибута, определяя, что следующий это код аттрибута*/
                if (размер_поля < 0)    //если поле переменной длина
                {
                    byte[] отвер_GS_local;
                    ByteArrayOutputStream выходной_поток = new ByteArrayOutputStream();
                    отвер_GS_local = data.clone();
                    boolean выход = false;
                    while (!выход)
                    {
                        if (отвер_GS_local.length != 0)    //Если массив не пустой - найти аттрибут и значение
                        {
                            if (выходной_поток.size() == размер_поля)
                                выход = true;
                            else
                            {
                                String аттрибут = получитьАтрибут_GS1(отвер_GS_local);            //Получить аттрибут
                                if (аттрибут.equals(""))
                                {
                                    выходной_поток.write(отвер_GS_local[0]);
                                    отвер_GS_local = Arrays.copyOfRange(отвер_GS_local, 1, отвер_GS_local.length).clone();
                                }
                                else
                                    выход = true;
                            }
                        }
                        else //Массив пустой - выйти из цикла обработки
                            выход = true;
                    }
                    return выходной_поток.toByteArray();
                }
                else    //если поле имеет фиксированную длину
                {
                    //Вернуть значение указанной длины, но не длиннее оставшихся данных
                    codeResult = Arrays.copyOfRange(data, 0, размер_поля > data.length ? data.length : размер_поля).clone();
                    return codeResult;    //Вернуть результат
                }
            }
        }

        /**
         * Проверить наличие в массиве символа-ограничителя групп данных (разделитель групп полей)
         *
         * @param data - массив байт (буфер данных)
         * @return true - если найден символ группы, false - если нет
         */
        private boolean естьСимвол_GS(byte[] data)
        {
            for (int i = 0; i < data.length; i++)
            {
                if (data[i] == 29)        //Если текущий байт содержит код символа GS (0x1D)
                    return true;
            }
            return false;
        }

        /**
         * Признак ограничения полей переменной длины символом GS (разделитель групп полей)
         *
         * @param data - массив байт (буфер данных)
         * @return всегда true
         */
        private boolean естьСимвол_GS_n(byte[] data)
        {
            return true;
        }

        /**
         * Получить код аттрибута GS1
         *
         * @param data - массив байт
         */
        private String получитьАтрибут_GS1(byte[] data)
        {
            // Tries prefixes of 2, 3, then 4 bytes and returns the first one in the table, so a
            // 2-digit AI wins over any longer AI that starts with the same two digits. The prefix
            // is always shorter than data, so an AI is found only if at least one byte follows it:
            // "7001" alone is not recognized, and 3 or 4 bytes allow only 2- or 3-byte probes.
            String code = "";
            Map<String, Integer> tabl_Attributes = Tabl_Attributs_GS1();

            if (data.length < 3)
                return code;

            int l = 2;
            //Поиск аттрибута в таблице атрибутов
            while ((data.length >= 5 ? l < 5 : l < data.length))
            {
                // Bytes are decoded with the platform default charset; the table keys are plain
                // ASCII, so each byte maps to one char.
                code = new String(data, 0, l);

                if (tabl_Attributes.containsKey(code))
                {
                    return code;
                }
                else
                {
                    l++;
                }
            }
            return "";
        }

        /**
         * Определить длину поля атрибута GS1 (0 - если атрибут неизвестен)
         */
        private int получитьДлинуАтрибута(String like_AI)
        {
            // Unknown AIs give 0, which the value extraction treats as a fixed length of zero.
            Map<String, Integer> tabl_Attr = Tabl_Attributs_GS1();

            int length = 0;
            if (tabl_Attr.containsKey(like_AI))
                length = tabl_Attr.get(like_AI);

            return length;
        }

        /**
         * Получить смещение указанного аттрибута от 0 аттрибута
         *
         * @param AI - группа кодов AI
         * @param data    - массив байт
         */
        private int получитьСмещениеАтрибута(String AI, byte[] data)
        {
            // For AIs other than 01 and 21, returns the index in the original data of the AI's
            // first character, where the AI must directly follow a GS; a leading GS is counted so
            // the index still points into the original array. E.g. "21AB", GS, "91X" gives 5 for
            // "91". Returns 0 when there is no match.
            ByteArrayOutputStream выходной_поток = new ByteArrayOutputStream();
            boolean check_value = false;    //Признак наличия символа GS в предыдущем байте

            if (data[0] == 29) //Если в начале данных символ ограничитель - отбросить его, но сохранить этот байт
            {
                выходной_поток.write(data[0]);
                data = Arrays.copyOfRange(data, 1, data.length).clone();
            }

            if (AI.equals("01"))
            {
                return выходной_поток.size() - 1;
            }
            else
            if (AI.equals("21"))
            {
                return выходной_поток.size() + 14 + 1;
            }
            else
                for (int i = 0; i < data.length; i++)
                {
                    выходной_поток.write(data[i]);

                    if (data[i] == 29)        //Если текущий байт содержит код символа GS (0x1D)
                    {
                        check_value = true;
                    }
                    else
                    {
                        if (check_value)
                        {
                            int size = AI.length();
                            String test = new String(data, i, size);

                            if (test.equals(AI))
                                return выходной_поток.size() - 1;
                            else
                                check_value = false;
                        }
                    }

                }
            return 0;
        }

    }

    /**
     * Поля класса
     */
    private byte[] dataKM;            //Байты кода КМ
    /**
     * Index of AI 91 in dataKM from получитьСмещениеАтрибута; set only for kt_GS_1_M, otherwise 0.
     */
    private int offset_91;            //Смещение 91 аттрибута с нуля до его символа "9"
    /**
     * Same rule as offset_91, for AI 92.
     */
    private int offset_92;            //Смещение 92 аттрибута с нуля до его символа "9"
    private Map<String, byte[]> km_gs1;
    /**
     * True only for kt_GS_1_M with a 44-byte AI 92 whose stored CRC32 matches.
     */
    private boolean crc_valid;
    private MarkingType markingType = null; //Тип маркировки
    /**
     * Keyed by MarkingType id; the constructor stores exactly one entry, under the final type.
     */
    private Map<Integer, byte[]> tags_13xx; //Список кранящихся данных
    /**
     * Set only for kt_GS_1_M, kt_KMK and kt_None; stays empty for the other types.
     */
    private String controlCodeCM = "";    //Хранит последние 4 цифры CRC32 исходных байт как строку
    /**
     * Stays 0 except 1 for kt_KMK and 2, 3 or 4 for kt_GS_1_M depending on AI 92.
     */
    private int markCodeType = 0;            //Уровень защищенности данных:
                                            // 0 - без признаков защиты;
                                            // 1 - код защищен КОНТРОЛЬНОЙ СУММОЙ;
                                            // 2 - код защищен КЛЮЧОМ;
                                            // 3 - код защищен КЛЮЧОМ и КОНТРОЛЬНОЙ СУММОЙ (корректно);
                                            // 4 - код защищен КЛЮЧОМ и КОНТРОЛЬНОЙ СУММОЙ (НЕкорректно).


    /**
     * Конструктор объекта.
     * Определяет тип маркировки по переданным байтам кода.
     *
     * @param data   - байты кода маркировки
     */
    public Marking(byte[] data)
    {
        // The copy keeps dataKM independent of later changes to the caller's array; the checks
        // below still read data.
        this.dataKM = data.clone();
        this.crc_valid = false;
        this.offset_91 = 0;
        this.offset_92 = 0;
        this.markingType = null;
        this.km_gs1 = null;
        this.tags_13xx = new HashMap<>();

        //Если код EAN-8
        if (data.length == 8)
        {
            int sum = 0;
            boolean fl_number = true;
            // Only ASCII '0'..'9' pass, so the parseInt calls below cannot fail.
            for (int i=0; i<data.length; i++)
                if (data[i] < 0x30 || data[i] > 0x39)
                {
                    fl_number = false;
                    break;
                }

            if (fl_number)
            {
                String barcode = null;
                try {
                   barcode = new String(data, "ASCII");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(barcode))
                {
                    //Подсчет контрольного числа из первых семи идущих подряд цифр, и сравнение с восьмым
                    //1) сумма цифр, стоящих на четных позициях, умноженных на три и сумма цифр, стоящих на четных нечетных позициях, вычесть все из 10
                    //2) остаток от деления на 10 дает контрольное число. Если остаток 0, то контрольное число тоже 0
                    sum = (Integer.parseInt(barcode.substring(0, 1)) + Integer.parseInt(barcode.substring(2, 3)) + Integer.parseInt(barcode.substring(4, 5)) + Integer.parseInt(barcode.substring(6, 7))) * 3 + (Integer.parseInt(barcode.substring(1, 2)) + Integer.parseInt(barcode.substring(3, 4)) + Integer.parseInt(barcode.substring(5, 6)));
                    // Digits at indices 0, 2, 4, 6 weigh 3 and indices 1, 3, 5 weigh 1; e.g.
                    // 96385074: (9+3+5+7)*3 + (6+8+0) = 86, 10 - 6 = 4, matching the last digit.
                    sum = 10 - (sum % 10);
                    if (sum == 10)
                        sum = 0;

                    // The char digit is compared with the raw byte; both are ASCII codes, e.g. '4'
                    // and 52.
                    if (String.valueOf(sum).charAt(0) == data[data.length - 1])    //Если контрольная сумма верна - установить тип EAN-8
                    {
                        this.markingType = MarkingType.kt_EAN_8;            //Установить тип маркировки (ШК EAN-8)
                        this.tags_13xx.put(this.markingType.getId(), data);            //Добавить код 13xx в хранилище
                        return;
                    }
                }
            }
        }

        //Если код EAN-13
        if (data.length == 13)
        {
            int sum = 0;
            boolean fl_number = true;
            for (int i=0; i<data.length; i++)
                if (data[i] < 0x30 || data[i] > 0x39)
                {
                    fl_number = false;
                    break;
                }

            if (fl_number)
            {
                String barcode = null;
                try {
                    barcode = new String(data, "ASCII");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(barcode))
                {
                    //Подсчет контрольного числа из первых 12 цифр, и сравение с 13-ой
                    //1) сумма цифр, стоящих на четных позициях, умноженных на три и сумма цифр, стоящих на четных нечетных позициях, вычесть все из 10
                    //2) остаток от деления на 10 дает контрольное число. Если остаток 0, то контрольное число тоже 0
                    sum = 0;
                    // Indices 1, 3, ..., 11 weigh 3 and indices 0, 2, ..., 10 weigh 1; e.g.
                    // 4006381333931: 23*3 + 20 = 89, 10 - 9 = 1, matching the last digit.
                    for (int i = 2; i < 13; i = i + 2)//Сумма цифр, стоящих на четных позициях умножить на три
                        sum = sum + Integer.parseInt(barcode.substring(i - 1, i));
                    sum = sum * 3;
                    for (int i = 1; i < 13; i = i + 2)//+ сумма цифр, стоящих на четных нечетных позициях, вычесть все из 10
                        sum = sum + Integer.parseInt(barcode.substring(i - 1, i));
                    sum = 10 - (sum % 10);
                    if (sum == 10)
                        sum = 0;

                    if (String.valueOf(sum).charAt(0) == data[data.length - 1])    //Если контрольная сумма верна - установить тип EAN-13
                    {
                        this.markingType = MarkingType.kt_EAN_13;            //Установить тип маркировки (ШК EAN-13)
                        this.tags_13xx.put(this.markingType.getId(), data);            //Добавить код 13xx в хранилище
                        return;
                    }
                }
            }
        }

        //Если код ITF-14
        if (data.length == 14)
        {
            int sum = 0;
            boolean fl_number = true;

            for (int i=0; i<data.length; i++)
                if (data[i] < 0x30 || data[i] > 0x39)
                {
                    fl_number = false;
                    break;
                }

            if (fl_number)
            {
                String barcode = null;
                try {
                    barcode = new String(data, "ASCII");
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(barcode))
                {
                    // Only codes starting with 0 are checked; the rest fall through to the GS1
                    // parse.
                    if (barcode.substring(0, 1).equals("0"))    //Если первая цифра иднентификатора упаковки 0 - код ITF-14
                    {
                        // With the leading 0 removed, the 13 digits are checked exactly like
                        // EAN-13 and compared with the last byte of the full 14; e.g.
                        // 04006381333931 passes.
                        barcode = barcode.substring(1, barcode.length());

                        //Подсчет контрольного числа из первых 12 цифр, и сравение с 13-ой
                        //1) сумма цифр, стоящих на четных позициях, умноженных на три и сумма цифр, стоящих на четных нечетных позициях, вычесть все из 10
                        //2) остаток от деления на 10 дает контрольное число. Если остаток 0, то контрольное число тоже 0
                        sum = 0;
                        for (int i = 2; i < 13; i = i + 2)//Сумма цифр, стоящих на четных позициях умножить на три
                            sum = sum + Integer.parseInt(barcode.substring(i - 1, i));
                        sum = sum * 3;
                        for (int i = 1; i < 13; i = i + 2)//+ сумма цифр, стоящих на четных нечетных позициях, вычесть все из 10
                            sum = sum + Integer.parseInt(barcode.substring(i - 1, i));
                        sum = 10 - (sum % 10);
                        if (sum == 10)
                            sum = 0;

                        if (String.valueOf(sum).charAt(0) == data[data.length - 1])    //Если контрольная сумма верна - установить тип ITF-14
                        {
                            this.markingType = MarkingType.kt_ITF_14;            //Установить тип маркировки (ШК ITF-14)
                            this.tags_13xx.put(this.markingType.getId(), data);            //Добавить код 13xx в хранилище
                            return;
                        }
                    }
                }
            }
        }

        //Если код GS1
        if (data.length != 8 || data.length != 13 || data.length != 14)
        {
            String dataKM = null;

            try {
                dataKM = new String(data, "ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(dataKM))
            {
                // null when any segment has no known AI; the later type checks then run.
                this.km_gs1 = new GS1().разобратьМарку_GS1(data);

                // Both GTIN (01) and serial (21) are required; a code with only one of them falls
                // through to the later checks.
                if (this.km_gs1 != null && this.km_gs1.containsKey("01") && this.km_gs1.containsKey("21"))    //Если есть GTIN и серийный номер
                {
                    //Если нет атрибутов 92 и 93 - это KT_GS1_0
                    //Если есть атрибут 92 или 93 - это KT_GS1_M
                    if ((!this.km_gs1.containsKey("92") && !this.km_gs1.containsKey("93")))
                    {
                        //Установить тип и добавить GTIN и серийный номер в хранилище
                        this.markingType = MarkingType.kt_GS_1_0;

                        // Exact size: GTIN + 4 bytes for the texts "01" and "21" + serial, e.g. 14
                        // + 4 + 13 = 31. array() returns the whole backing array, which matches
                        // the written bytes only because the buffer is filled to capacity.
                        ByteBuffer bb = ByteBuffer.allocate(this.km_gs1.get("01").length + 4 + this.km_gs1.get("21").length);
                        bb.put("01".getBytes(StandardCharsets.US_ASCII));
                        bb.put(this.km_gs1.get("01"));
                        bb.put("21".getBytes(StandardCharsets.US_ASCII));
                        bb.put(this.km_gs1.get("21"));
                        bb.flip();

                        this.tags_13xx.put(this.markingType.getId(), bb.array());		//Добавить код 13xx в хранилище
                        return;
                    }
                    else
                    {
                        //Установить тип и добавить GTIN и серийный номер в хранилище
                        this.markingType = MarkingType.kt_GS_1_M;

                        ByteBuffer bb = ByteBuffer.allocate(this.km_gs1.get("01").length + 4 + this.km_gs1.get("21").length);
                        bb.put("01".getBytes(StandardCharsets.US_ASCII));
                        bb.put(this.km_gs1.get("01"));
                        bb.put("21".getBytes(StandardCharsets.US_ASCII));
                        bb.put(this.km_gs1.get("21"));
                        bb.flip();

                        this.tags_13xx.put(this.markingType.getId(), bb.array());		//Добавить код 13xx в хранилище

                        // Offsets are taken over dataKM, so a leading GS is counted.
                        this.offset_91 = (int) new GS1().получитьСмещениеАтрибута("91", this.dataKM);    //Получить смещение атрибута
                        this.offset_92 = (int) new GS1().получитьСмещениеАтрибута("92", this.dataKM);    //Получить смещение атрибута
                        getControlCodeCM_update(); //Обновить значение контрольной суммы инициализированное в полях класса

                        if (this.km_gs1.containsKey("92"))    //Если в ШК есть 92 атрибут - получить его и декодировать
                        {
                            // 44 Base64 characters decode to 32 bytes: bytes 0..27 are covered by
                            // the CRC32, bytes 28..31 hold it little-endian.
                            if (this.km_gs1.get("92").length == 44)
                            {

                                byte[] data_92;
                                // java.util.Base64 exists only from API 26 (O); older devices use
                                // android.util.Base64. Invalid Base64 makes either decoder throw
                                // IllegalArgumentException out of the constructor.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    data_92 = Base64.getDecoder().decode(this.km_gs1.get("92"));
                                else
                                    data_92 = android.util.Base64.decode(this.km_gs1.get("92"), android.util.Base64.DEFAULT);


                                CRC32 controllerCRC = new CRC32();                        //Объект для расчета контрольной суммы
                                controllerCRC.update(Arrays.copyOfRange(data_92, 0, 28));    //Вычислить контрольную сумму первых 28 байт атрибута 92

                                //Получить сохраненную контрольную сумму в аттрибуте 92
                                int акс_2 = 0;

                                // E.g. bytes 78 56 34 12 are read as 0x12345678.
                                ByteBuffer buf1 = ByteBuffer.allocateDirect(4);
                                buf1.order(ByteOrder.LITTLE_ENDIAN);
                                buf1.put(data_92[28]);
                                buf1.put(data_92[29]);
                                buf1.put(data_92[30]);
                                buf1.put(data_92[31]);
                                buf1.flip();
                                акс_2 = buf1.getInt();
                                byte b1 = data_92[28];
                                byte b2 = data_92[29];
                                byte b3 = data_92[30];
                                byte b4 = data_92[31];

                                // getValue is an unsigned 32-bit value held in a long; casting to
                                // int keeps the same bits, so it compares equal to the signed
                                // getInt result.
                                if (акс_2 == (int) controllerCRC.getValue())    //Если контрольная сумма корректна
                                    this.crc_valid = true;
                                else
                                    this.crc_valid = false;



                                if (this.crc_valid)
                                    this.markCodeType = 3; //Код защищен КЛЮЧОМ и КОНТРОЛЬНОЙ СУММОЙ (корректно)


                                if (!this.crc_valid)
                                    this.markCodeType = 4; //Код защищен КЛЮЧОМ и КОНТРОЛЬНОЙ СУММОЙ (НЕкорректно)

                            }
                            else if (this.km_gs1.get("92").length == 88)
                                this.markCodeType = 2; //Код защищен КЛЮЧОМ (СИГНАТУРОЙ)
                        }
                        // A code with AI 93 but no 92 ends here with markCodeType 0.
                        return;
                    }

                }

            }

        }



        //Если код КМК
        if (!new String(data, 0, 2).equals("01") && data.length == 29)
        {
            // Reached only when the GS1 check did not return; a code starting with "01" never
            // becomes КМК, МИ or EGAIS. data needs at least 2 bytes here, or new String(data, 0,
            // 2) throws.
            this.markingType = MarkingType.kt_KMK;
            this.tags_13xx.put(this.markingType.getId(), data);
            getControlCodeCM_update(); //Обновить значение контрольной суммы инициализированное в полях класса
            // The level is set from the length alone; no checksum is verified.
            this.markCodeType = 1; //Код защищен КОНТРОЛЬНОЙ СУММОЙ
            return;
        }

        //Если код МИ (M_I)
        if (!new String(data, 0, 2).equals("01") && data.length == 20 &&
                new String(data, 2, 1).equals("-") &&
                new String(data, 9, 1).equals("-"))
        {
            // Matched by 20 bytes with '-' at indices 2 and 9.
            this.markingType = MarkingType.kt_MI;
            this.tags_13xx.put(this.markingType.getId(), data);
            return;
        }

        //Если код EGAIS 2.0
        if (!new String(data, 0, 2).equals("01") && data.length == 68)
        {
            this.markingType = MarkingType.kt_EGAIS_2_0;
            // Stores bytes 9..31, 23 bytes.
            this.tags_13xx.put(this.markingType.getId(), Arrays.copyOfRange(data, 9, 32));
            return;
        }

        //Если код EGAIS 3.0
        if (!new String(data, 0, 2).equals("01") && data.length == 150)
        {
            this.markingType = MarkingType.kt_EGAIS_3_0;
            // Stores the first 15 bytes.
            this.tags_13xx.put(this.markingType.getId(), Arrays.copyOfRange(data, 0, 15));
            return;
        }

        //Тип кода не определен
        this.markingType = MarkingType.kt_None;
        // At most 33 bytes are stored: a 33-byte code is kept whole, longer ones are cut to
        // indices 0..32.
        if (data.length > 32)
            this.tags_13xx.put(this.markingType.getId(), Arrays.copyOfRange(data, 0, 33));
        else
            this.tags_13xx.put(this.markingType.getId(), data);
        getControlCodeCM_update(); //Обновить значение контрольной суммы инициализированное в полях класса
    }


    /**
     * Вернуть признак корректности расчета контрольной суммы
     */
    public boolean isCrc_valid()
    {
        return this.crc_valid;
    }

    /**
     * Вернуть массив бадт 2D кода
     */
    public byte[] getDataKM()
    {
        // Returns the internal copy itself, so changes by the caller alter this object.
        return dataKM;
    }

    /**
     * Вернуть смещение от 0 аттрибута 91
     */
    public int getOffset_91()
    {
        return offset_91;
    }

    /**
     * Вернуть смешение от 0 аттрибута 92
     */
    public int getOffset_92()
    {
        return offset_92;
    }

    /**
     * Вернуть массив с данными аттрибутов GS1
     */
    public Map<String, byte[]> getKm_gs1()
    {
        // null when parsing failed or was not attempted; may be non-null for a non-GS1 type when
        // the parse succeeded without both 01 and 21.
        return km_gs1;
    }


    /**
     * Вернуть тип 2D кода
     */
    public MarkingType getMarkingType()
    {
        return markingType;
    }

    /**
     * Вернуть уровень защищенности данных:
     * 0 - без признаков защиты;
     * 1 - код защищен КОНТРОЛЬНОЙ СУММОЙ;
     * 2 - код защищен КЛЮЧОМ;
     * 3 - код защищен КЛЮЧОМ и КОНТРОЛЬНОЙ СУММОЙ (корректно);
     * 4 - код защищен КЛЮЧОМ и КОНТРОЛЬНОЙ СУММОЙ (НЕкорректно)*/
    public int getMarkCodeType()    {
        return markCodeType;
    }

    /**
     * Вернуть сохраненные данные по коду тега 13xx
     */
    public byte[] getTags_13xx(int id) {
        // Returns null for any id other than getMarkingType().getId().
        return tags_13xx.get(id);
    }

    /**
     * Вернуть контрольную сумму кода
     */
    public String getControlCodeCM()
    {
        return controlCodeCM;
    }

    /**
     * Обновить значение контрольной суммы инициализированное в полях класса
     */
    private void getControlCodeCM_update()
    {
        // E.g. a CRC32 value of 3632233996 gives "3996"; values under 10000 are kept as they are,
        // without zero padding.
        CRC32 controllerCRC = new CRC32();
        controllerCRC.update(this.dataKM);
        String s = String.valueOf(controllerCRC.getValue());

        if (s.length() > 4)
            s = s.substring(s.length()-4);

        this.controlCodeCM = s;
    }

}
