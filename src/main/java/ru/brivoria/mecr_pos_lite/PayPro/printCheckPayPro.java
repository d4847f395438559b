/*
 * Lays out a ReceiptInfo as receipt text made of fixed-width rows, each with a label on the left
 * and a value on the right. prepareSleepCheck returns PrintFrag objects for the cashbox SDK, and
 * prepare_SleepCheck returns one newline-joined string. Both methods emit the same rows in the
 * same order and pad them through twin helpers that differ only in return type. The date is
 * reformatted before printing, and a parse failure drops only that row.
 */
package ru.brivoria.mecr_pos_lite.PayPro;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.telrotor.cashbox.sdk12.domain.PrintFrag;

public class printCheckPayPro {
    private String PRINT_LINE_SEPARATOR = StringUtils.repeat("-", 32); // Тонкий разделитель (строка из "-")
    /**
     * Template of 32 spaces. All row widths and value positions derive from its length, which
     * matches the separator.
     */
    private String PRINT_LINE = StringUtils.repeat(" ", 32); // Формирование переменной под строку


    /**
     * Header lines and blank spacers use 2 as the second PrintFrag argument, while label rows and
     * the separator use 1.
     */
    public List<PrintFrag> prepareSleepCheck(ReceiptInfo response) {

        List<PrintFrag> fragments = new LinkedList<>();

        fragments.add(new PrintFrag(" ", 2, 0, 0, false));

        String[] array = response.getBankAndMerchantName().split("\\n");
        for (String s : array) {
            fragments.add(new PrintFrag(s, 2, 0, 0, false));
        }

        fragments.add(new PrintFrag(response.getMerchantPhone(), 2, 0, 0, false));

        try {
            // Any failure here, such as a null dateTime or a missing .SSS part, is caught and
            // logged. Only the date row is lost, and the rest of the receipt is still built.
            SimpleDateFormat sdfAtb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(sdfAtb.parse(response.getDateTime().replace("T", " ")));

            // The label is 21 characters and the date is 19, which totals 40 and exceeds 32. The
            // value overlay starts at 32-19=13, so the row keeps "Дата и время " followed by the
            // date.
            fragments.add(getPrintFrag("Дата и время операции", date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        fragments.add(getPrintFrag("Терминал", response.getTerminalId()));

        fragments.add(getPrintFrag("Чек", response.getCheckInvoice()));

        fragments.add(getPrintFrag("Код подтверждения", response.getVerifyCode()));

        fragments.add(getPrintFrag("Карта", response.getCard()));

        fragments.add(getPrintFrag("AID", response.getAID()));

        // RRN is the only optional row. Every other row is added even when its value is empty.
        if (!TextUtils.isEmpty(response.getRrn())) {
            fragments.add(getPrintFrag("RRN", response.getRrn()));
        }

        fragments.add(getPrintFrag("APN", response.getAPN()));

        fragments.add(getPrintFrag("TVR", response.getTVR()));

        fragments.add(getPrintFrag("TSI", response.getTSI()));

        fragments.add(getPrintFrag("Операция", response.getOperationType()));

        fragments.add(getPrintFrag("Итого", response.getTotalAmount() + " р"));

        fragments.add(getPrintFrag("Комиссия", response.getCommission() + " р"));

        fragments.add(getPrintFrag("Статус", response.getStatus()));

        // Trailer made of a blank line, the dashed separator and two blank lines.
        fragments.add(new PrintFrag(" ", 2, 0, 0, false));
        fragments.add(new PrintFrag(PRINT_LINE_SEPARATOR, 1, 0, 0, false));
        fragments.add(new PrintFrag(" ", 2, 0, 0, false));
        fragments.add(new PrintFrag(" ", 2, 0, 0, false));
        return fragments;
    }

    // Название слева, значение справа в строке фиксированной ширины
    private PrintFrag getPrintFrag(String name, String value) {
        // Null and empty values both become one space, so value.length() below is safe.
        if (TextUtils.isEmpty(value)) {
            value = " ";
        }
        // Example with name "Чек" and value "000123": the name covers columns 0-3 and the value
        // covers columns 26-32 (32-6). The result is "Чек", 23 spaces and "000123".
        String mpString = StringUtils.overlay(PRINT_LINE, name, 0, name.length());
        mpString = StringUtils.overlay(mpString, value, PRINT_LINE.length() - value.length(), PRINT_LINE.length());
        return new PrintFrag(mpString, 1, 0, 0, false);
    }

    private String getPrint_Frag(String name, String value) {
        if (TextUtils.isEmpty(value)) {
            value = " ";
        }
        String mpString = StringUtils.overlay(PRINT_LINE, name, 0, name.length());
        mpString = StringUtils.overlay(mpString, value, PRINT_LINE.length() - value.length(), PRINT_LINE.length());
        return mpString;
    }


    /**
     * Opens with the separator, skips the bank text and phone when they are empty, and ends
     * without a trailer.
     */
    public String prepare_SleepCheck(ReceiptInfo response) {

        StringBuilder builder = new StringBuilder();

        builder.append(PRINT_LINE_SEPARATOR + "\n");

        if (!TextUtils.isEmpty(response.getBankAndMerchantName())) {
            String[] array = response.getBankAndMerchantName().split("\\n");
            for (String s : array) {
                builder.append(s + "\n");
            }
        }

        if (!TextUtils.isEmpty(response.getMerchantPhone())) {
            builder.append(response.getMerchantPhone() + "\n");
        }

        try {
            SimpleDateFormat sdfAtb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(sdfAtb.parse(response.getDateTime().replace("T", " ")));

            builder.append(getPrint_Frag("Дата и время операции", date) + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

        builder.append(getPrint_Frag("Терминал", response.getTerminalId()) + "\n");

        builder.append(getPrint_Frag("Чек", response.getCheckInvoice()) + "\n");

        builder.append(getPrint_Frag("Код подтверждения", response.getVerifyCode()) + "\n");

        builder.append(getPrint_Frag("Карта", response.getCard()) + "\n");

        builder.append(getPrint_Frag("AID", response.getAID()) + "\n");

        if (!TextUtils.isEmpty(response.getRrn())) {
            builder.append(getPrint_Frag("RRN", response.getRrn()) + "\n");
        }

        builder.append(getPrint_Frag("APN", response.getAPN())+ "\n");

        builder.append(getPrint_Frag("TVR", response.getTVR())+ "\n");

        builder.append(getPrint_Frag("TSI", response.getTSI())+ "\n");

        builder.append(getPrint_Frag("Операция", response.getOperationType()) + "\n");

        builder.append(getPrint_Frag("Итого", response.getTotalAmount() + " р") + "\n");

        builder.append(getPrint_Frag("Комиссия", response.getCommission() + " р") + "\n");

        builder.append(getPrint_Frag("Статус", response.getStatus()) + "\n");

        return builder.toString();
    }

}
