/*
 * Builds and prints a per-product sales report for one cash register session. run takes the
 * session number from the register's device info and collects that session's sale rows from CHECKS
 * and SALES, merged by product name and check type. It then formats them as 32-character lines and
 * sends them to the print service that matches the register class. getChNkl stores the session
 * number and open flag in fields that getPrintOtchet reads later, so getChNkl has to run first.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.telrotor.cashbox.sdk12.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;
import ru.telrotor.cashbox.sdk12.domain.PrintFrag;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F;
import ru.brivoria.mecr_pos_lite.KKT.KKT_Mercury_105F_12;

/**
 * сменный отчёт по таварам
 */
public class ReportOnGoodsSold {
    /**
     * Lines are 32 characters wide, the same width the formatting helpers fall back to when given
     * 0.
     */
    private final String PRINT_LINE_SEPARATOR = StringUtils.repeat("-", 32);
    private final Context context;
    int ch_nkl;
    boolean sessionIsOpen;

    public ReportOnGoodsSold(Context context) {
        this.context = context;
    }


    /**
     * печатает отчёт по товарам, по текущей смене
     */
    public void run(){
        ch_nkl = getChNkl();//выдаст текущее значение даже если смена закрыта.
        // 0 means the device info was missing, could not be read, or the register class is not
        // handled, so nothing is printed.
        if (ch_nkl == 0) return;

        List<Goods> list = getGoodsSold();//все возможные записи по проданным товарам

        printOtchet(list);
    }

    private void printOtchet(List<Goods> list){
        // getGoodsSold returns null rather than an empty list when nothing was sold.
        if (list == null) return;
        if (list.size() == 0) return;

        List<PrintFrag> frags=getPrintOtchet(list);

        // Only these two register classes are handled; any other class prints nothing.
        if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F){
            String str=new Gson().toJson(frags);
            // The fragments go through a Gson round trip and are passed to coreService as a raw
            // List.
            List frag = (List) new Gson().fromJson(str, new TypeToken<List<PrintFrag>>() {}.getType());

            try {
                AppState.coreService.printFragments(frag);
            } catch (RemoteException e) {
                // Service failures are rethrown unchecked, so they reach run's caller.
                throw new RuntimeException(e);
            } catch (CommandExecutionException e) {
                throw new RuntimeException(e);
            }
        }else if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12){
            try {
                AppState.coreService12.printFragments(frags);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            } catch (ru.telrotor.cashbox.sdk12.exception.CommandExecutionException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * печатный формат отчёта
     * @param list
     * @return
     */
    List<PrintFrag> getPrintOtchet(List<Goods> list){
        List<PrintFrag> frags = new LinkedList<>();

        // Header lines pass 2 as the second PrintFrag argument, where body lines pass 1.
        frags.add(new PrintFrag("Сменный отчет по товарам".toUpperCase(), 2, 0, 0, false));
        // Example: session 15 while it is open prints "СМЕНА 15, (открыта)".
        String str="СМЕНА " + ch_nkl + ", (" + (sessionIsOpen ? "открыта" : "закрыта") + ")";
        frags.add(new PrintFrag(str, 2, 0, 0, false));

        String curName="";
        int curType=-1;
        for (int count = 0; count < list.size(); count++) {
            ReportOnGoodsSold.Goods g = list.get(count);

            // Grouping relies on the list being sorted by name and then check type, as the SQL
            // orders it. A new name prints a separator and the name, and resetting curType forces
            // the type header to print again.
            if (!curName.equals(g.name)){
                curName=g.name;
                frags.add(new PrintFrag(PRINT_LINE_SEPARATOR, 1, 0, 0, false));
                str=getStringLeftRight(curName,null,0);
                frags.add(new PrintFrag(str, 1, 0, 0, false));
                curType=-1;
            }
            if (curType!=g.typeCheck){
                curType=g.typeCheck;

                // The check type's display name is looked up in Tabs by its code.
                frags.add(new PrintFrag(new Tabs().getNameByKod("ТипыЧеков", curType).toUpperCase(), 2, 0, 0, false));


            }

            // Quantity is held in thousandths, so 2500 prints as 2.500, using the default locale's
            // decimal mark.
            str=getStringLeftRight(" КОЛ-ВО",String.format("%.3f",g.quantity/1000.0F),0);
            frags.add(new PrintFrag(str, 1, 0, 0, false));

            // The sum is held in kopecks: 12345 splits into 123 and 45 and prints as 123.45.
            str=getStringLeftRight(" СУММА",String.format("%d.%02d", g.summa / 100, (g.summa % 100)),0);
            frags.add(new PrintFrag(str, 1, 0, 0, false));

        }
        frags.add(new PrintFrag(PRINT_LINE_SEPARATOR, 1, 0, 0, false));

        return frags;
    }

    /**
     * добавляет отступы к строке для печати по центру
     *
     * @param str        - строка
     * @param stringWith - ширина строки ККТ
     * @return - строка с отступами
     */
    private String getStringCenter(String str,int stringWith){
            // Width 0 falls back to 32.
            if (stringWith==0) stringWith=32;
        if (!TextUtils.isEmpty(str)) {

            String strreturn;
            if (str.length() > stringWith) strreturn = str.substring(0, stringWith);
            else {
                // Both sides get the same padding, so an odd gap loses one space. "ABC" at width
                // 32 gets 14 spaces on each side, 31 characters in all.
                int lenght = (stringWith - str.length()) / 2;
                strreturn = StringUtils.repeat(" ", lenght) + str + StringUtils.repeat(" ", lenght);
            }
            return strreturn;
        } else return "";

    }
    /**
     * возвращает строку где
     * строка-находится слева
     * left-находится справа
     * между двумя словами таким-образом зполяется место пробелами
     *
     * @param str
     * @param left
     * @return
     */
    private String getStringLeftRight(String str, String left,int stringWith) {
        // Width 0 falls back to 32. The right-hand text may be null or empty, but str must not be
        // null.
        if (stringWith==0) stringWith=32;

        if (!TextUtils.isEmpty(left)) {

            // A right-hand text longer than the width yields an empty line.
            if (left.length() > stringWith) return "";

        } else left = "";

        // Example: " КОЛ-ВО" (7 characters) with "2.500" (5) fits, and the last branch pads it
        // with 20 spaces to exactly 32.
        int len = str.length() + left.length();

        // The two parts must leave at least one space between them: a combined length of 31 fits
        // on one line, 32 wraps.
        if (len > stringWith - 1) {//не влезает в одну строку
            //выдели шо влезет.

            if (str.length() < stringWith)
                return str + "\r\n" + StringUtils.repeat(" ", stringWith - left.length()) + left;

            // A str of width or more is cut into chunks of width characters, each ending in CRLF,
            // and the right-hand text then goes right-aligned on its own line.
            StringBuilder s = new StringBuilder();
            while (str.length() > 0) {
                if (str.length() > stringWith) {
                    s.append(str.substring(0, stringWith) + "\r\n");
                    str = str.substring(stringWith);
                } else {
                    s.append(str + "\r\n");
                    str = "";

                }
            }

            String condition = s.toString();

            if (TextUtils.isEmpty(left)) {
                return condition;
            } else return condition + StringUtils.repeat(" ", stringWith - left.length()) + left;


        } else return str + StringUtils.repeat(" ", stringWith - len) + left;

    }
    /**
     * возвращает текущий номер смены ккт
     * если она не открыта- вернёт предыдущий номер
     * @return - 0 если проблема с номером
     */
    private int getChNkl(){
        // Device info arrives as JSON and is parsed into the DeviceInfo class of the SDK that
        // matches the register.
        String deviceInfoJson=AppState.kkt.TekKKT.ПолучитьПараметр_S("deviceInfo");
        if (TextUtils.isEmpty(deviceInfoJson)) return 0;

        int sessionNumber=0;
        if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F) {
            DeviceInfo deviceInfo = new Gson().fromJson(deviceInfoJson, DeviceInfo.class);
            sessionNumber=deviceInfo.getSessionNumber();
            // sessionIsOpen is set here as a side effect and later shown in the report header.
            sessionIsOpen=deviceInfo.isSessionIsOpen();
        }else  if (AppState.kkt.TekKKT instanceof KKT_Mercury_105F_12) {
            ru.telrotor.cashbox.sdk12.domain.DeviceInfo deviceInfo = new Gson().fromJson(deviceInfoJson, ru.telrotor.cashbox.sdk12.domain.DeviceInfo.class);
            sessionNumber=deviceInfo.getSessionNumber();
            sessionIsOpen=deviceInfo.isSessionIsOpen();
        }

         // For any other register class the number stays 0.
         if (sessionNumber==0) return 0;
        return sessionNumber;
    }

    /**
     * выдаст лист с данными о проданных товарах за смену
     * @return
     */
    private List<Goods> getGoodsSold(){
        if (AppState.db==null) {
            // Opens the database itself when AppState.db has not been set up.
            AppState.db = new DB(context);
            AppState.db.open();

        };

        List<Goods> list=new ArrayList<Goods>();
        // The LEFT JOIN also returns checks that have no sales, with null sale columns; the loop
        // skips those rows.
        String SQL="select * from CHECKS"
                + " LEFT JOIN SALES on SALE_CH_ID= CHECKS._id"
                + " WHERE  CH_NKL=" + String.valueOf(ch_nkl)
                + " ORDER BY SALE_PROD_NAME, CH_TYPE";

        Cursor cur = AppState.db.ВыполнитьЗапрос(SQL);

        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {

                if (cur.isNull(cur.getColumnIndex("SALE_PROD_NAME"))) {
                    cur.moveToNext();
                    continue;
                }

                boolean addItem=false;
                if (list.size()>0){

                    // Rows with the same name and check type are merged. Sums are rounded to
                    // kopecks and quantities to thousandths.
                    for (int count=0;count<list.size();count++){
                        // Each row is rounded before it is added. For example, quantities of 0.5
                        // and 1.25 for the same name and type merge into 500 + 1250 = 1750
                        // thousandths.
                        if (list.get(count).name.equals(cur.getString(cur.getColumnIndex("SALE_PROD_NAME"))) && list.get(count).typeCheck==cur.getInt(cur.getColumnIndex("CH_TYPE"))){
                            Goods goods=list.get(count);
                            goods.summa+=(int)Math.round(cur.getDouble(cur.getColumnIndex("SALE_SUM"))*100.0);
                            goods.quantity+=(int)Math.round(cur.getDouble(cur.getColumnIndex("SALE_QTY"))*1000.0);
                            list.set(count,goods);
                            addItem=true;
                        }
                    }

                }
                // A name and type pair not yet in the list starts a new entry, so entries keep the
                // cursor's sort order.
                if (!addItem)
                    list.add(new Goods(cur.getString(cur.getColumnIndex("SALE_PROD_NAME")),(int)Math.round(cur.getDouble(cur.getColumnIndex("SALE_SUM"))*100.0),(int)Math.round(cur.getDouble(cur.getColumnIndex("SALE_QTY"))*1000.0),cur.getInt(cur.getColumnIndex("CH_TYPE"))));

                cur.moveToNext();
            }
        }
        cur.close();
        if (list.size()==0) return null;
        return list;
    }

    /**
     * One report line: the totals for one product name and one check type.
     */
    public static class Goods{
        public Goods(String name, int summa, int quantity, int typeCheck) {
            this.name = name;
            this.summa = summa;
            this.quantity = quantity;
            this.typeCheck = typeCheck;
        }

        public String name;
        public int summa;//в копейках
        public int quantity;// в граммах
        public int typeCheck;//тип чека
    }
}
