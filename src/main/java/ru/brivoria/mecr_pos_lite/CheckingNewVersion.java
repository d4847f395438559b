/*
 * Checks a web page for a newer release of the app on a background thread and can show a dialog
 * announcing it. check() runs at most once per hour, fetches the page over HTTPS, then walks each
 * table row with searchTabl and parseTabl, taking the version from a row whose first cell is
 * "MercPOSLite". Results are left in fields that callers poll: work is true while the task runs,
 * and connect, successfully, versionName and versionCode hold the outcome. showAlertDialog reads
 * versionCode and a saved preference, so a version dismissed with the checkbox ticked is not shown
 * again.
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mklimek.sslutilsandroid.SslUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class CheckingNewVersion {

    /**
     * Used both as the address fetched in check() and as the text shown in the dialog.
     */
    private String host = "https://www.cashregister-vendor.example/support/mercposlite";

    private boolean work;
    private boolean successfully;
    private String versionName;
    private int versionCode;
    private boolean connect;
    private boolean noVisible;
    /**
     * Seconds since the epoch; it starts at zero, so the first call to check() always runs.
     */
    private long lastCheck;
    Context context;

    public CheckingNewVersion(Context context) {
        this.context = context;
    }

    public boolean isWork() {
        return work;
    }

    public boolean isSuccessfully() {
        return successfully;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isConnect() {
        return connect;
    }

    public boolean isNoVisible() {
        return noVisible;
    }

    public void setNoVisible(boolean noVisible) {
        this.noVisible = noVisible;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public void check(){

        long time = new Date().getTime() / 1000;

        // Check at most once per hour
        long dif = (time - lastCheck) / 60 / 60;

        if (dif < 1) return;

        // The flags are reset before the task is submitted, so a caller polling right after
        // check() sees a check in progress rather than stale results.
        work = true;
        successfully = false;
        connect = false;

        ExecutorService executors = Executors.newCachedThreadPool();
        executors.submit(() -> {
            try {
                URL urls = new URL(host);
                HttpsURLConnection connection = (HttpsURLConnection) urls.openConnection();
                connection.setRequestMethod("GET");
                // The TLS trust for this connection comes from the certificate file named here.
                SSLContext sslContext = SslUtils.getSslContextForCertificateFile(context, "isrg-base64.cer");
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                int result = connection.getResponseCode();
                InputStream inputStream = null;

                // Any other status reads the error stream, which HttpURLConnection may return as
                // null; the null case is handled just below.
                if (result == 200) inputStream = connection.getInputStream();
                else inputStream = connection.getErrorStream();

                if (inputStream == null) {
                    connection.disconnect();
                    return;
                }

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder text = new StringBuilder();
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) text.append(line + "\n");
                } finally {
                    bufferedReader.close();
                    connection.disconnect();
                }

                if (result == 200 && text.length() > 0){

                    // connect means only that a non-empty 200 body arrived, even if no version row
                    // is found in it.
                    connect = true;
                    boolean exit = false;
                    int index = 0;
                    // Each searchTabl call resumes just past the previous row's closing tag, and
                    // the loop ends when no complete row remains.
                    while (!exit) {
                        DATA data = searchTabl(text.toString(), index);

                        if (data == null) {
                            exit = true;
                            continue;
                        }

                        String[] list = parseTabl(data.tabl);

                        if (list != null) {
                            // The second cell must look like "name-code": "1.4-32" gives
                            // versionName "1.4" and versionCode 32, split at the first hyphen.
                            if (list[0].equals("MercPOSLite") && list[1].indexOf("-") != -1){
                                versionName = list[1].substring(0, list[1].indexOf("-"));
                                versionCode = Integer.valueOf(list[1].substring(list[1].indexOf("-") + 1));
                                successfully = true;
                                // A later matching row overwrites an earlier one, so the last
                                // match wins.
                                lastCheck = new Date().getTime() / 1000;
                            }
                        }
                        index = data.index;
                    }

                }

            } catch (MalformedURLException | ProtocolException e) {

            } catch (IOException e) {

            }  finally {
                // Runs on failure too, so a failed attempt also waits an hour before check() tries
                // again.
                lastCheck = new Date().getTime() / 1000;
                work = false;
            }
        });
    }

    public void showAlertDialog(Activity activity){

        // versionCode stays 0 until a check succeeds, so nothing is shown unless it exceeds 31.
        if (versionCode <= 31) return;

        // Skips the dialog when the user already chose to hide this exact version code.
        if (AppState.ФайлНастроек.contains("newVersion") &&
                versionCode == AppState.ФайлНастроек.getInt("newVersion", 0)) return;

        noVisible = true;

        View view = View.inflate(activity, R.layout.view_new_version, null);

        TextView host = view.findViewById(R.id.host);
        TextView message = view.findViewById(R.id.message);
        CheckBox s = view.findViewById(R.id.visible);
        host.setText(this.host);
        message.setText("На сайте cashregister-vendor.example есть новая версия программы: " + versionName + "\n" +
                "\n" +
                "Адрес сайта:");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle("Новая версия программы");
        builder.setIcon(activity.getDrawable(R.drawable.ic_warning_24));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The version is remembered only when the checkbox is ticked at the moment OK is
                // pressed.
                if (s.isChecked())
                    AppState.ФайлНастроек.edit().putInt("newVersion", versionCode).apply();
            }
        });
        (builder.create()).show();
    }

    // Splits a table row into trimmed cell texts
    private String[] parseTabl(String data){

        // For example, "<tr><td>MercPOSLite</td><td>1.4-32</td></tr>" becomes ["MercPOSLite",
        // "1.4-32"] once it is split on "</td>" and each cell is stripped of "<td>" and trimmed.
        data = data.replace("<tr>", "").replace("</tr>", "").replace("\n", "");
        if (data.indexOf("<td>") == -1) return null;
        String[] list = data.split("</td>");
        if (list.length == 0) return null;
        for (int i = 0; i < list.length; i++) list[i] = list[i].replace("<td>", "").trim();

        return list;
    }

    /**
     * Returns the text from "<tr>" up to but not including "</tr>", plus the offset just after the
     * closing tag (end + 5, the length of "</tr>").
     */
    private DATA searchTabl(String data, int start){

        int position = data.indexOf("<tr>", start);
        if (position > -1) {
            int end = data.indexOf("</tr>", position);
            if (end > -1) {
                String tabl = data.substring(position, end);
                return new DATA(tabl, end + 5);
            }
        }

        return null;
    }

    /**
     * Pairs a row's text with the offset where the next search should start.
     */
    private class DATA{
        public String tabl;
        public int index;

        public DATA(String tabl, int index){
            this.tabl = tabl;
            this.index = index;
        }
    }

}
