/*
 * Stand-in for the DialogSheet library (com.marcoscg.dialogsheet), which no package registry
 * serves. Only the members the app calls: a dialog with a title, a message or a custom view,
 * one positive button and colours taken from resources.
 */
package com.marcoscg.dialogsheet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogSheet {

    public interface OnPositiveClickListener {
        void onClick(View view);
    }

    private final Context context;
    private final Dialog dialog;
    private CharSequence title;
    private CharSequence message;
    private View view;
    private CharSequence positiveText;
    private OnPositiveClickListener positiveListener;
    private int backgroundColor = -1;
    private int buttonsColor = -1;
    private int positiveButtonColor = -1;

    public DialogSheet(Context context, boolean useNewStyle) {
        this.context = context;
        // The library shows a bottom sheet; this stub builds a plain centred Dialog instead and
        // ignores useNewStyle.
        this.dialog = new Dialog(context);
    }

    public DialogSheet setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public DialogSheet setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public DialogSheet setView(View view) {
        this.view = view;
        return this;
    }

    public DialogSheet setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogSheet setBackgroundColorRes(int colorRes) {
        backgroundColor = context.getColor(colorRes);
        return this;
    }

    public DialogSheet setButtonsColorRes(int colorRes) {
        buttonsColor = context.getColor(colorRes);
        return this;
    }

    public DialogSheet setPositiveButtonColorRes(int colorRes) {
        positiveButtonColor = context.getColor(colorRes);
        return this;
    }

    public DialogSheet setPositiveButton(CharSequence text, OnPositiveClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public void show() {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        // The colour set for the background is the sheet's accent; the text stays readable on white.
        root.setBackgroundColor(0xFFFFFFFF);
        if (title != null) {
            TextView t = new TextView(context);
            t.setText(title);
            t.setTextSize(20);
            t.setTextColor(backgroundColor != -1 ? backgroundColor : 0xFF000000);
            root.addView(t);
        }
        if (message != null) {
            TextView m = new TextView(context);
            m.setId(android.R.id.message);
            m.setText(message);
            m.setTextColor(0xFF000000);
            root.addView(m);
        }
        if (view != null) {
            root.addView(view);
        }
        if (positiveText != null) {
            Button b = new Button(context);
            b.setId(android.R.id.button1);
            b.setText(positiveText);
            int color = positiveButtonColor != -1 ? positiveButtonColor : buttonsColor;
            if (color != -1) b.setTextColor(color);
            b.setOnClickListener(v -> {
                dialog.dismiss();
                if (positiveListener != null) positiveListener.onClick(v);
            });
            root.addView(b);
        }
        dialog.setContentView(root);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
