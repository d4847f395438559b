/*
 * Stand-in for the fiscal part of a Mercury 115/130/180/185Ф register behind MercuryStandIn: the
 * FR-mode commands 101-121 in the protobuf messages of the app (EcrFr3ModeVt for protocol 10,
 * EcrFrModeVt for protocol 2, EcrCommon for the version). It keeps sessions, the shift, the open
 * receipt, receipt and fiscal-document counters, the shift totals and the cash drawer, and refuses
 * what a register refuses in its state (no shift: 474, receipt open: 72, ...). Every request is
 * kept in журнал, every printed line in лента.
 */
package ru.brivoria.standin.mercury;

import com.google.protobuf.ByteString;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import vert.vcom.proto.EcrCommon;

public class MercuryRegister {

    static final Charset CP1251 = Charset.forName("windows-1251");

    /** 10 — FFD 1.2 (pipes 80/90), 2 — FFD 1.05 (pipes 60/70). */
    public final int протокол;
    /** VerProto of GET_ECR_VER: major << 16 | minor << 8 | build. */
    public volatile int версияПО;
    public String модель = "Меркурий-185Ф";
    public String заводскойНомер = "0000000001";
    public String номерФН = "9999078900000001";
    public int[] системыНалогообложения = {0, 1};
    public String пароль = "0";

    public static class Принятое {
        public final int команда;
        public final Object запрос;

        Принятое(int команда, Object запрос) {
            this.команда = команда;
            this.запрос = запрос;
        }
    }

    public final List<Принятое> журнал = new ArrayList<>();
    public final List<String> лента = new ArrayList<>();

    private final Set<String> сессии = new HashSet<>();
    private int последняяСессия;
    public boolean сменаОткрыта;
    public int номерСмены;
    public int номерФД;
    public int чековЗаСмену;
    public long продажиЗаСмену, наличнымиЗаСмену, безналичнымиЗаСмену, наличныхВКассе;
    private Чек чек;
    private String марка;

    private static class Чек {
        int тип, номер;
        long сумма;
        int позиций;
    }

    private static class Отказ extends Exception {
        final int код;

        Отказ(int код, String текст) {
            super(текст);
            this.код = код;
        }
    }

    public MercuryRegister(int протокол) {
        this.протокол = протокол;
        версияПО = протокол == 10 ? (10 << 16) | 3 : (2 << 16) | (1 << 8) | 2;
    }

    boolean свойКанал(int pipe) {
        return pipe == (протокол == 10 ? 80 : 60);
    }

    public synchronized List<Object> запросы(int команда) {
        List<Object> r = new ArrayList<>();
        for (Принятое п : журнал) if (п.команда == команда) r.add(п.запрос);
        return r;
    }

    public synchronized List<Integer> команды() {
        List<Integer> r = new ArrayList<>();
        for (Принятое п : журнал) r.add(п.команда);
        return r;
    }

    synchronized byte[] версия() {
        журнал.add(new Принятое(1, null));
        return EcrCommon.PrAnswGetEcrVer_T.newBuilder()
                .setErr(EcrCommon.PrError_T.newBuilder().setCode(0).setMessage(ByteString.copyFrom("", CP1251)))
                .setVerProto(версияПО)
                .setEcrModelNameStr(ByteString.copyFrom(модель, CP1251))
                .setEcrFwVerStr(ByteString.copyFrom((версияПО >> 16) + "." + ((версияПО >> 8) & 0xFF) + "." + (версияПО & 0xFF), CP1251))
                .setEcrFwBuildDateTimeStr(ByteString.copyFrom("2024-01-15 10:00", CP1251))
                .setEcrFwBuild(версияПО & 0xFF)
                .setEcrLocalStr(ByteString.copyFrom("RU", CP1251))
                .setEcrCodePageStr(ByteString.copyFrom("1251", CP1251))
                .build().toByteArray();
    }

    private static final String[][] СООБЩЕНИЯ = {
            {"101", "PrCmdSessionOpen", "PrAnswSessionOpen"},
            {"102", "PrCmdCommonSession", "PrAnswCommon"},
            {"103", "PrCmdShiftOpen", "PrAnswShiftOpen"},
            {"104", "PrCmdShiftClose", "PrAnswShiftClose"},
            {"105", "PrCmdTicketOpen", "PrAnswTicketOpen"},
            {"106", "PrCmdTicketOper", "PrAnswTicketOper"},
            {"107", "PrCmdTicketClose", "PrAnswTicketClose"},
            {"108", "PrCmdCommonSession", "PrAnswCommon"},
            {"109", "PrCmdCommonSession", "PrAnswGetTableParamKKT"},
            {"110", "PrCmdCommonSession", "PrAnswGetStatusKKT"},
            {"111", "PrCmdCommonSessionParam", "PrAnswRepCurStatOfSettl"},
            {"113", "PrCmdPrintTextString", "PrAnswCommon"},
            {"114", "PrCmdPrintBarcode", "PrAnswCommon"},
            {"116", "PrCmdPrintXReport", "PrAnswCommon"},
            {"118", "PrCmdCheckMarkingCode", "PrAnswCheckMarkingCode"},
            {"119", "PrCmdCommonSession", "PrAnswGetMarkingCodeCheckResult"},
            {"121", "PrCmdCommonSession", "PrAnswAcceptMarkingCode"},
    };

    private Class<?> класс(String имя) throws ClassNotFoundException {
        return Class.forName(протокол == 10 ? "vert.vcom.proto3.EcrFr3ModeVt$" + имя : "vert.vcom.proto.EcrFrModeVt$" + имя);
    }

    /** Carries out one FR command; returns the serialized answer with the request's RequestID. */
    synchronized byte[] выполнить(int команда, byte[] данные) {
        try {
            String[] имена = null;
            for (String[] с : СООБЩЕНИЯ) if (Integer.parseInt(с[0]) == команда) имена = с;
            if (имена == null || (протокол != 10 && команда >= 118) || (протокол == 10 && команда == 111)) {
                Object ответ = новый(класс("PrAnswCommon"));
                ошибка(ответ, 3, "Неизвестная команда");
                return собрать(ответ);
            }
            Object запрос = класс(имена[1]).getMethod("parseFrom", byte[].class).invoke(null, (Object) данные);
            журнал.add(new Принятое(команда, запрос));
            Object ответ = новый(класс(имена[2]));
            try {
                выполнить(команда, запрос, ответ);
                ошибка(ответ, 0, "");
            } catch (Отказ о) {
                ответ = новый(класс(имена[2]));
                ошибка(ответ, о.код, о.getMessage());
            }
            Object параметры = есть(запрос, "QueryParams") ? взять(запрос, "QueryParams") : запрос;
            задать(ответ, "RequestID", взять(параметры, "RequestID"));
            return собрать(ответ);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void выполнить(int команда, Object запрос, Object ответ) throws Exception {
        if (команда == 101) {
            if ((int) взять(запрос, "UserNum") != 1 || !пароль.equals(текст(запрос, "UserPasswd")))
                throw new Отказ(1, "Неверный пароль");
            String id = "S" + (++последняяСессия);
            сессии.add(id);
            задать(ответ, "SessionID", id);
            return;
        }
        Object параметры = есть(запрос, "QueryParams") ? взять(запрос, "QueryParams") : запрос;
        String сессия = текст(параметры, "SessionID");
        if (!сессии.contains(сессия)) throw new Отказ(2, "Сессия не открыта");
        switch (команда) {
            case 102:
                сессии.remove(сессия);
                break;
            case 103: {
                if (сменаОткрыта) throw new Отказ(475, "Смена уже открыта");
                сменаОткрыта = true;
                номерСмены++;
                чековЗаСмену = 0;
                продажиЗаСмену = наличнымиЗаСмену = безналичнымиЗаСмену = 0;
                номерФД++;
                лента.add("ОТКРЫТИЕ СМЕНЫ " + номерСмены + " КАССИР " + текст(взять(параметры, "UserParam"), "CashierName"));
                Object р = результат(ответ, "ShiftOpenResult");
                задать(р, "ShiftDateTime", сейчас());
                задать(р, "ShiftNumber", номерСмены);
                задать(р, "ShiftDocNum", номерФД);
                задать(р, "FiscalSign", признак(номерФД, 0));
                задать(ответ, "ShiftState", 1);
                вложить(ответ, "ShiftOpenResult", р);
                break;
            }
            case 104: {
                нуженСмена();
                if (чек != null) throw new Отказ(72, "Чек открыт");
                сменаОткрыта = false;
                номерФД++;
                лента.add("ЗАКРЫТИЕ СМЕНЫ " + номерСмены + " ЧЕКОВ " + чековЗаСмену + " ПРОДАЖИ " + продажиЗаСмену);
                Object р = результат(ответ, "ShiftCloseResult");
                задать(р, "ShiftDateTime", сейчас());
                задать(р, "ShiftNumber", номерСмены);
                задать(р, "ShiftDocNum", номерФД);
                задать(р, "FiscalSign", признак(номерФД, продажиЗаСмену));
                задать(р, "NumberOfChecks", чековЗаСмену);
                задать(р, "NumberOfDocuments", номерФД);
                задать(р, "CashBalance", наличныхВКассе);
                if (протокол == 10) {
                    Object продажи = вложенный(вложенный(р, "CountersShift"), "Sale");
                    задать(продажи, "Count", чековЗаСмену);
                    задать(продажи, "Sum", продажиЗаСмену);
                    задать(продажи, "CashPayment", наличнымиЗаСмену);
                    задать(продажи, "CardPayment", безналичнымиЗаСмену);
                    Object счётчики = вложенный(р, "CountersShift");
                    задать(счётчики, "Count", чековЗаСмену);
                    задать(счётчики, "Sale", продажи);
                    задать(р, "CountersShift", счётчики);
                } else {
                    задать(р, "CountersType1", продажиЗаСмену);
                }
                задать(ответ, "ShiftState", 0);
                вложить(ответ, "ShiftCloseResult", р);
                break;
            }
            case 105: {
                нуженСмена();
                if (чек != null) throw new Отказ(72, "Чек открыт");
                int тип = (int) взять(запрос, "PaymentType");
                int сно = (int) взять(запрос, "TaxVariant");
                if (тип < 1 || тип > 8) throw new Отказ(4, "Неверный тип чека");
                boolean зарегистрирована = false;
                for (int с : системыНалогообложения) зарегистрирована |= с == сно;
                if (!зарегистрирована) throw new Отказ(5, "СНО не зарегистрирована");
                чек = new Чек();
                чек.тип = тип;
                чек.номер = чековЗаСмену + 1;
                Object р = результат(ответ, "TicketOpenResult");
                задать(р, "CheckNumber", чек.номер);
                задать(р, "ShiftNumber", номерСмены);
                вложить(ответ, "TicketOpenResult", р);
                break;
            }
            case 106: {
                if (чек == null) throw new Отказ(71, "Чек не открыт");
                long количество = ((Number) взять(запрос, "Count")).longValue();
                long сумма = ((Number) взять(запрос, "SumWithDiscount")).longValue();
                if (количество <= 0 || сумма < 0 || текст(запрос, "Name").isEmpty())
                    throw new Отказ(6, "Неверные данные позиции");
                чек.сумма += сумма;
                чек.позиций++;
                лента.add(текст(запрос, "Name") + " " + взять(запрос, "Price") + " x " + количество + " = " + сумма);
                задать(ответ, "CheckNumber", чек.номер);
                задать(ответ, "SessionNumber", номерСмены);
                задать(ответ, "CheckSum", чек.сумма);
                задать(ответ, "GoodsNum", чек.позиций);
                задать(ответ, "GoodsSum", сумма);
                задать(ответ, "TaxSum", 0L);
                break;
            }
            case 107: {
                if (чек == null) throw new Отказ(71, "Чек не открыт");
                Object оплата = взять(запрос, "Payments");
                long наличные = (long) взять(оплата, "Cash");
                long безналичные = (long) взять(оплата, "ElectronicPayment") + (long) взять(оплата, "AdvancePayment")
                        + (long) взять(оплата, "Credit") + (long) взять(оплата, "CashProvision");
                if (безналичные > чек.сумма) throw new Отказ(74, "Безналичная оплата больше суммы чека");
                if (наличные + безналичные < чек.сумма) throw new Отказ(73, "Сумма оплаты меньше суммы чека");
                long сдача = наличные + безналичные - чек.сумма;
                int знак = чек.тип == 1 || чек.тип == 4 || чек.тип == 5 || чек.тип == 8 ? 1 : -1;
                наличныхВКассе += знак * (наличные - сдача);
                чековЗаСмену++;
                if (знак > 0) {
                    продажиЗаСмену += чек.сумма;
                    наличнымиЗаСмену += наличные - сдача;
                    безналичнымиЗаСмену += безналичные;
                }
                номерФД++;
                лента.add("ИТОГ " + чек.сумма + " НАЛИЧНЫМИ " + наличные + " СДАЧА " + сдача + " ФД " + номерФД);
                Object р = результат(ответ, "TicketCloseResult");
                задать(р, "CheckNumber", чек.номер);
                задать(р, "ShiftNumber", номерСмены);
                задать(р, "FDocDataTime", сейчас());
                задать(р, "FiscalDocNum", номерФД);
                задать(р, "FiscalSign", признак(номерФД, чек.сумма));
                if (протокол == 10) задать(р, "ChangeSum", сдача);
                вложить(ответ, "TicketCloseResult", р);
                чек = null;
                break;
            }
            case 108:
                if (чек == null) throw new Отказ(71, "Чек не открыт");
                лента.add("ЧЕК АННУЛИРОВАН");
                чек = null;
                break;
            case 109:
                параметры(ответ);
                break;
            case 110:
                задать(ответ, "KKTDate", сейчас());
                // Paper is always reported present here, whatever has been printed, whereas a real
                // register reports what its paper sensor shows.
                задать(ответ, "PaperPresence", true);
                задать(ответ, "ShiftState", сменаОткрыта ? 1 : 0);
                задать(ответ, "ShiftNumber", номерСмены);
                задать(ответ, "CheckIsOpen", чек != null);
                задать(ответ, "LastDocNum", номерФД);
                задать(ответ, "CheckLastNum", чековЗаСмену);
                задать(ответ, "FNSerialNumber", номерФН);
                задать(ответ, "CashBalance", наличныхВКассе);
                break;
            case 111:
                номерФД++;
                лента.add("ОТЧЕТ О ТЕКУЩЕМ СОСТОЯНИИ РАСЧЕТОВ ФД " + номерФД);
                задать(ответ, "ShiftState", сменаОткрыта ? 1 : 0);
                задать(ответ, "ShiftNumber", номерСмены);
                задать(ответ, "LastDocNum", номерФД);
                задать(ответ, "FiscalSign", признак(номерФД, 0));
                задать(ответ, "NumberOfDocuments", номерФД);
                задать(ответ, "FNSerialNumber", номерФН);
                задать(ответ, "CashBalance", наличныхВКассе);
                break;
            case 113:
                лента.add(текст(запрос, "Text"));
                break;
            case 114:
                лента.add("ШК " + текст(запрос, "Barcode"));
                break;
            case 116:
                if (чек != null) throw new Отказ(72, "Чек открыт");
                лента.add("X-ОТЧЕТ СМЕНА " + номерСмены + (сменаОткрыта ? " ОТКРЫТА" : " ЗАКРЫТА")
                        + " ЧЕКОВ " + чековЗаСмену + " ПРОДАЖИ " + продажиЗаСмену + " В КАССЕ " + наличныхВКассе);
                break;
            case 118: {
                марка = ((ByteString) взять(запрос, "MarkFull")).toString("ascii");
                // Every marking code passes here: the local result is fixed at 1 and the online
                // result at 15 for any code, with no request sent out, whereas a real register's
                // results depend on the code and on the online answer.
                задать(ответ, "OnlineCheckRun", true);
                Object локально = вложенный(ответ, "CheckLocal");
                задать(локально, "MarkCode", марка);
                задать(локально, "FNCheckRes", 1);
                задать(ответ, "CheckLocal", локально);
                break;
            }
            case 119: {
                if (марка == null) throw new Отказ(8, "Нет проверяемой марки");
                Object р = вложенный(ответ, "CheckResult");
                задать(р, "StatusOISMAnswer", 1);
                задать(р, "MarkCheckRes", 15);
                задать(р, "MarkCode", марка);
                задать(ответ, "CheckResult", р);
                break;
            }
            case 121:
                if (марка == null) throw new Отказ(8, "Нет проверяемой марки");
                задать(ответ, "MarkCheckRes", 15);
                марка = null;
                break;
        }
    }

    private void параметры(Object ответ) throws Exception {
        задать(ответ, "KKTSerialNumber", заводскойНомер);
        задать(ответ, "Model", модель);
        задать(ответ, "FirmwareVersion", (версияПО >> 16) + "." + ((версияПО >> 8) & 0xFF) + "." + (версияПО & 0xFF));
        // The firmware date is the current time on each call here, whereas a real register reports
        // the fixed build date of its firmware.
        задать(ответ, "FirmwareDate", сейчас());
        задать(ответ, "KKTDate", сейчас());
        задать(ответ, "FNSerialNumber", номерФН);
        задать(ответ, "MaxGoodsSum", 99999999L);
        задать(ответ, "MaxCheckSum", 99999999L);
        задать(ответ, "MaxGoodsQty", 99999);
        StringBuilder сно = new StringBuilder();
        if (протокол == 10) {
            задать(ответ, "FFDVersionFN", 4);
            задать(ответ, "FFDVersionKKT", 4);
            Object рег = вложенный(ответ, "RegParams");
            задать(рег, "KKTNumber", "0000000001012345");
            задать(рег, "OfflineMode", false);
            for (int с : системыНалогообложения) рег.getClass().getMethod("addTaxVariant", int.class).invoke(рег, с);
            задать(ответ, "RegParams", рег);
        } else {
            for (int с : системыНалогообложения) сно.append(сно.length() > 0 ? "," : "").append(с);
            задать(ответ, "Cpl", "48");
            задать(ответ, "Fiscal", true);
            задать(ответ, "KKTNumber", "0000000001012345");
            задать(ответ, "FFDVersionFN", "1.05");
            задать(ответ, "TaxVariant", сно.toString());
            задать(ответ, "OfflineMode", false);
        }
    }

    private void нуженСмена() throws Отказ {
        if (!сменаОткрыта) throw new Отказ(474, "Смена не открыта");
    }

    /**
     * The fiscal sign here is a CRC-32 of the text "document number:sum", for example "3:0" for
     * the third document at a shift open, whereas a real fiscal drive derives the sign
     * cryptographically with its own key, so these values never match a real register's.
     */
    private static long признак(int фд, long сумма) {
        CRC32 c = new CRC32();
        c.update((фд + ":" + сумма).getBytes(CP1251));
        return c.getValue();
    }

    // --- protocol 10 answers hold their results in a nested message, protocol 2 answers are flat

    private Object результат(Object ответ, String имя) throws Exception {
        return протокол == 10 ? вложенный(ответ, имя) : ответ;
    }

    private void вложить(Object ответ, String имя, Object результат) throws Exception {
        if (протокол == 10) задать(ответ, имя, результат);
    }

    private static EcrCommon.PrDateTime_T.Builder сейчас() {
        Calendar c = Calendar.getInstance();
        return EcrCommon.PrDateTime_T.newBuilder()
                .setDate(EcrCommon.PrDate_T.newBuilder().setYear(c.get(Calendar.YEAR)).setMonth(c.get(Calendar.MONTH) + 1).setDay(c.get(Calendar.DAY_OF_MONTH)))
                .setTime(EcrCommon.PrTime_T.newBuilder().setHour(c.get(Calendar.HOUR_OF_DAY)).setMin(c.get(Calendar.MINUTE)).setSec(c.get(Calendar.SECOND)));
    }

    // --- reflective access, so one code serves both protocols' message classes

    private static Object новый(Class<?> класс) throws Exception {
        return класс.getMethod("newBuilder").invoke(null);
    }

    private static Object вложенный(Object builder, String имя) throws Exception {
        return новый(builder.getClass().getMethod("get" + имя).getReturnType());
    }

    private static void ошибка(Object ответ, int код, String текст) throws Exception {
        задать(ответ, "Err", EcrCommon.PrError_T.newBuilder().setCode(код).setMessage(ByteString.copyFrom(текст, CP1251)));
    }

    private static byte[] собрать(Object builder) throws Exception {
        Object m = builder.getClass().getMethod("build").invoke(builder);
        return (byte[]) m.getClass().getMethod("toByteArray").invoke(m);
    }

    static Object взять(Object m, String имя) throws Exception {
        return m.getClass().getMethod("get" + имя).invoke(m);
    }

    static boolean есть(Object m, String имя) {
        try {
            m.getClass().getMethod("get" + имя);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    static String текст(Object m, String имя) throws Exception {
        return ((ByteString) взять(m, имя)).toString(CP1251);
    }

    static void задать(Object builder, String имя, Object значение) throws Exception {
        for (Method метод : builder.getClass().getMethods()) {
            if (!метод.getName().equals("set" + имя) || метод.getParameterCount() != 1) continue;
            Class<?> т = метод.getParameterTypes()[0];
            Object v = значение;
            if (т == int.class && v instanceof Number) v = ((Number) v).intValue();
            else if (т == long.class && v instanceof Number) v = ((Number) v).longValue();
            else if (т == ByteString.class && v instanceof String) v = ByteString.copyFrom((String) v, CP1251);
            else if (т != boolean.class && !т.isInstance(v)) continue;
            метод.invoke(builder, v);
            return;
        }
        throw new NoSuchMethodException(builder.getClass().getName() + ".set" + имя);
    }
}
