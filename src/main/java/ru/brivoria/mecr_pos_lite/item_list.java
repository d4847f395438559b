/*
 * Adapts a list of receipt items to two-line rows. The first line shows the item name. The second
 * line shows the rounded quantity, the price and the line sum, each money value with two decimals
 * in the default locale.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Строки чека на главном экране: наименование, количество × цена = сумма.
 */
public class item_list extends ArrayAdapter<ReceiptItem> {

    public item_list(Context context, List<ReceiptItem> товары) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, товары);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter builds or reuses the row, which keeps view recycling. It fills text1
        // with the item's toString text, which the next line replaces with the name.
        View view = super.getView(position, convertView, parent);
        ReceiptItem товар = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(товар.НаименованиеТовара);
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                AppState.округлить(товар.Количество) + " × " + String.format("%.2f", товар.Цена)
                        + " = " + String.format("%.2f", товар.Сумма));
        return view;
    }
}
