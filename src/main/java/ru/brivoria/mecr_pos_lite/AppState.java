/*
 * Keeps the app's global state in static fields: the current receipt lines and buyer details,
 * device and scanner handles, settings flags and menu availability. It also holds helpers that
 * screens share: buffering barcode keystrokes typed by a scanner, kopeck rounding for discounts
 * and included tax, package lookups, BitSet/int conversion, an input filter and a date-picker
 * click handler. Screens read and write the fields directly, so no method here owns them. Several
 * helpers need fields to be assigned first: context for the date dialog and the service scan,
 * progressBar before the scanner timer runs, and My_item_list before ClearData.
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

import ru.telrotor.cashbox.sdk12.CashboxCoreService;
import ru.brivoria.mecr_pos_lite.KKT.KKT;
import ru.brivoria.mecr_pos_lite.scanner.ScannerHid;
import ru.brivoria.mecr_pos_lite.serial_usb.MySerial;

 public class AppState 
{

    public static CheckingNewVersion newVersion;

    /**
     * Builds the path as the external storage root plus a slash and the app_name string resource;
     * fileDirAppHome stays null until this is called.
     */
    public static void setFileDirAppHome(Context context)
    {
        fileDirAppHome = Environment.getExternalStorageDirectory().getAbsolutePath() + String.format("/%s",context.getResources().getString(R.string.app_name) );
    }

    /**
     * Путь к папке где будем создавать нужные файлы
     */
    public static  String fileDirAppHome ;

    /**
     * Resets the per-receipt state after a receipt is finished or discarded: buyer fields,
     * position counters, agent, receipt type and the item list. Buyer type goes back to -1, the
     * same value the field starts with.
     */
    public static void ClearData(){
        Покупатель_Телефон = "";
        Покупатель_ЭлПочта = "";
        Покупатель_Наименование = "";
        Покупатель_ИНН = "";
        Покупатель_Тип = -1;
        ПоследнийНомерПозиции = 0;
        НомерУдаляемойСтрокиВТаблице = 0;
        Агент = "";
        // removeAll with the list itself empties it in place, so screens holding this same list
        // instance see the change. The adapter must be assigned before this call, because it is
        // notified straight away.
        Товары.removeAll(Товары);
        My_item_list.notifyDataSetChanged();

        ТипЧека_Код = 0;


    }

    /**
     * Every caller gets the same private preferences file, named "Setting"; PM_SETTING names a
     * different key.
     */
    public static SharedPreferences getSharedPreferences(Context context){
      return   context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
    }

    /**
     * Scans the receipt lines in order and stops at the first one whose marking data has one of
     * the two lengths; an empty receipt returns false.
     */
    public static boolean естьТоварыЕГАИСвЧековомБуфере()
    {
        boolean result = false;
        for (int i = 0; i < Товары.size(); i++) {
            // Поддержка двух форматов: длина 68 и 150
            if ( Товары.get(i).ДанныеМаркировки.length() == 68 || Товары.get(i).ДанныеМаркировки.length() == 150  ) {
                result = true;
                break;
            }
        }
        return result;
    }


    public static CashboxCoreService coreService ;
    public static ru.telrotor.cashbox.sdk12.CashboxCoreService coreService12 ;

    public static DB db;

    public static SharedPreferences ФайлНастроек;
    /**
     * Дата С для журнала чеков
     */
    public static String ЖурналЧеков_ДатаС = new SimpleDateFormat("dd.MM.yyyy").format(new GregorianCalendar().getTime());

    /**
     * Дата По для журнала чеков
     */
    public static String ЖурналЧеков_ДатаПо = new SimpleDateFormat("dd.MM.yyyy").format(new GregorianCalendar().getTime());

    public static Context context;
    public static Activity activity;

    public static boolean ЕстьКамераВУстройстве = false;



    public static final String НазваниеККТ_БезККТ = "Без ККТ";
    public static final String НазваниеККТ_VT_2XX = "К1-Ф / АМС-300Ф / Облако-1Ф";
    public static final String НазваниеККТ_Меркурий_105F_12 = "Меркурий 105Ф (1.2)";
    public static final String НазваниеККТ_Меркурий_105F = "Меркурий 105Ф (1.1)";
    public static final String НазваниеККТ_Меркурий_2XX = "Меркурий 115/130/180/185 Ф";
    public static final String НазваниеККТ_Меркурий_3XX = "Меркурий 115/130/180/185 Ф (1.2)";
    public static final String НазваниеККТ_Меркурий_119F = "Меркурий 119Ф (1.2)";
    public static final String НазваниеККТ_Меркурий_UZ = "Меркурий UZ";
    public static final String НазваниеККТ_НеВыбран = "Не Выбран";


    public static boolean ПечататьЧекНаПринтереККТ = true;

    public static MySerial Serial_KKT=null;
    public static MySerial Serial_Scanner=null;


    /**
     * Milliseconds, counted from the first character in the buffer, during which further
     * characters are added to the same scan.
     */
    private static final int ИнтервалДляСканера = 10000;
     public static boolean ПервоначальныйСтартСистемы = true;
     public static boolean ПервоначальнаяПроверкаСовместимостиККТ = false;
     /**
      * Position counters for the receipt table; ClearData sets both back to 0.
      */
     public static int ПоследнийНомерПозиции = 0;
     public static int НомерУдаляемойСтрокиВТаблице = 0;

    public static String Агент = "";
    /**
     * Флаг что нужно сохранить настройки программы
     */
    public static boolean НадоСохранитьНастройки = false;

    public static boolean ЗапросОбОтправкеСообщенияОбОшибке = true;

    public static boolean МожноУдалятьСообщенияОбОшибке = false;

    public static boolean sendOnError = false;

    public static String Покупатель_Телефон = "";
    public static String Покупатель_ЭлПочта = "";
    public static String Покупатель_Наименование = "";
    public static String Покупатель_ИНН = "";
    public static int Покупатель_Тип = -1;
    /**
     * Сумма к оплате
     */
    public static double К_Оплате = 0;


    /** Тип чека
     */
    public static int ТипЧека_Код = 0;

    public static Cursor ТекСтрока;

    public static String ПоУмолчанию_Наименование = "";
    public static int ПоУмолчанию_НДС = -1;  // Дефолтовое значение -1
    public static int ПоУмолчанию_СпособРасчета = -1;
    public static int ПоУмолчанию_ПредметРасчета= -1;
    public static String ПоУмолчанию_КассирФИО = "Кассир";
    public static String ПоУмолчанию_КассирИНН = "";
    public static String ПоУмолчанию_id_МДЛП = "";


    /**
     * Строки текущего чека
     */
    public static List<ReceiptItem> Товары = new ArrayList<>();

    public static long sendMetrica = 0 ;


    public static Handler handlerCloudBaseService = null;

    public static boolean доступКкнопкамПоРаботеС_ФН = false;

    public static boolean ДоступностьМенюЗакрытиеСмены = false;
    public static boolean ДоступностьМенюОткрытияСмены = false;
    public static boolean ДоступностьМенюЖурналЧеков = false;
    public static boolean ДоступностьМенюХ_отчет = false;


    /**
     * Tax tables; получитьСуммуНДС_поКоду looks up tax rates through this instance.
     */
    public static Tabs Таблицы = new Tabs() ;

    public static  ArrayList<Integer> Folder_Stack = new ArrayList<>();

    /**
     * Запрет выходить Назад в Активити временно
     */
    public static boolean ЗапретитьВыходНазад = false;

    public static BluetoothSocket bluetoothSocket = null;
    public  static BluetoothAdapter bluetoothAdapter = null;


    /**
     * Details of the connected register and scanner flags, kept as statics so every screen sees
     * the same connection.
     */
    public static class kkt {
        public static KKT TekKKT = new KKT();
        public static String kktNum    = "";
        public static String fnNum     = "";
        public static String model     = "";
        public static int    интерфейс = 0;
        public static String ВерсияПротокола = "";

        /**
         * Подключен USB-сканер
         */
        public static boolean ПодключенUSB_сканер = false;
        public static boolean ПодключенHID_сканер = false;// подключен хид сканер
        public static String idHidScaner = null;
        public static ScannerHid scannerHid = null;
        public static boolean ПодключенUSB_сканер_ServiceRun = false; // Фоновый режим включен ?
        }

    public static class ledCloudBaseService {
        public static boolean ledOn = false;
        public static boolean ledRed = false;
        public static long time_startRunService = 0;
    }

    public static class EGAIS_setting{
        public static boolean Активность = false;
        public static String FSRAR_ID = "";
        public static boolean BEER_TAP = false; // ЕГАИС: пиворазлив
        public static String IP = "";
        public static String IP_PORT = "8080";
    }

    /**
     * Sends scanned barcodes to one screen at a time: the screen that called обслуживать most
     * recently gets them, and only that screen can stop the USB scanner service through отпустить.
     */
    public static class опросСканераШК {
        public static Handler handler;

        /**
         * Обслуживающая Активити
         */
        public static String ОбслуживающаяАктивити = "";

        public static class ОбслуживающаяАктивити_Значения{
            public static final  String KKT_SETTING = "KKT_SETTING";
            public static final  String PRODUCT = "PRODUCT";
            public static final  String MAIN = "MAIN";
            public static final  String PRODUCT_CARD = "PRODUCT_CARD";
            public static final  String BEER_TAP_CARD = "BEER_TAP_CARD";
        }

        /**
         * Экран становится обслуживающей активити: штрихкод с USB-сканера (ScannerService) и с
         * HID-сканера (ScannerHid) попадает в поле.
         */
        public static void обслуживать(Context context, String активити, EditText поле) {
            // Records the owner before the service starts, because отпустить compares against this
            // value.
            ОбслуживающаяАктивити = активити;
            // The handler runs on the main looper, so setText in handleMessage runs on the UI
            // thread even when messages come from the service or the HID reader.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    String text = msg.getData().getString("Msg");
                    // "%%1" и "%%2" - сообщения о состоянии сервиса сканера, не штрихкод
                    if (text != null && !text.contains("%%")) поле.setText(text);
                }
            };
            // A new HID reader is created on every call and bound to the new handler; the previous
            // reader object in the field is replaced.
            kkt.scannerHid = new ScannerHid(kkt.idHidScaner, null, handler);
            // The service starts only when a USB scanner is flagged, its serial port exists and
            // the service is not already marked as running, so a second call does not start it
            // twice.
            if (kkt.ПодключенUSB_сканер && Serial_Scanner != null && !kkt.ПодключенUSB_сканер_ServiceRun)
                context.startService(new Intent(context, ScannerService.class));
        }

        /** Сервис сканера останавливает тот экран, который им обслуживается. */
        public static void отпустить(Context context, String активити) {
            // A screen that is not the current owner cannot stop the service. For example, when
            // MAIN releases after PRODUCT has taken over, nothing happens.
            if (kkt.ПодключенUSB_сканер_ServiceRun && ОбслуживающаяАктивити.equals(активити))
                context.stopService(new Intent(context, ScannerService.class));
        }
    }


    public static  ProgressBar progressBar ;// объект ПРОГРЕСС БАР
    /**
     * One-shot one-second timer. Each scanned character after the first restarts it, so it
     * finishes only after a second with no input.
     */
    private static   CountDownTimer timer1    = new CountDownTimer(1000, 1000) {

    public void onTick(long millisUntilFinished) {

    }

    public void onFinish() {
        // Hides the progress bar and drops the buffer, which ends the scan one second after the
        // last key. progressBar must already be assigned.
        progressBar.setVisibility(View.GONE);
        буферСканера = "";// очистим буфер сканера
    }
    };

    /**
     * Set only when the first character goes into an empty buffer; later characters are measured
     * against it, not against each other.
     */
    public static long unixTime = 0;// Время начала сканирования
    public static String буферСканера = "";// текущий буфер сканера

    // Читает данные сканера в буфер
    public static void Scanner_OnKeyDown(int keyCode,KeyEvent event,String scanData,boolean ShowProgress)
    {
        // Navigation, tab and escape keys never reach the buffer, so a scan cannot be mixed with
        // focus movement.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN  || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ESCAPE )
            return;

        // With no explicit data, the key's Unicode character is used; keys without one give char
        // 0, which Scaner_dispatchKeyEvent removes later.
        if (scanData == null)
        {
           char код = (char) event.getUnicodeChar();
           scanData = String.valueOf(код);
        }

        // The first character starts a new scan and its timestamp; the progress bar and timer
        // start only from the second character.
        if (буферСканера.length() == 0)
        {
            буферСканера = буферСканера + scanData;
            unixTime = System.currentTimeMillis();

        }
        else
        {
            // Интервал перехватываем все сканированные символы
            if (System.currentTimeMillis() - unixTime < ИнтервалДляСканера)
            {
                буферСканера = буферСканера + scanData;

                // The bar is shown only when the caller asks for it, but timer1 is restarted in
                // either case.
                if (ShowProgress) progressBar.setVisibility(View.VISIBLE);
                timer1.cancel();
                timer1.start();
            }
            else
            {
                // A key that arrives after the window has passed clears the buffer and is itself
                // dropped; the next key then starts a new scan.
                буферСканера = "";
            }
        }
    }

    /**
     * Returns the buffered scan as bytes without clearing the buffer. An empty buffer, or one
     * older than the window, gives an empty array. For example, a buffer holding "46", 0, "01"
     * comes back as the four bytes of "4601".
     */
    public static byte[] Scaner_dispatchKeyEvent()
    {
        byte[] bytesUTF = new byte[0];
        if (буферСканера.length() > 0) {
            // The age check uses the first-character timestamp, so a scan that lasts longer than
            // the window returns nothing here.
            if (System.currentTimeMillis() - unixTime < ИнтервалДляСканера) {

                try {
                    // With the ASCII charset, any non-ASCII character becomes the replacement byte
                    // '?', which is not zero, so it is not removed later.
                    bytesUTF = буферСканера.getBytes("ASCII");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returning early skips building a zero-length copy.
        if (bytesUTF.length == 0)
            return new byte[0];

        //Убрать все нули из массива bytesUTF
        int Counter = 0;
        // The first pass counts the non-zero bytes so the result array gets its exact size; the
        // second pass copies them in order.
        for (int i = 0; i < bytesUTF.length; i++) {
            if (bytesUTF[i] != 0)
                Counter++;
        }

        byte[] are = new byte[Counter];
        int index = 0;

        for (int i = 0; i < bytesUTF.length; i++) {
            if (bytesUTF[i] != 0) {
                are[index] = bytesUTF[i];
                index = index + 1;
            }
        }

        return are;
    }


    /**
     * The item that a screen is about to add, passed to the next step through this static field;
     * null means none is pending.
     */
    public static БуфТовара данныеДобТовара = null;
    /**
     * Holds what is known about an item being added: the product cursor, price, barcode or marking
     * string, typed code, quantity and the JSON results of the mark and sale-ban checks. Only the
     * sale-ban result can change after construction.
     */
    public static class     БуфТовара
    {
        /**
         * Текущий выбранный курсор
         */
        private Cursor cur = null;
        /**
         * Признак добавлять данные в буфер или требуется автоматически добавить в чек ?
         */
        private boolean добавлятьВчековыйБуфер = true;
        /**
         * Цена
         */
        private Double price = 0.0;
        /**
         * ШК или строка данных маркированного товара
         */
        private String ДанныеМарки = "";
        /**
         * Введенный код товара
         */
        private String inputKod = "";
        /**
         * Количество частей полученных из ШК
         */
        private int количествоЧастейМаркированногоТовара = 1;
        /**
         * JSONObject resultMarkaCode
         */
        private JSONObject резутьтатПроверкиМарки_1_2 = null;
        /**
         * Количество
         */
        private int количество = 1;
        /**
         * Результат запроса запрета продаж
         */
        private JSONObject запретПродаж = null;

        /**
         * Takes all values as given; the cursor and JSON objects are stored by reference, so
         * whoever passes them must keep the cursor open while the buffer is in use.
         */
        public БуфТовара(Cursor cur,boolean добавлятьВчековыйБуфер, Double price, String ДанныеМарки,String inputKod,int количествоЧастейМаркированногоТовара,JSONObject  resultMarkaCode,int количество,JSONObject запретПродаж) {
            this.cur = cur;
            this.добавлятьВчековыйБуфер = добавлятьВчековыйБуфер;
            this.price = price;
            this.ДанныеМарки = ДанныеМарки;
            this.inputKod = inputKod;
            this.количествоЧастейМаркированногоТовара = количествоЧастейМаркированногоТовара;
            this.резутьтатПроверкиМарки_1_2 = resultMarkaCode;
            this.количество = количество;
            this.запретПродаж = запретПродаж;
        }

        /**
         * Текущий выбранный курсор
         * @return Cursor
         */
        public Cursor getCur() {
            return cur;
        }

        /**
         * Признак добавлять данные в буфер или требуется автоматически добавить в чек ?
         */
        public boolean isДобавлятьВчековыйБуфер() {
            return добавлятьВчековыйБуфер;
        }

        public Double getPrice() {
            return price;
        }

        public String getДанныеМарки() {
            return ДанныеМарки;
        }

        public String getInputKod() {
            return inputKod;
        }

        public int getКоличествоЧастейМаркированногоТовара() {
            return количествоЧастейМаркированногоТовара;
        }

        public int getКоличество() {
            return количество;
        }

        /**
         * Результат проверки марки
         */
        public JSONObject getРезутьтатПроверкиМарки_1_2() {
            return резутьтатПроверкиМарки_1_2;
        }

        /**
         * Результат запроса запрета продаж
         */
        public JSONObject getЗапретПродаж() {
            return запретПродаж;
        }

        /**
         * Lets a later sale-ban check result be attached to an item that is already pending,
         * without building it again.
         */
        public void setЗапретПродаж(JSONObject запретПродаж) {
            this.запретПродаж = запретПродаж;
        }
    }






    /**
     * Click handler for date fields. It opens a date picker on the field's current date, or on
     * today, and writes back the chosen day in the same dd.MM.yyyy form the receipt journal dates
     * use.
     */
    public static View.OnClickListener    вводДаты             = new View.OnClickListener()
{
    public void onClick(View view) {
        //Создание календаря
        Date ДатаИзТекБы = new GregorianCalendar().getTime();
        // findViewById with the view's own id returns the clicked view itself, so this listener
        // may only be set on TextInputEditText fields.
        TextInputEditText ЭУДата = (TextInputEditText) (view.findViewById(view.getId()));

        if (!TextUtils.isEmpty(ЭУДата.getText().toString())) {
            try {
                // If the text does not parse, the exception is only printed and the picker opens
                // on today.
                ДатаИзТекБы = new SimpleDateFormat("dd.MM.yyyy").parse(ЭУДата.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final TextInputEditText obj = ЭУДата;
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker's month counts from 0, hence +1. For example, 5 March 2024 is
                // reported as month 2 and written as 05.03.2024.
                obj.setText(String.format("%02d.%02d.%04d", dayOfMonth, (monthOfYear + 1), year));
            }
        };

        GregorianCalendar ТекущаяДата = new GregorianCalendar();
        ТекущаяДата.setTime(ДатаИзТекБы);
        // The dialog is built on the static context, not on the clicked view's context, so that
        // context must be able to show dialogs.
        DatePickerDialog dialog = new DatePickerDialog(context, myCallBack, ТекущаяДата.get(Calendar.YEAR), ТекущаяДата.get(Calendar.MONTH), ТекущаяДата.get(Calendar.DATE));
        dialog.show();
    }
};


    public static item_list My_item_list ;

    public static final String ПЕЧАТЬ_СМЕННЫЙ_ОТЧЕТ = "ПЕЧАТЬ_СМЕННЫЙ_ОТЧЕТ";

    /** Горячие клавиши
     */
    public static ArrayList<KeyBinding> ГорячиеКлавиши;

    public static boolean НастройкиСчитаныПриЗапуске = false;
    public static boolean СчитанBackgroundПриЗапуске = false;

    /** СНО по умолчанию
     */
    public static int ПоУмолчанию_СНО;

    public static final String PM_SETTING = "PmSettings" ;

    /**
     * Сумма скидки/наценки в процентах от цены, умноженной на количество.
     * Расчет ведется в копейках с округлением половины вверх, знак берется от процента.
     */
    public static double СуммаСкидкиНаценки(double процент, double цена, double количество) {
        // Row total in tenths of a kopeck: price in kopecks times quantity in thousandths, divided
        // by 100. For example, 99.99 × 1.5 gives 9999 × 1500 / 100 = 149985.
        long суммаСтроки = Math.round(цена * 100.0) * Math.round(количество * 1000.0) / 100L;
        // Rounds the row to whole kopecks (149985 → 14999) and multiplies by the percent in
        // hundredths, using its absolute value. Dividing by 1000 gives the share in tenths of a
        // kopeck: 14999 × 1000 / 1000 = 14999 for 10%.
        long сумма = (суммаСтроки % 10L >= 5L ? суммаСтроки + 10L : суммаСтроки) / 10L * Math.abs(Math.round(процент * 100.0)) / 1000L;
        // Rounds half up to whole kopecks again: 14999 → 1500.
        long результат = (сумма % 10L >= 5L ? сумма + 10L : сумма) / 10L;
        // The sign comes back from the percent only at the end, so −10% gives −15.0 and +10% gives
        // 15.0.
        return (процент < 0.0 ? 0L - результат : результат) / 100.0;
    }

    /**
     * Округление до копеек: если третий знак после запятой равен 5, добавляется копейка
     */
    public static double округлить(double значение) {
        // Math.round returns a long here. Whenever the value, rounded to thousandths, ends in 5,
        // the kopecks are truncated in the next line and the extra kopeck is added instead.
        int добавка = Math.round(1000.0 * значение) % 10L == 5L ? 1 : 0;
        // For 0.125: the thousandths are 125, which ends in 5, so 12 kopecks + 1 = 0.13. For
        // −1.125 the remainder is −5, so the normal Math.round path gives −112 and the result is
        // −1.12.
        return ((добавка == 1 ? (long) Math.floor(значение * 100.0) : Math.round(значение * 100.0)) + добавка) / 100.0;
    }

    /**
     * Rate codes that map to −1 or −100 give zero tax; any other value is used as a whole-number
     * percent.
     */
    public static double получитьСуммуНДС_поКоду(int кодНДС, double сумма, double количество) {
        int значениеНДС = Таблицы.получитьЗначениеНДС(кодНДС);
        if (значениеНДС == -1) {
            return 0.0;
        }
        if (значениеНДС == -100) {
            return 0.0;
        }
        return получитьСуммуНДС_поПроценту(значениеНДС, сумма, количество);
    }

    public static double получитьСуммуНДС_поПроценту(int процент, double сумма, double количество) {
        // Takes out the tax already included in the amount. For example, at 20% and 120.0 it gives
        // 120 / 120 × 20 = 20.0, rounded by округлить. The quantity is accepted but is not used in
        // the formula.
        return округлить(сумма / (процент + 100) * процент);
    }

    /**
     * Определить, это ли Меркурий 105ф: установлено ли приложение ru.telrotor.cashbox.core
     */
    public static ErrMessage этоМеркурий_105ф(Context context){
        // Result code 0 means the fixed package is installed, −1 means it is not; the text only
        // describes the result.
        boolean ФльгМеркурий_105 = isAppInstalled(context, "ru.telrotor.cashbox.core");
        if ( ФльгМеркурий_105){
            return new ErrMessage(0,"Это ККТ Меркурий-105ф");
        }
        else {
            return new ErrMessage(-1,"Это не ККТ Меркурий-105ф");
        }
    }

    /** Определить версию ФФД по versionName пакета ru.telrotor.cashbox.core
     */
    public static int ffdVersionMercury105(Context context){
        // 0 means the version is unknown, including when the package is not installed and
        // versionName is null.
        int ffdVersion=0;
        String stringName = versionName(context, "ru.telrotor.cashbox.core");
        int versionCode = versionCode(context, "ru.telrotor.cashbox.core");
        if (stringName == null)
            return ffdVersion;
        // The check looks for the substring anywhere in the version name, and "3." is tested
        // before "2.". For example, "2.3.1" contains "3." and gives 4.
        if (stringName.contains("3."))
            ffdVersion=4;
        else if (stringName.contains("2."))
            ffdVersion=3;

        return ffdVersion;
    }
    /**
     * Returns null when the package is not installed, and ffdVersionMercury105 relies on that
     * null.
     */
    private static String versionName(Context context, String packageName)  {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns −1 when the package is not installed.
     */
    public static int versionCode(Context context, String packageName)  {
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            return -1;
        }
    }


    /**
     * Проверка установленно ли приложения по имени пакета
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // Any other exception from the package manager is not caught here and reaches the caller.
        try {
            PackageManager pm = context.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



    public static String ПолучитьСтрану()
    {
        return "RU";
    }


    /**
     * Builds an int from the set bits, where index i is the value 2^i. For example, bits {0, 2}
     * give 5.
     */
    public static int getIntFromBitSet(BitSet bits) {
        int value = 0;
        for (int i = 0; i < bits.length(); i++) {
            // Each index is visited once, so the XOR only ever turns a bit on.
            if (bits.get(i))
                value ^= 1<<i;
        }
        return value;
    }

    /**
     * Sets index i for each 1 bit of value, starting from the lowest. For example, 6 gives {1, 2}.
     */
    public static BitSet getBitSetFromInt(int value) {
        BitSet bits = new BitSet();
        for (int i = 0; value != 0; i++) {
            if (value % 2 != 0) {
                bits.set(i);
            }
            // The unsigned shift makes a negative value reach zero after 32 steps; −1 gives
            // indices 0 to 31.
            value >>>= 1;
        }
        return bits;
    }

    /**
     * Adds the decimal-digits filter after the field's existing filters instead of replacing them,
     * so calling this twice on one field adds two filters.
     */
    public static void DecimalDigitsInput(EditText editText, int digits) {
        InputFilter[] filters = editText.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] =new DecimalDigitsInputFilter(digits);
        editText.setFilters(newFilters);

    }

    public static boolean isRunService_VT_CloudBase() {
        boolean isRun  = false;

        // Uses the static context, so it must be assigned before this call. Only the first 50
        // running services are checked, matched by a substring of the class name.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> listActivities = manager.getRunningServices(50);
        for (int i = 0; i < listActivities.size(); i++) {
            if (listActivities.get(i).service.getClassName().contains("Service_VT_CloudBase")) {
                isRun =  true;
                break;
            }
        }
        return isRun;
    }


    /**
     * A missing settings object counts as not active.
     */
    public static boolean isCloudBaseActivate(Context context) {
        CloudBase cloudbaseTmp = new CloudBase(context.getApplicationContext());
        CloudBase.CloudBase_Setting cloudbaseSetting = cloudbaseTmp.getSetting();
        if (cloudbaseSetting == null) {
            return false;
        } else {
            if (cloudbaseSetting.active)
                return true;
            else
                return false;
        }
    }


    /**
     * True only when the current time is strictly after the fixed moment parsed from the literal,
     * in the device's time zone; if parsing fails the result is false.
     */
    public static boolean проверка2026(){
        boolean ф = false;
        SimpleDateFormat sodf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1;
        try {
            d1 = sodf.parse("2026-01-01 00:00:00");
        } catch (ParseException e) {
            return ф;
        }
        Date d2 = new Date();
        if (d2.getTime() > d1.getTime())
            ф = true;

        return ф;

    }

    public static void подготовкаНДС22_2026(EditText ЭУ,PopupMenu popup,int R_id ,boolean БомбезНДС){
        // Does nothing unless the given field is the one named by R_id, so callers can pass any
        // field that opens a tax popup.
        if (ЭУ.getId() == R_id) {
            if (проверка2026() == false) {

                for (int i = 0; i < popup.getMenu().size(); i++) {
                    if (popup.getMenu().getItem(i).getTitle().equals(Tabs_new.getNDS().get(11)) || popup.getMenu().getItem(i).getTitle().equals(Tabs_new.getNDS().get(12))) {
                        popup.getMenu().getItem(i).setEnabled(false);
                    }
                }
            } else if (БомбезНДС)
            {
                // After the cutoff, and only when the flag is set, it disables the items titled
                // with tax list entries 1 and 3. Before the cutoff, entries 11 and 12 are disabled
                // instead, whatever the flag is.
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    if (popup.getMenu().getItem(i).getTitle().equals(Tabs_new.getNDS().get(1)) || popup.getMenu().getItem(i).getTitle().equals(Tabs_new.getNDS().get(3))) {
                        popup.getMenu().getItem(i).setEnabled(false);
                    }
                }
            }
        }

    }
}
