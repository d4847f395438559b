/*
 * Pairs a MercuryStandIn with a driver from KKT_Manager, wired to it the way the settings fragment
 * does, then exposes what the register recorded. Tests call reset first, build a rig with a
 * protocol number, connect with tcp or serial, and fill AppState.Товары with line. They then pay
 * with sell and read back requests and commands; close undoes the link and stops the server.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.brivoria.mecr_pos_lite.serial_usb.MySerial;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Manager;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_2XX;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_3XX;
import ru.brivoria.standin.mercury.MercuryStandIn;

/** A Mercury stand-in and a driver set up on it the way the settings fragment does it. */
class MercuryRig implements AutoCloseable {
    final MercuryStandIn standIn;
    final int port;
    KKT kkt;

    /** Resets the shared state the drivers rely on; opens the app database. */
    static void reset() {
        // Clears the drivers' static holders and any link left by an earlier test, since static
        // state outlives a test instance.
        KKT_Mercury_3XX.holder = null;
        KKT_Mercury_2XX.holder = null;
        AppState.Serial_KKT = null;
        AppState.bluetoothSocket = null;
        AppState.Товары.clear();
        AppState.ТипЧека_Код = 0;
        AppState.EGAIS_setting.Активность = false;
        AppState.ПоУмолчанию_id_МДЛП = "";
        Context ctx = RuntimeEnvironment.getApplication();
        // The database is opened only once and reused by every later reset.
        if (AppState.db == null) {
            AppState.setFileDirAppHome(ctx);
            AppState.db = new DB(ctx);
            AppState.db.open();
        }
    }

    MercuryRig(int протокол) throws IOException {
        standIn = new MercuryStandIn(протокол);
        // Every link in this class uses the port that start returns.
        port = standIn.start(0);
    }

    /** The driver of this name on the stand-in's TCP port. */
    KKT tcp(String name) {
        kkt = new KKT_Manager().getKKT_byName(name);
        // Interface 3 uses the TCP address and port parameters set next.
        kkt.ИнтерфейсУстановить(3);
        kkt.УстановитьПараметр("TCP_ip", "127.0.0.1");
        kkt.УстановитьПараметр("TCP_port", "" + port);
        AppState.kkt.TekKKT = kkt;
        return kkt;
    }

    /** The driver of this name on the USB serial port cabled to the stand-in. */
    KKT serial(String name) throws IOException {
        // The USB shadow is cabled to the port before MySerial connects, so the serial connection
        // can find it.
        ShadowUsbLink.подключить(port);
        kkt = new KKT_Manager().getKKT_byName(name);
        kkt.ИнтерфейсУстановить(1);
        AppState.kkt.TekKKT = kkt;
        AppState.Serial_KKT = new MySerial();
        AppState.Serial_KKT.connect(RuntimeEnvironment.getApplication(), null, true);
        return kkt;
    }

    static ReceiptItem line(String name, int nds, double price, double qty) {
        // Lines are numbered from 1 in the order added, and the sum is price*qty: one line at 300
        // gives 300.
        return new ReceiptItem(AppState.Товары.size() + 1, 1, 4, 0, name, nds, 0, price, qty, price * qty, 0, "шт", 0, false,
                0, 0, false, false, "", "", 0, 0, false, null, null, 0, false);
    }

    /** ПробитьЧек with the receipt in AppState.Товары, its arguments shaped as Oplata shapes them. */
    ErrMessage sell(long cash, long ecash) throws Exception {
        JSONObject cashier = new JSONObject().put("КассирФИО", "Иванова А.").put("КассирИНН", "");
        // The receipt type comes from AppState.ТипЧека_Код, so a test sets it before sell. Amounts
        // are in hundredths: 30000 pays 300.
        JSONObject params = new JSONObject().put("ТипЧека_Код", AppState.ТипЧека_Код).put("СНО_Код", 0).put("Покупатель", "")
                .put("ДопРеквизитЧека", "").put("Кассир", cashier).put("чекКоррекции", false);
        JSONObject pay = new JSONObject().put("cash", cash).put("ecash", ecash).put("prepayment", 0L).put("credit", 0L).put("consideration", 0L);
        JSONObject other = new JSONObject().put("Оплата", pay).put("РеквизитыПокупателя", "").put("произвольнаяСтрока", "").put("InternetSale", 0);
        return kkt.ПробитьЧек(params.toString(), "", other.toString());
    }

    @SuppressWarnings("unchecked")
    <T> List<T> requests(int command) {
        // Unchecked cast: the caller picks the message type, and a wrong choice fails with
        // ClassCastException only when an element is used.
        return (List<T>) (List<?>) standIn.касса.запросы(command);
    }

    List<Integer> commands() {
        // Returns a copy, so a list a test has saved does not change as the rig records more
        // commands.
        return new ArrayList<>(standIn.касса.команды());
    }

    @Override
    public void close() throws IOException {
        // The driver is disconnected first, then the serial port and the USB shadow, and the
        // server is stopped last.
        if (kkt != null) kkt.Отключиться_от_ККТ();
        if (AppState.Serial_KKT != null) AppState.Serial_KKT.disconnect();
        AppState.Serial_KKT = null;
        ShadowUsbLink.отключить();
        standIn.close();
    }
}
