/*
 * Stand-in for the fiscal core app of the Mercury 105Ф terminal (package ru.telrotor.cashbox.core):
 * the one service that answers the action ICashboxAidlInterface12, which the SDK's
 * CashboxCoreService finds with queryIntentServices and binds to. It keeps the state of a fiscal
 * register itself: registration, fiscal drive (documents with number and fiscal sign), shift,
 * receipts and their sums (a marked line prints [М] and its industry requisite), cash in the
 * drawer, settings (OFD/OISM/OKP/print), the paper and the printed lines. Answers are JSON: "" for done, the data object, or {code, message} for an error.
 * FFD version: 1.2 when the versionName of the installed core package holds "3.", else 1.1 (the same
 * rule as AppState.ffdVersionMercury105).
 */
package ru.telrotor.cashbox.core;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import ru.telrotor.cashbox.core.fiscal.aidl.service.ICashboxAidlInterface12;

/**
 * Keeps an in-memory fiscal register behind the AIDL binder. Each binder method is synchronized on
 * the Stub and calls helpers that share the service's fields. The calls are expected in the order
 * processRegister, processOpenSession, receipts, processCloseSession; when that order is broken,
 * готовностьФН and the shift checks return a {code, message} string instead of throwing. Every
 * fiscal document goes through сформировать, which numbers it as the list size plus one, takes a
 * CRC32 as its fiscal sign and hands its lines to печать. While естьБумага is false, those lines
 * wait in недопечатано for continuePrinting.
 */
public class FiscalCoreService extends Service {

    public static final String PACKAGE = "ru.telrotor.cashbox.core";
    public static final int НЕТ_БУМАГИ = 113;
    static final String[] ТИПЫ_ЧЕКА = {"", "ПРИХОД", "ВОЗВРАТ ПРИХОДА", "РАСХОД", "ВОЗВРАТ РАСХОДА"};

    public final String заводскойНомер = "1050000001";
    public final String номерФН = "9999078900001234";

    JSONObject регистрация;
    boolean фнЗакрыт;
    boolean сменаОткрыта;
    int номерСмены;
    int чековВСмене;
    long сменаОткрытаВ;
    final long[] суммыСмены = new long[5];
    /** Наличные в денежном ящике, копейки. */
    public long наличные;
    public final List<Документ> документы = new ArrayList<>();
    JSONObject настройки;
    /** Всё, что вышло на чековую ленту, по строкам. */
    public final List<String> напечатано = new ArrayList<>();
    public boolean естьБумага = true;
    List<String> недопечатано;
    String проверяемаяМарка;
    int результатПроверкиМарки;
    final List<String> принятыеМарки = new ArrayList<>();
    final List<String> уведомления = new ArrayList<>();

    public static class Документ {
        public long номер;
        public String тип;
        public String датаВремя;
        public long фп;
        public int смена;
        public int чек;
        public List<String> строки;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            настройки = new JSONObject()
                    .put("ofdSettings", сеть()).put("oismSettings", сеть()).put("okpSettings", сеть())
                    .put("printSettings", new JSONObject().put("fontSize", 1).put("receiptHeader", "").put("receiptFooter", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject сеть() throws JSONException {
        return new JSONObject().put("HostAddress", "").put("portNumber", 0).put("fiscalTimer", 0).put("connectionTimer", 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    int версияФФД() {
        try {
            String имя = getPackageManager().getPackageInfo(PACKAGE, 0).versionName;
            return имя != null && имя.contains("3.") ? 4 : 3;
        } catch (PackageManager.NameNotFoundException e) {
            return 4;
        }
    }

    static String ошибка(int код, String текст) {
        try {
            return new JSONObject().put("code", код).put("message", текст).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String сейчас() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String руб(long копейки) {
        return String.format(Locale.US, "%d.%02d", копейки / 100, Math.abs(копейки % 100));
    }

    /** null, если ФН готов к фискальным документам, иначе ответ с ошибкой. */
    String готовностьФН() {
        if (регистрация == null) return ошибка(2, "ККТ не зарегистрирована");
        if (фнЗакрыт) return ошибка(3, "Архив ФН закрыт");
        return null;
    }

    /** "" или ошибка нехватки бумаги; ненапечатанное ждёт continuePrinting. */
    String печать(List<String> строки) {
        if (!естьБумага) {
            недопечатано = new ArrayList<>(строки);
            return ошибка(НЕТ_БУМАГИ, "Нет бумаги. Вставьте бумагу и допечатайте документ");
        }
        напечатано.addAll(строки);
        недопечатано = null;
        return "";
    }

    String сформировать(String тип, List<String> строки, int чек, boolean печатать) {
        Документ д = new Документ();
        д.номер = документы.size() + 1;
        д.тип = тип;
        д.датаВремя = сейчас();
        д.смена = номерСмены;
        д.чек = чек;
        CRC32 crc = new CRC32();
        crc.update((д.номер + тип + д.датаВремя + строки + номерФН).getBytes());
        д.фп = crc.getValue();
        List<String> всё = new ArrayList<>();
        всё.add(тип);
        всё.addAll(строки);
        всё.add("ФД: " + д.номер + " ФП: " + д.фп);
        д.строки = всё;
        документы.add(д);
        return печатать ? печать(всё) : "";
    }

    Документ документ(long номер) {
        return номер >= 1 && номер <= документы.size() ? документы.get((int) номер - 1) : null;
    }

    String открытьСмену(String кассир) {
        String е = готовностьФН();
        if (е != null) return е;
        if (сменаОткрыта) return ошибка(22, "Смена уже открыта");
        номерСмены++;
        сменаОткрыта = true;
        сменаОткрытаВ = System.currentTimeMillis();
        чековВСмене = 0;
        Arrays.fill(суммыСмены, 0);
        return сформировать("ОТЧЕТ ОБ ОТКРЫТИИ СМЕНЫ", Arrays.asList("СМЕНА " + номерСмены, "КАССИР " + кассир), 0, true);
    }

    List<String> счётчики() {
        List<String> с = new ArrayList<>();
        с.add("СМЕНА " + номерСмены + (сменаОткрыта ? " ОТКРЫТА" : " ЗАКРЫТА"));
        с.add("ЧЕКОВ ЗА СМЕНУ " + чековВСмене);
        for (int т = 1; т <= 4; т++) с.add(ТИПЫ_ЧЕКА[т] + " " + руб(суммыСмены[т]));
        с.add("НАЛИЧНЫХ В КАССЕ " + руб(наличные));
        return с;
    }

    String закрытьСмену(String кассир, boolean печатать) {
        String е = готовностьФН();
        if (е != null) return е;
        if (!сменаОткрыта) return ошибка(23, "Смена не открыта");
        сменаОткрыта = false;
        List<String> строки = счётчики();
        строки.add("КАССИР " + кассир);
        return сформировать("ОТЧЕТ О ЗАКРЫТИИ СМЕНЫ", строки, 0, печатать);
    }

    /** Кассовый чек или чек коррекции (correction != null). */
    String чек(String checkDataJson, String itemsJson, String correctionJson) throws JSONException {
        String е = готовностьФН();
        if (е != null) return е;
        if (!сменаОткрыта) return ошибка(23, "Смена не открыта");
        if (System.currentTimeMillis() - сменаОткрытаВ > 24L * 3600 * 1000) return ошибка(24, "Смена превысила 24 часа");
        JSONObject чек = new JSONObject(checkDataJson);
        JSONArray позиции = new JSONArray(itemsJson);
        int тип = чек.optInt("calculationType");
        if (тип < 1 || тип > 4) return ошибка(11, "Неверный признак расчета: " + тип);
        int сно = чек.optInt("taxSystem");
        if (Integer.bitCount(сно) != 1 || (регистрация.optInt("orgTaxSystem") & сно) == 0)
            return ошибка(12, "СНО " + сно + " не зарегистрирована в ККТ");
        if (позиции.length() == 0) return ошибка(13, "В чеке нет позиций");
        List<String> строки = new ArrayList<>();
        JSONObject печатьН = настройки.optJSONObject("printSettings");
        if (печатьН != null && !печатьН.optString("receiptHeader").isEmpty()) строки.add(печатьН.optString("receiptHeader"));
        строки.add(ТИПЫ_ЧЕКА[тип]);
        long итог = 0;
        for (int i = 0; i < позиции.length(); i++) {
            JSONObject п = позиции.getJSONObject(i);
            double цена = п.optDouble("price", -1), кол = п.optDouble("quantity", 0);
            if (п.optString("productName").isEmpty() || цена < 0 || кол <= 0)
                return ошибка(14, "Неверные данные позиции " + (i + 1));
            long сумма = Math.round(цена * кол * 100);
            итог += сумма;
            строки.add(п.getString("productName"));
            строки.add("  " + кол + " x " + руб(Math.round(цена * 100)) + " = " + руб(сумма));
            JSONObject марка = п.optJSONObject("checkMarkingCode");
            if (марка != null && марка.optJSONArray("MarkFull") != null && марка.optJSONArray("MarkFull").length() > 0) строки.add("  [М]");
            JSONArray отраслевые = п.optJSONArray("indAttribute");
            for (int к = 0; отраслевые != null && к < отраслевые.length(); к++)
                строки.add("  ОТРАСЛЕВОЙ РЕКВИЗИТ " + отраслевые.getJSONObject(к).optString("idFOIV") + " " + отраслевые.getJSONObject(к).optString("value"));
        }
        long нал = чек.optLong("payCash"), безнал = чек.optLong("payElectron"),
                прочие = чек.optLong("payDeposit") + чек.optLong("payCredit") + чек.optLong("payBarter");
        if (нал + безнал + прочие < итог) return ошибка(15, "Сумма оплаты меньше итога чека " + руб(итог));
        if (безнал + прочие > итог) return ошибка(16, "Безналичная оплата больше итога чека");
        long сдача = нал + безнал + прочие - итог;
        long вКассу = нал - сдача;
        boolean выдача = тип == 2 || тип == 3;
        if (выдача && вКассу > наличные) return ошибка(17, "Недостаточно наличных в кассе: " + руб(наличные));
        строки.add("ИТОГ " + руб(итог));
        if (нал > 0) строки.add("НАЛИЧНЫМИ " + руб(нал));
        if (безнал > 0) строки.add("БЕЗНАЛИЧНЫМИ " + руб(безнал));
        if (прочие > 0) строки.add("ИНЫЕ ФОРМЫ ОПЛАТЫ " + руб(прочие));
        if (сдача > 0) строки.add("СДАЧА " + руб(сдача));
        if (correctionJson != null) {
            JSONObject к = new JSONObject(correctionJson);
            String основание = к.optString("docNumber", "");
            if (к.optInt("correctionType") == 1 && основание.isEmpty())
                return ошибка(18, "Не указан номер предписания");
            строки.add(к.optInt("correctionType") == 1 ? "ПО ПРЕДПИСАНИЮ " + основание : "САМОСТОЯТЕЛЬНО");
            строки.add("ДАТА ДОКУМЕНТА ОСНОВАНИЯ " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(к.optLong("docDate") * 1000)));
        }
        if (!чек.optString("cashier").isEmpty()) строки.add("КАССИР " + чек.optString("cashier"));
        if (!чек.optString("userMailOrPhone").isEmpty()) строки.add("ПОКУПАТЕЛЬ " + чек.optString("userMailOrPhone"));
        JSONArray фрагменты = чек.optJSONArray("fragments");
        for (int i = 0; фрагменты != null && i < фрагменты.length(); i++) строки.add(фрагменты.getJSONObject(i).optString("text"));
        if (печатьН != null && !печатьН.optString("receiptFooter").isEmpty()) строки.add(печатьН.optString("receiptFooter"));

        наличные += выдача ? -вКассу : вКассу;
        чековВСмене++;
        суммыСмены[тип] += итог;
        принятыеМарки.clear();
        return сформировать(correctionJson != null ? "КАССОВЫЙ ЧЕК КОРРЕКЦИИ" : "КАССОВЫЙ ЧЕК", строки, чековВСмене,
                !чек.optBoolean("noPrinting"));
    }

    String выплата(long сумма, List<String> доп) {
        String е = готовностьФН();
        if (е != null) return е;
        if (сумма <= 0) return ошибка(19, "Сумма должна быть больше нуля");
        if (сумма > наличные) return ошибка(20, "Сумма выплаты больше наличных в кассе: " + руб(наличные));
        наличные -= сумма;
        List<String> с = new ArrayList<>(Arrays.asList("ВЫПЛАТА", "СУММА " + руб(сумма)));
        с.addAll(доп);
        return печать(с);
    }

    String внесение(long сумма, List<String> доп) {
        String е = готовностьФН();
        if (е != null) return е;
        if (сумма <= 0) return ошибка(19, "Сумма должна быть больше нуля");
        наличные += сумма;
        List<String> с = new ArrayList<>(Arrays.asList("ВНЕСЕНИЕ", "СУММА " + руб(сумма)));
        с.addAll(доп);
        return печать(с);
    }

    String копия(Документ д, String заголовок) {
        List<String> с = new ArrayList<>();
        с.add(заголовок);
        с.addAll(д.строки);
        return печать(с);
    }

    String устройство() throws JSONException {
        JSONObject и = new JSONObject()
                .put("canWork", регистрация != null && !фнЗакрыт)
                .put("deviceSerial", заводскойНомер).put("fiscalSerial", номерФН)
                .put("hasFiscalStorage", true).put("registered", регистрация != null).put("closed", фнЗакрыт)
                .put("sessionNumber", номерСмены).put("lastDocumentNumber", документы.size())
                .put("versionSupported", 4).put("versionRegistered", версияФФД())
                .put("innStored", регистрация != null ? регистрация.optString("orgInn") : "")
                .put("rnmStored", регистрация != null ? регистрация.optString("rnm") : "")
                .put("sessionIsOpen", сменаОткрыта).put("modelName", "Меркурий-105Ф")
                .put("versionCoreName", версияФФД() == 4 ? "3.0" : "2.0").put("versionCoreCode", версияФФД());
        if (!документы.isEmpty()) {
            Документ д = документы.get(документы.size() - 1);
            и.put("lastDocumentFiscalData", new JSONObject().put("fd", д.номер).put("fpd", д.фп)
                    .put("session", д.смена).put("receipt", д.чек).put("datetime", д.датаВремя));
        }
        return и.toString();
    }

    String проверитьМарку(String cmd) throws JSONException {
        if (версияФФД() != 4) return ошибка(1, "Команда не поддерживается в ФФД 1.1");
        JSONArray байты = new JSONObject(cmd).optJSONArray("MarkFull");
        if (байты == null || байты.length() == 0) return ошибка(30, "Нет кода маркировки");
        byte[] b = new byte[байты.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) байты.getInt(i);
        String марка = new String(b);
        if (!марка.startsWith("01") || марка.length() < 18 || !марка.startsWith("21", 16))
            return ошибка(31, "Неверный формат кода маркировки");
        int gs = марка.indexOf((char) 29);
        String кодМарки = gs > 0 ? марка.substring(0, gs) : марка;
        boolean естьКриптохвост = марка.contains((char) 29 + "93");
        JSONObject оисм = настройки.optJSONObject("oismSettings");
        boolean онлайн = оисм != null && !оисм.optString("HostAddress").isEmpty() && оисм.optInt("portNumber") != 0;
        проверяемаяМарка = кодМарки;
        результатПроверкиМарки = 1 | (естьКриптохвост ? 2 : 0) | (онлайн ? 4 | 8 : 0);
        return new JSONObject().put("OnlineCheckRun", онлайн).put("OnlineCheckNotRunErr", онлайн ? 0 : 2)
                .put("MarkCode", байты(кодМарки)).put("MarkCodeType", 5).put("ProdCodeType", 1)
                .put("ProdCode", байты(марка.substring(2, 16))).put("FNCheckRes", 1).put("FNCheckVal", естьКриптохвост ? 1 : 0)
                .toString();
    }

    static JSONArray байты(String s) {
        JSONArray a = new JSONArray();
        for (byte b : s.getBytes()) a.put(b);
        return a;
    }

    private final ICashboxAidlInterface12.Stub binder = new ICashboxAidlInterface12.Stub() {
        @Override public void init() { }

        @Override public synchronized String processRegister(String registerData) {
            try {
                JSONObject р = new JSONObject(registerData);
                if (фнЗакрыт) return ошибка(3, "Архив ФН закрыт");
                if (сменаОткрыта) return ошибка(21, "Закройте смену");
                if (р.optString("orgInn").isEmpty() || р.optString("rnm").isEmpty() || р.optInt("orgTaxSystem") == 0)
                    return ошибка(10, "Не заполнены ИНН, РНМ или СНО");
                String тип = регистрация == null ? "ОТЧЕТ О РЕГИСТРАЦИИ" : "ОТЧЕТ ОБ ИЗМЕНЕНИИ ПАРАМЕТРОВ РЕГИСТРАЦИИ";
                регистрация = р;
                return сформировать(тип, Arrays.asList(р.optString("orgName"), "ИНН " + р.optString("orgInn"),
                        "РН ККТ " + р.optString("rnm"), "СНО " + р.optInt("orgTaxSystem")), 0, true);
            } catch (JSONException e) {
                return ошибка(9, "Неверные данные: " + e.getMessage());
            }
        }

        @Override public synchronized String processOpenSession(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr, boolean printDoc) {
            return открытьСмену(userName);
        }

        @Override public synchronized String processCloseSession(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr, boolean printDoc) {
            return закрытьСмену(userName, true);
        }

        @Override public synchronized String processPrintCheck(String checkData, String checkItems) {
            try {
                return чек(checkData, checkItems, null);
            } catch (JSONException e) {
                return ошибка(9, "Неверные данные: " + e.getMessage());
            }
        }

        @Override public synchronized String processPrintCheckCorrection(String checkData, String checkItems, String correctionInfo) {
            try {
                return чек(checkData, checkItems, correctionInfo);
            } catch (JSONException e) {
                return ошибка(9, "Неверные данные: " + e.getMessage());
            }
        }

        @Override public synchronized String processCalculationReport(String cashier, String cashierRequisite, String cashierInn, String addData) {
            String е = готовностьФН();
            if (е != null) return е;
            return сформировать("ОТЧЕТ О ТЕКУЩЕМ СОСТОЯНИИ РАСЧЕТОВ",
                    Arrays.asList("НЕПЕРЕДАННЫХ ФД " + документы.size(), "КАССИР " + cashier), 0, true);
        }

        @Override public synchronized String getDeviceInfo() {
            try {
                return устройство();
            } catch (JSONException e) {
                return ошибка(9, e.getMessage());
            }
        }

        @Override public synchronized String getRegisterData() {
            return регистрация != null ? регистрация.toString() : "";
        }

        @Override public synchronized String processCloseFiscalDocument(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr) {
            String е = готовностьФН();
            if (е != null) return е;
            if (сменаОткрыта) return ошибка(21, "Закройте смену");
            String ответ = сформировать("ОТЧЕТ О ЗАКРЫТИИ ФН", Arrays.asList("КАССИР " + userName), 0, true);
            фнЗакрыт = true;
            return ответ;
        }

        @Override public synchronized String processOfdTicketFiscalDocument(long number) {
            if (документ(number) == null) return ошибка(25, "Документ " + number + " не найден в ФН");
            return ошибка(26, "Квитанция ОФД на документ " + number + " не получена: нет связи с ОФД");
        }

        @Override public synchronized String processAnyReportFiscalDocument(long number, boolean fromArchive) {
            Документ д = документ(number);
            if (д == null) return ошибка(25, "Документ " + number + " не найден в ФН");
            return копия(д, fromArchive ? "КОПИЯ ИЗ АРХИВА ФН" : "КОПИЯ");
        }

        @Override public synchronized String processRegistrationReportShortDocument(long number) {
            long n = 0;
            for (Документ д : документы) {
                if (д.тип.startsWith("ОТЧЕТ О") && д.тип.contains("РЕГИСТРАЦИИ") && ++n == number)
                    return копия(д, "КОПИЯ ОТЧЕТА О РЕГИСТРАЦИИ");
            }
            return ошибка(27, "Отчета о регистрации № " + number + " нет");
        }

        @Override public synchronized String readSettings() {
            return настройки.toString();
        }

        @Override public synchronized String saveSettings(String settings) {
            try {
                JSONObject н = new JSONObject(settings);
                for (String раздел : new String[]{"ofdSettings", "oismSettings", "okpSettings"}) {
                    JSONObject с = н.optJSONObject(раздел);
                    if (с == null) continue;
                    if (с.optInt("portNumber") < 0 || с.optInt("portNumber") > 65535 || с.optInt("fiscalTimer") < 0 || с.optInt("connectionTimer") < 0)
                        return ошибка(28, "Неверные настройки " + раздел);
                }
                for (String раздел : new String[]{"ofdSettings", "oismSettings", "okpSettings", "printSettings"}) {
                    if (н.optJSONObject(раздел) != null) настройки.put(раздел, н.getJSONObject(раздел));
                }
                return "";
            } catch (JSONException e) {
                return ошибка(9, "Неверные данные: " + e.getMessage());
            }
        }

        @Override public synchronized String processClearFiscal() {
            if (сменаОткрыта) return ошибка(21, "Закройте смену");
            документы.clear();
            регистрация = null;
            фнЗакрыт = false;
            номерСмены = 0;
            наличные = 0;
            return печать(Arrays.asList("СБРОС ФН ВЫПОЛНЕН"));
        }

        @Override public synchronized String diagnosticReport() {
            JSONObject офд = настройки.optJSONObject("ofdSettings");
            List<String> с = new ArrayList<>(Arrays.asList("ДИАГНОСТИЧЕСКИЙ ОТЧЕТ", "ЗН ККТ " + заводскойНомер, "ФН " + номерФН,
                    регистрация != null ? "ККТ ЗАРЕГИСТРИРОВАНА" : "ККТ НЕ ЗАРЕГИСТРИРОВАНА", "ФФД " + (версияФФД() == 4 ? "1.2" : "1.1"),
                    "ДОКУМЕНТОВ В ФН " + документы.size(),
                    "ОФД " + (офд != null && !офд.optString("HostAddress").isEmpty() ? офд.optString("HostAddress") + ":" + офд.optInt("portNumber") : "НЕ НАСТРОЕН")));
            return печать(с);
        }

        @Override public synchronized String continuePrinting() {
            if (недопечатано == null) return ошибка(29, "Нет прерванной печати");
            return печать(недопечатано);
        }

        @Override public synchronized String incomingCash(long sum) {
            return внесение(sum, new ArrayList<>());
        }

        @Override public synchronized String extractCash(long sum) {
            return выплата(sum, new ArrayList<>());
        }

        @Override public synchronized String incomingCashExt(long sum, String cashDesk, String userName) {
            return внесение(sum, Arrays.asList("КАССА " + cashDesk, "КАССИР " + userName));
        }

        @Override public synchronized String extractCashExt(long sum, String cashDesk, String userName) {
            return выплата(sum, Arrays.asList("КАССА " + cashDesk, "КАССИР " + userName));
        }

        @Override public synchronized String xReport() {
            String е = готовностьФН();
            if (е != null) return е;
            List<String> с = счётчики();
            с.add(0, "X-ОТЧЕТ");
            return печать(с);
        }

        @Override public synchronized String makeEncashment() {
            long сумма = наличные;
            наличные = 0;
            return печать(Arrays.asList("ИНКАССАЦИЯ", "СУММА " + руб(сумма)));
        }

        @Override public synchronized String printFragments(String fragments) {
            try {
                JSONArray ф = new JSONArray(fragments);
                List<String> с = new ArrayList<>();
                for (int i = 0; i < ф.length(); i++) {
                    JSONObject f = ф.getJSONObject(i);
                    с.add(f.optBoolean("isQRCode") ? "[QR] " + f.optString("text") : f.optString("text"));
                }
                return печать(с);
            } catch (JSONException e) {
                return ошибка(9, "Неверные данные: " + e.getMessage());
            }
        }

        @Override public synchronized String getSessionStateNow() {
            try {
                return new JSONObject().put("sessionNumber", номерСмены)
                        .put("mustBeClosed", сменаОткрыта && System.currentTimeMillis() - сменаОткрытаВ > 24L * 3600 * 1000)
                        .put("mustBeOpened", !сменаОткрыта).put("errorCode", 0).toString();
            } catch (JSONException e) {
                return ошибка(9, e.getMessage());
            }
        }

        @Override public synchronized String getInformationExchangeState() {
            try {
                JSONObject о = new JSONObject().put("state", 0).put("readingState", false)
                        .put("documentsCount", документы.size()).put("documentNumber", документы.isEmpty() ? 0 : 1);
                if (!документы.isEmpty()) о.put("firstDocumentDateTime", документы.get(0).датаВремя);
                return о.toString();
            } catch (JSONException e) {
                return ошибка(9, e.getMessage());
            }
        }

        @Override public synchronized String processCloseSessionAutoEncashment(String userName, String cashier, boolean unixDate, boolean needPrint) {
            if (!сменаОткрыта) return ошибка(23, "Смена не открыта");
            String инкассация = makeEncashment();
            if (!инкассация.isEmpty()) return инкассация;
            return закрытьСмену(userName, needPrint);
        }

        @Override public synchronized String getCurrentMoneyValue() {
            return "{\"cashValue\":" + наличные + "}";
        }

        @Override public synchronized String checkMarkingCode(String code) {
            try {
                return проверитьМарку(code);
            } catch (JSONException e) {
                return ошибка(9, "Неверные данные: " + e.getMessage());
            }
        }

        @Override public synchronized String getMarkingCodeCheckResult() {
            if (проверяемаяМарка == null) return ошибка(32, "Нет проверяемого кода маркировки");
            try {
                return new JSONObject().put("StatusOISMAnswer", (результатПроверкиМарки & 4) != 0 ? 1 : 0)
                        .put("MarkReqCode", 0).put("MarkReqRes", 0).put("MarkCheckRes", результатПроверкиМарки)
                        .put("ProcessingMode", 0).put("MarkCodeType", 5).put("MarkCode", байты(проверяемаяМарка))
                        .put("Completed", true).toString();
            } catch (JSONException e) {
                return ошибка(9, e.getMessage());
            }
        }

        @Override public synchronized String acceptMarkingCode() {
            if (проверяемаяМарка == null) return ошибка(32, "Нет проверяемого кода маркировки");
            принятыеМарки.add(проверяемаяМарка);
            if ((результатПроверкиМарки & 4) == 0) уведомления.add(проверяемаяМарка);
            проверяемаяМарка = null;
            return String.valueOf(результатПроверкиМарки);
        }

        @Override public synchronized String rejectMarkingCode() {
            проверяемаяМарка = null;
            return "";
        }

        @Override public synchronized String clearMarkingCodeValidationTable() {
            принятыеМарки.clear();
            return "";
        }

        @Override public synchronized String generateNotificationsOffline() {
            return уведомления.isEmpty() ? "" : JSONObject.quote(String.join("\n", уведомления));
        }

        @Override public synchronized String confirmationNotificationsOffline(String notifications) {
            if (notifications != null) уведомления.removeAll(Arrays.asList(notifications.split("\n")));
            return "";
        }
    };
}
