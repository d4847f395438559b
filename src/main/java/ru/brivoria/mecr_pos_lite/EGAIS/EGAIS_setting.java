/*
 * Checks the connection to a server at an address and port the user enters, shows what it reports
 * about the organisation, and on success stores the settings in the shared AppState. A click on OK
 * starts a worker thread that runs two HTTP GET requests one after the other through
 * HttpRequestTask, blocking on each result. Every outcome is handed back to the main thread,
 * either through показать or through the success block. onStart and onCheckedChanged keep the
 * switches, the visible fields and AppState.EGAIS_setting in step, and each change raises the
 * AppState flag that asks for the settings to be saved.
 */
package ru.brivoria.mecr_pos_lite.EGAIS;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.R;
import ru.brivoria.mecr_pos_lite.AppState;

public class EGAIS_setting extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    
    /**
     * Hides or shows the address block, the OK button and the result text, and its state is copied
     * into AppState.EGAIS_setting.Активность.
     */
    Switch Активность;
    Switch beerTap;

    EditText IP_адрес;
    EditText IP_порт;
    TextView OK;
    TextView EGAIS_print;
    /**
     * Created anew on each OK click and dismissed on every exit path, whether by показать or by
     * the success block.
     */
    ProgressDialog ожидание;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_egais_setting);

        Активность = findViewById(R.id.EGAIS_Использовать);
        Активность.setOnCheckedChangeListener(this);

        beerTap = findViewById(R.id.EGAIS_Beer_Tap);
        beerTap.setOnCheckedChangeListener(this);

        IP_адрес = findViewById(R.id.EGAIS_IP_адрес);
        // onStart runs after onCreate and overwrites this default with AppState.EGAIS_setting.IP.
        IP_адрес.setText("192.168.0.87");

        IP_порт = findViewById(R.id.EGAIS_IP_PORT);
        OK = findViewById(R.id.EGAIS_OK);
        EGAIS_print = findViewById(R.id.EGAIS_print);
        EGAIS_print.setText("");

        //Фиксируем ширину полей адреса и порта по их измеренному размеру
        IP_адрес.measure(0, 0);
        // measure(0, 0) measures with unspecified limits, so the width follows the text present at
        // this moment. Setting the same value as minimum and maximum then keeps the field from
        // growing or shrinking as the user types.
        int Ширина = IP_адрес.getMeasuredWidth();
        IP_адрес.setMaxWidth(Ширина);
        IP_адрес.setMinWidth(Ширина);

        IP_порт.measure(0, 0);
        Ширина = IP_порт.getMeasuredWidth();
        IP_порт.setMaxWidth(Ширина);
        IP_порт.setMinWidth(Ширина);

        OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EGAIS_print.setText("");
                // The address is taken at the click. The two requests wait for each other off the
                // main thread behind a wait dialog, and what they give is shown on it.
                final String IP = IP_адрес.getText().toString().trim();
                final String IP_PORT = IP_порт.getText().toString().trim();
                ожидание = ProgressDialog.show(EGAIS_setting.this, "Настройка ЕГАИС", "Подождите, проверяем связь с УТМ...", true, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonTastContent = null;
                        JSONObject jsonHeaderContent = null;

                        HttpRequestTask httpRequestTask = null;

                        httpRequestTask = new HttpRequestTask();
                        // The first request reads the organisation name and tax number under the
                        // keys "o" and "inn".
                        httpRequestTask.execute("http://" + IP + ":" + IP_PORT + "/api/gost/orginfo");

                        ErrMessage ErrM = null;

                        try {
                            // get() blocks this worker thread, not the main thread, until
                            // doInBackground returns. This is why the second request starts only
                            // after the first answer has been parsed.
                            ErrM = httpRequestTask.get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            // Code 5503 marks a failure while waiting for the task itself, 5504 an answer
                            // that is not JSON. Codes 5500 to 5502 come from doInBackground.
                            ErrM = new ErrMessage(5503, e.getMessage());
                            показать(ErrM);
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            ErrM = new ErrMessage(5503, e.getMessage());
                            показать(ErrM);
                            return;
                        }

                        // A non-zero KOD comes from doInBackground (5500 to 5502), and its message
                        // is shown unchanged.
                        if (ErrM.KOD != 0) {
                            показать(ErrM);
                            return;
                        }

                        try {
                            // The body is only parsed when KOD is 0, so a failed request never
                            // reaches the JSON parser.
                            jsonHeaderContent = new JSONObject(ErrM.InputStringFromKKT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            показать(new ErrMessage(5504, e.getMessage()));
                            return;
                        }

                        httpRequestTask = new HttpRequestTask();

                        // The second request supplies the identifier read from key "cn".
                        httpRequestTask.execute("http://" + IP + ":" + IP_PORT + "/api/rsa/orginfo");

                        try {
                            ErrM = httpRequestTask.get();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            ErrM = new ErrMessage(5503, e.getMessage());
                            показать(ErrM);
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            ErrM = new ErrMessage(5503, e.getMessage());
                            показать(ErrM);
                            return;
                        }

                        if (ErrM.KOD != 0) {
                            показать(ErrM);
                            return;
                        }




                        try {
                            jsonTastContent = new JSONObject(ErrM.InputStringFromKKT);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            показать(new ErrMessage(5504, e.getMessage()));
                            return;
                        }

                        // Keys missing from either answer give an empty value instead of an error.
                        // For example, an answer without "inn" prints "ИНН: " followed by nothing.
                        String EGAIS_info = "";
                        EGAIS_info = "Успешное подключение к УТМ" + "\n\n";
                        EGAIS_info = EGAIS_info + "Данные из раздела \"Сертификаты\" УТМ" + "\n";
                        EGAIS_info = EGAIS_info + "---------------------------------------" + "\n";
                        EGAIS_info = EGAIS_info + "Наименование организации: " +
                                (jsonHeaderContent.has("o") ? jsonHeaderContent.optString("o") : "") + "\n";

                        EGAIS_info = EGAIS_info + "ИНН: " +
                                (jsonHeaderContent.has("inn") ? jsonHeaderContent.optString("inn") : "") + "\n";


                        EGAIS_info = EGAIS_info + "FSRAR_ID: " +
                                (jsonTastContent.has("cn") ? jsonTastContent.optString("cn") : "") + "\n";


                        EGAIS_info = EGAIS_info + "---------------------------------------" + "\n";


                        final String текст = EGAIS_info;
                        // Stored separately because the main-thread block below needs the bare
                        // value, not the formatted text.
                        final String FSRAR_ID = (jsonTastContent.has("cn") ? jsonTastContent.optString("cn") : "");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ожидание.dismiss();
                                EGAIS_print.setText(текст);

                                // Settings are written to AppState only here, after both requests
                                // have succeeded. A failed check leaves the old address, port and
                                // identifier in place.
                                AppState.EGAIS_setting.IP = IP;
                                AppState.EGAIS_setting.IP_PORT = IP_PORT;
                                AppState.EGAIS_setting.FSRAR_ID = FSRAR_ID;
                                AppState.EGAIS_setting.Активность = Активность.isChecked();

                                AppState.НадоСохранитьНастройки = true;
                            }
                        });
                    }
                }).start();
            }
        });



        setTitle("Настройка ЕГАИС");
    }

    /** Shows the answer on the main thread, as the check runs in the background. */
    private void показать(final ErrMessage ErrM) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ожидание.dismiss();
                ErrM.showAlertDialog(EGAIS_setting.this);
            }
        });
    }

    /**
     * Runs one GET request on the URL in strings[0] and packs the outcome into an ErrMessage. Code
     * 0 carries the body as its third argument, and the other codes carry the reason as their
     * message.
     */
    private class HttpRequestTask extends AsyncTask<String, Void, ErrMessage> {
        @Override
        protected ErrMessage doInBackground(String... strings) {
            HttpURLConnection httpURLConnection = null;
            BufferedReader Reader = null;
            StringBuilder result = new StringBuilder();
            InputStream inputStream = null;
            String line = "";

            boolean ERROR = false;

            try {
                URL url = new URL(strings[0]);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // The wait for the connection is limited to 2 seconds and each read to 10 seconds.
                // A timeout throws, so it ends in the 5501 branch.
                httpURLConnection.setConnectTimeout(2 * 1000); //таймаут 2 секунды
                httpURLConnection.setReadTimeout(10 * 1000); //таймаут 10 секунд

                // Any status other than 200 is read from the error stream, and its body becomes
                // the text of code 5500.
                if (httpURLConnection.getResponseCode() == 200) { //всё хорошо - нет ошибок
                    inputStream = httpURLConnection.getInputStream();
                    ERROR = false;
                } else {
                    inputStream = httpURLConnection.getErrorStream();
                    ERROR = true;
                }

                Reader = new BufferedReader(new InputStreamReader(inputStream));

                // readLine drops the line ends, and each line is given back a single "\n". A body
                // of "a\r\nb" therefore becomes "a\nb\n".
                while ((line = Reader.readLine()) != null) {
                    result.append(line + "\n");
                }

                httpURLConnection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
                return new ErrMessage(5501, e.getMessage());
            } finally {
                // A return inside finally replaces any earlier return. If the 5501 branch has
                // already returned and close() then fails, the caller gets 5502.
                if (Reader != null) {
                    try {
                        Reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return new ErrMessage(5502, e.getMessage());
                    }
                }
            }

            // Reached only when reading completed without an exception. The flag then selects
            // between the error text and success.
            if (ERROR) return new ErrMessage(5500, result.toString());

            return new ErrMessage(0, "Выполнено успешно", result.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


        IP_адрес.setText(AppState.EGAIS_setting.IP);
        IP_порт.setText(AppState.EGAIS_setting.IP_PORT);
        Активность.setChecked(AppState.EGAIS_setting.Активность);
        beerTap.setChecked(AppState.EGAIS_setting.BEER_TAP);
        // setChecked notifies the listener only when the state actually changes, so these explicit
        // calls make the visible fields match the switches in every case. As a side effect, each
        // start also sets НадоСохранитьНастройки.
        onCheckedChanged(Активность, Активность.isChecked());
        onCheckedChanged(beerTap, AppState.EGAIS_setting.BEER_TAP);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        TextView Надпись_настройки = findViewById(R.id.EGAIS_Надпись_настройки);
        LinearLayout Надпись_группа_Адрес = findViewById(R.id.EGAIS_Надпись_группа_Адрес);


        // Unchecking hides the address fields, the OK button and the previous result, and checking
        // brings them all back.
        if (compoundButton.getId() == Активность.getId()) {
            if (compoundButton.isChecked()) {

                Надпись_настройки.setVisibility(View.VISIBLE);
                Надпись_группа_Адрес.setVisibility(View.VISIBLE);
                OK.setVisibility(View.VISIBLE);
                EGAIS_print.setVisibility(View.VISIBLE);

            } else {
                Надпись_настройки.setVisibility(View.GONE);
                Надпись_группа_Адрес.setVisibility(View.GONE);
                OK.setVisibility(View.GONE);
                EGAIS_print.setVisibility(View.GONE);
            }

            // The switch state is written to AppState at once, without waiting for a successful
            // check through OK.
            AppState.EGAIS_setting.Активность = Активность.isChecked();
        } else if (compoundButton.getId() == beerTap.getId()) {
            AppState.EGAIS_setting.BEER_TAP = beerTap.isChecked();
        }
        // Set for either switch and for any other caller, even when nothing else in AppState
        // changed.
        AppState.НадоСохранитьНастройки = true;
    }
}
