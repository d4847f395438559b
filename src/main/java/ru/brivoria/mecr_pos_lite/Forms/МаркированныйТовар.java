/*
 * Turns a scanned or typed marking code into a cheque line for a marked product. ДобавитьПоМарке
 * finds the product by the GTIN inside the code, and ЗапроситьМарку asks for the code after the
 * product was found another way; both hand the open product cursor to Проверка. Проверка shows a
 * progress dialog and runs the ГИС МТ and register checks on a background thread. Back on the main
 * thread it refuses, warns, or shows the register result and lets the cashier confirm. From then
 * on the cursor belongs to this flow: the refusal and cancel paths close it, and ВЧек passes it on
 * in AppState.данныеДобТовара before opening AddTovar.
 */
package ru.brivoria.mecr_pos_lite.Forms;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import ru.brivoria.mecr_pos_lite.AppState;
import ru.brivoria.mecr_pos_lite.DB;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.ProhibitionOfSale;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.marking.Marking;
import ru.brivoria.mecr_pos_lite.marking.MarkingType;
import ru.brivoria.mecr_pos_lite.marking.Marking_old;

/**
 * Добавление маркированного товара с главного экрана. Отсканированный код маркировки разбирается
 * (Marking_old по стране ККТ, Marking по типу кода), проверяется в ГИС МТ в разрешительном режиме
 * (ProhibitionOfSale, при его недоступности — в ЛМ ЧЗ по настройкам) и, на ККТ ФФД 1.2, самой ККТ
 * (ПроверитьКодМаркировки, ПолучитьРезультатОнлайнПроверкиМарки, ПодтверждениеОперацииС_Маркой).
 * Результаты уходят в строку чека через AppState.данныеДобТовара: марка, результат проверки ККТ и
 * ответ ГИС МТ (reqId, reqTimestamp — отраслевой реквизит). Марки ЕГАИС (68 и 150 символов) ни в ГИС
 * МТ, ни на ККТ не проверяются: они уходят в УТМ при пробитии чека.
 */
public class МаркированныйТовар {

    /** Признак маркированного товара в справочнике. */
    public static boolean Маркирован(Cursor товар) {
        // Reads the flag column of the current row, so the cursor must already be positioned; only
        // the value 1 counts as marked.
        return товар.getInt(товар.getColumnIndex(DB.PROD_MARKED_SIGN)) == 1;
    }

    /** Байты кода, как их даёт сканер: текст \u001d — разделитель GS. */
    static byte[] байты(String код) {
        return код.replace("\\u001d", "\u001d").getBytes(StandardCharsets.US_ASCII);
    }

    /** Является ли введённая строка кодом маркировки (правила страны текущей ККТ); код товара или штрихкод короче. */
    public static boolean ЭтоМарка(String код) {
        // The length test short-circuits, so strings of 13 characters or fewer, such as an EAN-13
        // barcode, never reach the parser.
        return код.length() > 13 && new Marking_old().getMarking().ЭтоМарка(байты(код));
    }

    /** Код маркировки отсканирован: товар ищется по его коду товара (GTIN). */
    public static void ДобавитьПоМарке(AppCompatActivity activity, String марка) {
        // An empty GTIN means the code could not be parsed; the product query still runs, so there
        // is always a cursor to close below.
        String кодТовара = new Marking_old().getMarking().получитьКодТовара(байты(марка));
        Cursor товар = AppState.db.ПолучитьТовар(кодТовара);
        // An unparsed code and an unknown product both end here with error 3040; the cursor is
        // closed because nothing else will own it.
        if (кодТовара.equals("") || !товар.moveToFirst()) {
            товар.close();
            new ErrMessage(3040, "Товар для кода маркировки \"" + марка + "\" не найден").showAlertDialog(activity);
            return;
        }
        // The scanned code also serves as the entered code, since the product was found through
        // it.
        new Проверка(activity, товар, марка, марка).execute();
    }

    /** Найден маркированный товар по коду или штрихкоду: нужен его код маркировки. */
    public static void ЗапроситьМарку(AppCompatActivity activity, Cursor товар, String введенныйКод) {
        View вид = View.inflate(activity, R.layout.alert_dialog_kod_shtrih, null);
        EditText ввод = вид.findViewById(R.id.input_text);
        new AlertDialog.Builder(activity)
                .setTitle("Отсканируйте код маркировки")
                .setView(вид)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> {
                    // Trimmed before validation, so leading or trailing spaces do not count toward
                    // the length test.
                    String марка = ввод.getText().toString().trim();
                    // An input that is not a marking code closes the cursor and shows a refusal;
                    // the dialog is not reopened, so the cashier must start over.
                    if (!ЭтоМарка(марка)) {
                        товар.close();
                        Отказ(activity, "Неверный код маркировки", "\"" + марка + "\" не является кодом маркировки");
                        return;
                    }
                    // Here the entered code is the product code or barcode that found the product,
                    // kept apart from the marking code.
                    new Проверка(activity, товар, марка, введенныйКод).execute();
                })
                .setNegativeButton("Отмена", (dialog, which) -> товар.close())
                .show();
    }

    /** Окно alert_dialog_marka_error: что не так и почему. */
    static AlertDialog.Builder ОкноОшибки(AppCompatActivity activity, String строка1, String строка2) {
        // Returns the builder without buttons or show(), so each caller adds its own choices;
        // setCancelable(false) forces one of those buttons to be pressed.
        View вид = View.inflate(activity, R.layout.alert_dialog_marka_error, null);
        ((TextView) вид.findViewById(R.id.OffLine_stroka1)).setText(строка1);
        ((TextView) вид.findViewById(R.id.OffLine_stroka2)).setText(строка2);
        return new AlertDialog.Builder(activity).setTitle(R.string.МаркированныйТовар).setView(вид).setCancelable(false);
    }

    /**
     * Plain refusal: the single button only dismisses the window.
     */
    static void Отказ(AppCompatActivity activity, String строка1, String строка2) {
        ОкноОшибки(activity, строка1, строка2).setPositiveButton("OK", null).show();
    }

    /** Проверки кода в фоне; по их итогу товар открывается в редакторе строки или в продаже отказано. */
    static class Проверка extends AsyncTask<Void, Void, Void> {
        private final AppCompatActivity activity;
        private final Cursor товар;
        private final String марка, введенныйКод;
        private final ProhibitionOfSale запретПродаж;
        /**
         * Both are fixed at construction. ГИС МТ is skipped when the service is off or emergency
         * mode is on. продаватьПриОшибке lets a service error or warning still allow the sale.
         */
        private final boolean проверятьВ_ГИС_МТ, продаватьПриОшибке;
        private ProgressDialog progressDialog;

        // итог проверок
        private String отказ, причина;           // продажа запрещена
        private String предупреждение;          // продажа разрешена, но ГИС МТ не ответил
        private JSONObject ответГИСМТ;          // reqId и reqTimestamp
        private JSONObject результатККТ;        // для строки чека (ФФД 1.2)
        /**
         * Whether the register started an online check, and its error code when it did not; both
         * only shape the result dialog.
         */
        private boolean онлайнПроверка;
        private int ошибкаОнлайн;

        Проверка(AppCompatActivity activity, Cursor товар, String марка, String введенныйКод) {
            this.activity = activity;
            this.товар = товар;
            this.марка = марка;
            this.введенныйКод = введенныйКод;
            // настройки службы читаются в главном потоке (через экран настроек маркировки)
            this.запретПродаж = new ProhibitionOfSale(activity);
            проверятьВ_ГИС_МТ = запретПродаж.isServiceEnabled() && !запретПродаж.getSetting().emergencyMode;
            продаватьПриОшибке = запретПродаж.isSellForError();
        }

        @Override
        protected void onPreExecute() {
            // Non-cancellable, so the cashier cannot act until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.МаркированныйТовар);
            progressDialog.setMessage("Проверка кода маркировки...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Reads an integer column of the current product row by its name.
         */
        private int поле(String имя) {
            return товар.getInt(товар.getColumnIndex(имя));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Normalised text of the code, with real GS characters; both checks send this form.
            String код = new String(байты(марка), StandardCharsets.US_ASCII);
            MarkingType тип = new Marking(байты(марка)).getMarkingType();
            // Returning with every result field still null makes onPostExecute go straight to
            // ВЧек.
            if (тип == MarkingType.kt_EGAIS_2_0 || тип == MarkingType.kt_EGAIS_3_0) return null;
            // A refusal from ГИС МТ stops here, before the register is asked.
            if (!ПроверкаВ_ГИС_МТ(код)) return null;
            // Below version 4 результатККТ stays null, so the line goes to the cheque without a
            // confirmation dialog.
            if (AppState.kkt.TekKKT.getFfdVersion() >= 4) ПроверкаНаККТ(код);
            return null;
        }

        /** Разрешительный режим; false — продажа запрещена. */
        private boolean ПроверкаВ_ГИС_МТ(String код) {
            // When the check is off, returns true without sending a request.
            if (!проверятьВ_ГИС_МТ) return true;
            // The price is multiplied by 100 and rounded: 99.99 × 100 gives 9998.999…, which
            // Math.round turns into 9999 rather than truncating it to 9998.
            int цена = (int) Math.round(товар.getDouble(товар.getColumnIndex(DB.PROD_PRICE)) * 100);
            запретПродаж.codesCheck(new String[]{код}, AppState.kkt.fnNum, цена);
            // Waits by polling isWork every 50 ms; an interrupt during the wait becomes a refusal.
            while (запретПродаж.isWork()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    отказ = "Проверка кода маркировки прервана";
                    return false;
                }
            }
            int ответ = запретПродаж.getCodeAnswer();
            // Code 0 allows the sale. reqId and reqTimestamp are kept for the cheque line, and a
            // JSON failure only drops them.
            if (ответ == 0) {
                try {
                    ответГИСМТ = new JSONObject().put("reqId", запретПродаж.getReqId()).put("reqTimestamp", запретПродаж.getReqTimestamp());
                } catch (JSONException e) {
                    ответГИСМТ = null;
                }
                return true;
            }
            // A service error or warning allows the sale only when selling on error is enabled;
            // the answer text becomes the warning shown before adding.
            if ((ответ == ProhibitionOfSale.ERROR_SERVICE || ответ == ProhibitionOfSale.ERROR_WARNING) && продаватьПриОшибке) {
                предупреждение = запретПродаж.getAnswer();
                return true;
            }
            // Every other code refuses; a null or empty answer is replaced by a generic
            // "unavailable" message.
            отказ = "Продажа запрещена";
            причина = запретПродаж.getAnswer() == null || запретПродаж.getAnswer().equals("")
                    ? "Сервис проверки кодов маркировки недоступен" : запретПродаж.getAnswer();
            return false;
        }

        /** Проверка кода на ККТ ФФД 1.2; драйвер без неё (3000) пропускается. */
        private void ПроверкаНаККТ(String код) {
            JSONObject запрос = new JSONObject();
            // For a partially marked product with PROD_PARTS_IN_MARKED 10, the request carries
            // FractUp 1 and FractDown 10; a whole product sends 0 and 0.
            boolean частичный = поле(DB.PROD_IS_PART_MARKED) == 1;
            try {
                запрос.put("MarkFull", код)
                        .put("PROD_TYPE", поле(DB.PROD_TYPE))
                        .put("PROD_IS_PART_MARKED", поле(DB.PROD_IS_PART_MARKED))
                        .put("PROD_PARTS_IN_MARKED", поле(DB.PROD_PARTS_IN_MARKED))
                        .put("Count", 1000)
                        .put("FractUp", частичный ? 1 : 0)
                        .put("FractDown", частичный ? поле(DB.PROD_PARTS_IN_MARKED) : 0)
                        .put("MEASURE_QUANTITY", поле(DB.PROD_MEASURE_QUANTITY));
            } catch (JSONException e) {
                // If the request cannot be built, the register check is skipped and результатККТ
                // stays null.
                return;
            }
            ErrMessage проверка = AppState.kkt.TekKKT.ПроверитьКодМаркировки(запрос);
            // Leaving результатККТ null here sends the product straight to ВЧек with no
            // confirmation dialog.
            if (проверка.KOD == 3000) return;
            if (проверка.KOD != 0) {
                отказ = "Ошибка проверки кода маркировки на ККТ (" + проверка.KOD + ")";
                причина = проверка.Message;
                return;
            }
            try {
                JSONObject ответ = new JSONObject(проверка.InputStringFromKKT);
                // The cheque-line result starts with the code and then gets the local check
                // fields. Of StatusPlanned, FractUp and FractDown, it takes only those the
                // register returned.
                результатККТ = new JSONObject().put("MarkFull", код);
                Добавить(результатККТ, ответ.optJSONObject("CheckLocal"));
                for (String имя : new String[]{"StatusPlanned", "FractUp", "FractDown"})
                    if (ответ.has(имя)) результатККТ.put(имя, ответ.get(имя));
                // optBoolean and optInt give false and 0 when the register omits these keys.
                онлайнПроверка = ответ.optBoolean("OnlineCheckRun");
                ошибкаОнлайн = ответ.optInt("OnlineCheckNotRunErr");
                if (онлайнПроверка) {
                    ErrMessage онлайн;
                    // The online result is polled for up to 60 seconds. While the register answers
                    // 1016, the thread sleeps 500 ms and asks again, so about 120 attempts at
                    // most. Any other code, or 1016 after the deadline, leaves the loop.
                    long конец = System.currentTimeMillis() + 60_000;
                    do {
                        онлайн = AppState.kkt.TekKKT.ПолучитьРезультатОнлайнПроверкиМарки();
                        if (онлайн.KOD == 1016) Thread.sleep(500);
                    } while (онлайн.KOD == 1016 && System.currentTimeMillis() < конец);
                    // A non-zero final code refuses the sale, including 1016 still returned at the
                    // deadline.
                    if (онлайн.KOD != 0) {
                        отказ = "Ошибка онлайн проверки кода маркировки (" + онлайн.KOD + ")";
                        причина = онлайн.Message;
                        return;
                    }
                    // CheckResult keys are merged over the local ones, so for a shared key the
                    // online value wins.
                    Добавить(результатККТ, new JSONObject(онлайн.InputStringFromKKT).optJSONObject("CheckResult"));
                }
            } catch (JSONException | InterruptedException e) {
                отказ = "Ошибка проверки кода маркировки на ККТ";
                причина = e.getMessage();
            }
        }

        /**
         * Copies every key of что into куда, overwriting duplicates; a null section is ignored.
         */
        private static void Добавить(JSONObject куда, JSONObject что) throws JSONException {
            if (что == null) return;
            for (Iterator<String> i = что.keys(); i.hasNext(); ) {
                String имя = i.next();
                куда.put(имя, что.get(имя));
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread; the progress dialog is dismissed before any outcome window
            // appears.
            progressDialog.dismiss();
            // A refusal takes priority over any result or warning gathered earlier.
            if (отказ != null) {
                товар.close();
                Отказ(activity, отказ, причина);
                return;
            }
            // Without a register result, either a ГИС МТ warning is shown with the choice to
            // continue, or the product goes straight to the line editor.
            if (результатККТ == null) {
                if (предупреждение != null)
                    ОкноОшибки(activity, "Код маркировки не проверен в ГИС МТ", предупреждение)
                            .setPositiveButton("Продолжить", (d, w) -> ВЧек())
                            .setNegativeButton("Отмена", (d, w) -> товар.close()).show();
                else ВЧек();
                return;
            }
            AlertDialog.Builder окно;
            // MarkCheckRes is read as bit flags and is 0 when absent. The values 2 and 8 drive two
            // of the lines below, and the mask 10 needs both: 10 gives "завершена", while 2 alone
            // gives "с замечаниями".
            int результат = результатККТ.optInt("MarkCheckRes");
            if (онлайнПроверка) {
                View вид = View.inflate(activity, R.layout.alert_dialog_marka, null);
                ((TextView) вид.findViewById(R.id.OnLine_stroka1)).setText("Код: " + new Marking_old().getMarking().получитьКодТовара_И_Серию(марка));
                ((TextView) вид.findViewById(R.id.OnLine_stroka2)).setText("Проверка КП в ФН: " + ((результат & 2) != 0 ? "положительная" : "отрицательная"));
                ((TextView) вид.findViewById(R.id.OnLine_stroka3)).setText("Ответ ОИСМ: " + (результатККТ.optInt("StatusOISMAnswer") == 1 ? "получен" : "не получен"));
                ((TextView) вид.findViewById(R.id.OnLine_stroka4)).setText("Статус товара: " + ((результат & 8) != 0 ? "корректен" : "некорректен"));
                ((TextView) вид.findViewById(R.id.OnLine_zavershena)).setText((результат & 10) == 10 ? "Проверка завершена" : "Проверка завершена с замечаниями");
                окно = new AlertDialog.Builder(activity).setTitle(R.string.МаркированныйТовар).setView(вид).setCancelable(false);
            } else {
                // Without an online check, the window shows the register's reason code and whether
                // the FN check ran, plus any ГИС МТ warning on a second line.
                окно = ОкноОшибки(activity, "Онлайн проверка кода не выполнена (" + ошибкаОнлайн + ")",
                        "Проверка КП в ФН: " + (результатККТ.optInt("FNCheckRes") == 1 ? "выполнена" : "не выполнена")
                                + (предупреждение != null ? "\n" + предупреждение : ""));
            }
            // Both branches end the same way: adding goes through Подтвердить, and cancelling
            // closes the cursor.
            окно.setPositiveButton("Добавить в чек", (d, w) -> Подтвердить())
                    .setNegativeButton("Отмена", (d, w) -> товар.close()).show();
        }

        /** Учёт марки в ККТ, затем строка в чек. */
        private void Подтвердить() {
            // The register call runs off the main thread; its answer is handled on the main thread
            // in onPostExecute.
            new AsyncTask<Void, Void, ErrMessage>() {
                @Override
                protected ErrMessage doInBackground(Void... voids) {
                    return AppState.kkt.TekKKT.ПодтверждениеОперацииС_Маркой();
                }

                @Override
                protected void onPostExecute(ErrMessage ответ) {
                    // A failed confirmation shows the register's error and closes the cursor, so
                    // nothing reaches the cheque.
                    if (ответ.KOD != 0) {
                        товар.close();
                        ответ.showAlertDialog(activity);
                        return;
                    }
                    try {
                        // The confirmed MarkCheckRes replaces the checked one; if the reply lacks
                        // it, the earlier value is written back.
                        результатККТ.put("MarkCheckRes", new JSONObject(ответ.InputStringFromKKT).optInt("MarkCheckRes", результатККТ.optInt("MarkCheckRes")));
                    } catch (JSONException e) {
                        // остаётся результат проверки
                    }
                    ВЧек();
                }
            }.execute();
        }

        private void ВЧек() {
            // A partially marked product passes its parts count, otherwise 1; PROD_PARTS_IN_MARKED
            // 10 gives 10.
            int частей = поле(DB.PROD_IS_PART_MARKED) == 1 ? поле(DB.PROD_PARTS_IN_MARKED) : 1;
            // The cursor is handed over in this shared AppState field instead of being closed
            // here.
            AppState.данныеДобТовара = new AppState.БуфТовара(товар, true, 0.0, марка, введенныйКод, частей, результатККТ, 1, ответГИСМТ);
            activity.startActivity(new Intent(activity, AddTovar.class));
        }
    }
}
