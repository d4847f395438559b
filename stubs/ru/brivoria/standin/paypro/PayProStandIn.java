/*
 * Stand-in for the PayPro acquiring app (package ru.telrotor.cashless_paypro, versionCode 168 and up),
 * the other program that Oplata and CashlessPayments start with ACTION_VIEW
 * incotexposlite://cashbox.emoney and the extra "action":
 *   purchase (extra "amount", kopecks) — takes the card payment: RESULT_OK with "receipt" (JSON of the
 *     bank slip: terminal, check number, card, amounts, status...), or RESULT_CANCELED with "message"
 *     and "code" when the terminal is not logged in or the customer cancels on the PIN pad;
 *   getAuthStatus — RESULT_OK with "currentAuthStatus";
 *   openAuthScreen — the cashier logs the terminal in with the bank: RESULT_OK;
 *   openSettingsScreen — the terminal's settings screen, closed by the cashier: RESULT_OK.
 * It keeps its state as the app would between starts (logged in or not, the last check number, the
 * payments made). A run registers it on the device under the PayPro package with that intent filter
 * and hands its result back to the caller, as Android does between two apps.
 */
package ru.brivoria.standin.paypro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PayProStandIn extends Activity {
    public static final String PACKAGE = "ru.telrotor.cashless_paypro";
    public static final String TERMINAL = "10300512";

    public static boolean авторизован;
    /** The customer presses "Отмена" on the PIN pad at the next purchase. */
    public static boolean покупательОтменит;
    /** The card the customer presents. */
    public static String карта = "**** **** **** 4417";
    public static int номерЧека;
    public static boolean открытыНастройки;
    /** Payments taken, in kopecks. */
    public static final List<Long> оплаты = Collections.synchronizedList(new ArrayList<>());

    public static void сброс() {
        авторизован = false;
        покупательОтменит = false;
        номерЧека = 0;
        открытыНастройки = false;
        оплаты.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent запрос = getIntent();
        String action = запрос.getStringExtra("action");
        Intent ответ = new Intent();
        int код = RESULT_OK;
        switch (action == null ? "" : action) {
            case "purchase": {
                long сумма = запрос.getIntExtra("amount", 0);
                if (!авторизован) {
                    код = отказ(ответ, "1", "Терминал не авторизован в банке");
                } else if (сумма <= 0) {
                    код = отказ(ответ, "2", "Неверная сумма");
                } else if (покупательОтменит) {
                    покупательОтменит = false;
                    код = отказ(ответ, "3", "Операция отменена покупателем");
                } else {
                    оплаты.add(сумма);
                    ответ.putExtra("receipt", чек(сумма).toString());
                }
                break;
            }
            case "getAuthStatus":
                ответ.putExtra("currentAuthStatus", авторизован);
                break;
            case "openAuthScreen":
                авторизован = true;
                break;
            case "openSettingsScreen":
                открытыНастройки = true;
                break;
            default:
                код = отказ(ответ, "4", "Неизвестная операция: " + action);
        }
        setResult(код, ответ);
        finish();
    }

    private static int отказ(Intent ответ, String код, String сообщение) {
        ответ.putExtra("code", код);
        ответ.putExtra("message", сообщение);
        return RESULT_CANCELED;
    }

    private static JsonObject чек(long сумма) {
        String рубли = String.format(Locale.ROOT, "%d.%02d", сумма / 100, сумма % 100);
        номерЧека++;
        JsonObject ч = new JsonObject();
        ч.addProperty("bankAndMerchantName", "ПАО БАНК\nООО Ромашка");
        ч.addProperty("merchantPhone", "+7 495 000-00-00");
        ч.addProperty("dateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT).format(new Date()));
        ч.addProperty("terminalId", TERMINAL);
        ч.addProperty("checkInvoice", String.format(Locale.ROOT, "%04d", номерЧека));
        ч.addProperty("verifyCode", String.format(Locale.ROOT, "%06d", (номерЧека * 7919) % 1_000_000));
        ч.addProperty("card", карта);
        ч.addProperty("AID", "A0000006581010");
        ч.addProperty("rrn", String.format(Locale.ROOT, "%012d", 400_000_000L + номерЧека));
        ч.addProperty("APN", "MIR");
        ч.addProperty("TVR", "0000000000");
        ч.addProperty("TSI", "E800");
        ч.addProperty("operationType", "Оплата");
        ч.addProperty("totalAmount", рубли);
        ч.addProperty("commission", "0.00");
        ч.addProperty("status", "ОДОБРЕНО");
        return ч;
    }
}
