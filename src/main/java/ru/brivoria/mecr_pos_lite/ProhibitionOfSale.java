/*
 * Checks product marking codes against a remote code-check service before a sale goes ahead. The
 * service is reached through a list of CDN hosts ranked by measured latency, and a local module
 * over plain HTTP is used when the remote path fails. codesCheck starts a background task that
 * calls cdnHostsInit to restore or refresh the host list and codesCheckOnServer to query hosts in
 * rank order, then turns the JSON answer into codeAnswer and answer, with isWork reporting whether
 * that task is still running. The host map, refresh time, service lock time and lock duration are
 * kept in fields and persisted to AppState.ФайлНастроек by save, while results and errors are
 * appended to a log file through saveLogFile.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.mklimek.sslutilsandroid.SslUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.brivoria.mecr_pos_lite.Forms.KktSetting.Markirovka_Setting;

public class ProhibitionOfSale {

    /**
     * Values written to codeAnswer after a check. 0 means the sale may go ahead and -1 means no
     * result yet. ERROR_TIMEOUT and ERROR_SERVICE are also used as synthetic resultCode values
     * inside httpAnswer by codesCheckOnServer, next to real HTTP statuses.
     */
    public static final int ERROR_SERVICE = 1;
    public static final int ERROR_NO_SALE = 2;
    public static final int ERROR_WARNING = 3;
    public static final int ERROR_TIMEOUT = 4;

    /**
     * Preference keys under which save stores the host map, last refresh time, service lock time
     * and lock duration, so that a new instance can restore them in cdnHostsInit and removeSaved
     * can drop them.
     */
    private final static String ProhibitionOfSale_hosts = "ProhibitionOfSale_hosts";
    private final static String ProhibitionOfSale_updateTime = "ProhibitionOfSale_updateTime";
    private final static String ProhibitionOfSale_lockedTime = "ProhibitionOfSale_lockedTime";
    private final static String ProhibitionOfSale_durationOfBlocking = "ProhibitionOfSale_durationOfBlocking";
    /**
     * Sent as the X-API-KEY header on every remote request. loadSettings turns a null token from
     * the settings into an empty string, and проверкаТокена overwrites it.
     */
    private String token = "";
    private Context context;
    /**
     * Read timeout in seconds for checkCode, multiplied by 1000 there. loadSettings uses 2 when no
     * settings exist.
     */
    private int timeout;
    private int actionsDuringTimeout;
    /**
     * Base address for the INFO request only. CHECK and CHECKCODE requests go to the host strings
     * returned by that request.
     */
    private String urlGetCdnHosts = "";
    /**
     * Certificate file that SslUtils loads from the app context when the platform trust store
     * rejects the server with a trust-anchor error.
     */
    private String fileNameSertificate = "isrg-base64.cer";
    /**
     * Keys are ranks 0..n-1 in ascending latency after a refresh. codesCheckOnServer and
     * clearHostsBlocked read the map with get(i) for i up to size(), so the keys must stay
     * contiguous from 0.
     */
    private Map<Integer, CDN_Hosts> hosts = new LinkedHashMap<>();
    /**
     * Epoch milliseconds of the last successful host refresh. cdnHostsInit refreshes again once 6
     * hours have passed or this value is 0.
     */
    private long updateTime;
    /**
     * Epoch milliseconds at which the whole service was locked. 0 means not locked, and
     * durationOfBlocking gives the lock length in minutes.
     */
    private long lockedTime;
    private String razdelitel = "----------------------------------------\n";
    /**
     * Snapshot taken by loadSettings. offLine reads the local-module address, credentials and
     * actionsDuringTimeout from it and treats null as the local module being switched off.
     */
    private Markirovka_Setting.PROHIBITION_OF_SALE_SETTING setting;
    private int durationOfBlocking;
    /**
     * Once a trust-anchor failure sets this, checkCode attaches the bundled certificate to every
     * later request from this instance. connectCdnHosts takes its own flag instead.
     */
    public boolean loadSertificate;
    /**
     * Dirty flag for host lock and counter changes made in codesCheckOnServer. save() clears it,
     * and several return paths call save() only when it is set.
     */
    private boolean save;
    public int codeAnswer;
    public String answer;
    /**
     * Request id and timestamp copied from the last remote or offline answer. codesCheck resets
     * both to empty strings at the start of each check.
     */
    private String reqId;
    private String reqTimestamp;
    /**
     * True while the background check runs. codesCheck refuses to start a second check while it is
     * set, and setClearAll waits for it to drop.
     */
    private boolean work;

    /**
     * Settings are read once here. Later changes to the marking settings take effect only after
     * loadSettings is called again.
     */
    public ProhibitionOfSale(Context context) {
        this.context = context;
        urlGetCdnHosts = " https://cdn.crpt.ru";
        loadSettings();
    }

    public boolean isWork() {
        return work;
    }

    public String getAnswer() {
        return answer;
    }

    public int getCodeAnswer() {
        return codeAnswer;
    }

    public String getReqId() {
        return reqId;
    }

    public String getReqTimestamp() {
        return reqTimestamp;
    }

    /**
     * Reads the settings afresh on every call instead of using the snapshot in setting, and
     * reports false when no settings exist.
     */
    public boolean isServiceEnabled() {
        Markirovka_Setting.PROHIBITION_OF_SALE_SETTING setting = new Markirovka_Setting().getSetting();
        if (setting == null)
            return false;
        return setting.workService;
    }

    public Markirovka_Setting.PROHIBITION_OF_SALE_SETTING getSetting() {
        return new Markirovka_Setting().getSetting();
    }

    /**
     * Returns 1 when no settings exist, while loadSettings stores 0 for the same case. When
     * settings exist, the value is also copied into the field.
     */
    public int getActionsDuringTimeout() {
        Markirovka_Setting.PROHIBITION_OF_SALE_SETTING setting = new Markirovka_Setting().getSetting();
        if (setting == null)
            return 1;
        this.actionsDuringTimeout = setting.actionsDuringTimeout;
        return setting.actionsDuringTimeout;
    }

    public boolean isSellForError() {
        Markirovka_Setting.PROHIBITION_OF_SALE_SETTING setting = new Markirovka_Setting().getSetting();
        if (setting == null)
            return false;
        return setting.sellForError;
    }

    /**
     * Blocks the calling thread in 100 ms sleeps until the background check clears work,
     * swallowing interrupts, then deletes the persisted state. The in-memory hosts map and lock
     * fields are not reset here.
     */
    public void setClearAll(){
        while (work) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        removeSaved();
    }

    /**
     * With settings present, the token, timeout and actionsDuringTimeout are copied from them.
     * Otherwise the timeout falls back to 2 seconds and offline actions to 0, and setting stays as
     * it was.
     */
    public void loadSettings() {
        Markirovka_Setting.PROHIBITION_OF_SALE_SETTING setting = new Markirovka_Setting().getSetting();
        if (setting != null) {
            this.setting = setting;
            this.token = setting.token == null ? "" : setting.token;
            this.timeout = setting.timeout;
            this.actionsDuringTimeout = setting.actionsDuringTimeout;
        } else {
            this.timeout = 2;
            this.actionsDuringTimeout = 0;
        }
    }

    /**
     * Restores persisted state only when the in-memory map is empty, so preferences are read on
     * the first call per instance. An active service lock returns early. An expired lock is
     * cleared. A list younger than 6 hours is kept. Otherwise the method fetches the host list,
     * health-checks each host, sorts by latency and persists the result. On token or parse errors
     * it sets codeAnswer to 2, which codesCheck treats as a reason to stop.
     */
    private void cdnHostsInit() {
        if (hosts.size() == 0) {
            // The TypeToken gives Gson the generic map type, so the JSON object keys are rebuilt
            // as Integer ranks rather than strings.
            if (AppState.ФайлНастроек.contains(ProhibitionOfSale_hosts))
                hosts = new Gson().fromJson(AppState.ФайлНастроек.getString(ProhibitionOfSale_hosts, ""), new TypeToken<LinkedHashMap<Integer, CDN_Hosts>>() {
                }.getType());
            if (AppState.ФайлНастроек.contains(ProhibitionOfSale_updateTime))
                updateTime = AppState.ФайлНастроек.getLong(ProhibitionOfSale_updateTime, 0);
            if (AppState.ФайлНастроек.contains(ProhibitionOfSale_lockedTime))
                lockedTime = AppState.ФайлНастроек.getLong(ProhibitionOfSale_lockedTime, 0);
            if (AppState.ФайлНастроек.contains(ProhibitionOfSale_durationOfBlocking))
                durationOfBlocking = AppState.ФайлНастроек.getInt(ProhibitionOfSale_durationOfBlocking, 0);
        }
        // Elapsed minutes come from integer division. For a lock set at 10:00 with
        // durationOfBlocking 15, a call at 10:14:59 gives 14 and returns without a result, and a
        // call at 10:15:00 gives 15 and unlocks.
        if (lockedTime > 0)
            if ((new Date().getTime() - lockedTime) / 1000 / 60 >= durationOfBlocking) {
                lockedTime = 0;
                durationOfBlocking = 0;
                save();
                saveLogFile("Сервис проверки кодов в ГИС МТ разблокирован");
            } else {
                return;
            }
        // Elapsed whole hours by integer division: 5 h 59 min gives 5 and keeps the cached list,
        // while 6 h gives 6 and forces a refresh.
        if (hosts.size() > 0) {
            if ((new Date().getTime() - updateTime) / 1000 / 60 / 60 < 6)
                return;
        }
        // Reset so that codesCheck sees a positive codeAnswer only when it comes from this
        // refresh.
        answer = "";
        codeAnswer = -1;
        httpAnswer httpAnswer;
        Map<String, CDN_Hosts> newHosts = new LinkedHashMap<>();
        try {
            // The first attempt uses the platform trust store unless an earlier trust-anchor
            // failure already set loadSertificate. On that specific failure, the request is
            // repeated with the bundled certificate and the flag is kept for later requests.
            httpAnswer = connectCdnHosts(loadSertificate, Command.INFO, null);
        } catch (IOException e) {
            if (e.getMessage().contains("Trust anchor for certification path not found")) {
                try {
                    loadSertificate = true;
                    httpAnswer = connectCdnHosts(true, Command.INFO, null);
                } catch (IOException e1) {
                    saveLogFile("ОШИБКА при получении списка серверов CDN:\n" + e1.getMessage());
                    return;
                }
            } else {
                saveLogFile("ОШИБКА при получении списка серверов CDN:\n" + e.getMessage());
                return;
            }
        }
        // A 200 answer whose code field is 0 fills newHosts keyed by host string, so a host listed
        // twice appears once. A non-zero code leaves newHosts empty, which is handled by the
        // empty-list branch below.
        if (httpAnswer.resultCode == 200) {
            try {
                JSONObject jsonObject = new JSONObject(httpAnswer.resultMessage);
                if (jsonObject.getInt("code") == 0) {
                    JSONArray jsonArray = jsonObject.getJSONArray("hosts");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        CDN_Hosts tekHost = new CDN_Hosts();
                        // Each array element is read as a string and parsed again as an object, so
                        // both object and string-encoded entries are accepted.
                        JSONObject json = new JSONObject(jsonArray.getString(i));
                        tekHost.host = json.getString("host");
                        newHosts.put(tekHost.host, tekHost);
                    }
                }
            } catch (JSONException e) {
                saveLogFile("ОШИБКА при получении списка серверов CDN:\n" + e.getMessage());
                codeAnswer = 2;
                answer = "ОШИБКА при получении списка серверов CDN:\n" + e.getMessage();
                return;
            }
        } else if (httpAnswer.resultCode == 401) {
            try {
                if (!TextUtils.isEmpty(httpAnswer.resultMessage)) {
                    JSONObject json = new JSONObject(httpAnswer.resultMessage);
                    codeAnswer = 2;
                    if (json.has("error_message")) {
                        answer = json.getString("error_message");
                    } else {
                        answer = "Токен не действителен. Необходимо получить новый токен аутентификации.";
                    }
                } else {
                    answer = "Токен не действителен. Необходимо получить новый токен аутентификации.";
                }
                codeAnswer = 2;
                saveLogFile("ОШИБКА: " + answer + " Текущий токен: " + maskedToken() + "\nТекущий сервер: " + urlGetCdnHosts + Command.INFO.getValue());
                return;
            } catch (JSONException e) {
                saveLogFile("ОШИБКА при получении списка серверов CDN:\n" + e.getMessage() + "\nТекущий сервер: " + urlGetCdnHosts + Command.INFO.getValue());
                codeAnswer = 2;
                answer = "ОШИБКА при получении списка серверов CDN:\n" + e.getMessage();
                return;
            }
        } else if (hosts.size() > 0) {
            return;
        }
        // Keeping the old list without updating updateTime means the next call tries the refresh
        // again. With no list at all, the service is locked for 15 minutes and the lock is
        // persisted.
        if (newHosts.size() == 0) {
            if (hosts.size() > 0)
                return;
            lockedTime = new Date().getTime();
            durationOfBlocking = 15;
            save();
            saveLogFile("ОШИБКА при получении серверов. Так как нет ни одного CDN сервера, то работа данной службы заблокирована на 15 мин");
            return;
        }
        // Every host gets a health check. The round-trip time in ms becomes its latency, and a
        // failed host gets Integer.MAX_VALUE so that it sorts last but stays in the list. The put
        // below reuses an existing key, so the map's size does not change during the loop.
        for (Map.Entry<String, CDN_Hosts> entry : newHosts.entrySet()) {
            httpAnswer = null;
            try {
                // Passes false even when loadSertificate is already set, so the bundled
                // certificate is attached only after this host's own trust-anchor failure.
                httpAnswer = connectCdnHosts(false, Command.CHECK, entry.getValue().host);
            } catch (IOException e) {
                if (e.getMessage().contains("Trust anchor for certification path not found")) {
                    try {
                        loadSertificate = true;
                        httpAnswer = connectCdnHosts(true, Command.CHECK, entry.getValue().host);
                    } catch (IOException e1) {
                        saveLogFile("ОШИБКА при получении списка серверов CDN:\n" + e1.getMessage() + "\nТекущий сервер: " + urlGetCdnHosts + Command.INFO.getValue());
                    }
                } else {
                    saveLogFile("ОШИБКА при получении списка серверов CDN:\n" + e.getMessage() + "\nТекущий сервер: " + urlGetCdnHosts + Command.INFO.getValue());
                }
            }
            if (httpAnswer != null && httpAnswer.resultCode == 200) {
                CDN_Hosts tekHost = entry.getValue();
                tekHost.latency = httpAnswer.avgTimeMs;
                newHosts.put(entry.getKey(), tekHost);
            } else {
                entry.getValue().latency = Integer.MAX_VALUE;
            }
        }
        List<CDN_Hosts> hostsList = new ArrayList<CDN_Hosts>(newHosts.values());
        // Ascending latency. For latencies 120, 45 and MAX_VALUE, the order becomes 45, 120,
        // MAX_VALUE, and those hosts receive keys 0, 1 and 2 below.
        Collections.sort(hostsList, new Comparator<CDN_Hosts>() {
            @Override
            public int compare(final CDN_Hosts object1, final CDN_Hosts object2) {
                return object1.latency - object2.latency;
            }
        });
        // The map is rebuilt from freshly created CDN_Hosts objects, so per-host locks and failure
        // counters from the previous list are dropped.
        hosts = new LinkedHashMap<>();
        int i = 0;
        for (CDN_Hosts cdnHost : hostsList) {
            hosts.put(i, cdnHost);
            i++;
        }
        // A successful refresh also clears any service lock and persists all four values.
        updateTime = new Date().getTime();
        lockedTime = 0;
        durationOfBlocking = 0;
        save();
        saveLogFile("Обновлены CDN сервера: " + new Gson().toJson(hosts) + "\nТекущий сервер: " + urlGetCdnHosts + Command.INFO.getValue());
        codeAnswer = 0;
    }

    /**
     * INFO targets urlGetCdnHosts and the other commands target the given host base. The elapsed
     * time runs from before openConnection to getResponseCode, so it covers connect and server
     * processing but not reading the body. IOExceptions propagate, and callers inspect their
     * message for the trust-anchor case.
     */
    private httpAnswer connectCdnHosts(boolean sertificates, Command command, String host) throws IOException {
        URL url;
        if (command == Command.INFO) {
            url = new URL(urlGetCdnHosts + command.getValue());
        } else {
            url = new URL(host + command.getValue());
        }
        long start = new Date().getTime();
        HttpsURLConnection myConnection = (HttpsURLConnection) url.openConnection();
        myConnection.setRequestMethod("GET");
        myConnection.setRequestProperty("Content-Type", "application/json");
        myConnection.setRequestProperty("X-API-KEY", token);
        if (sertificates) {
            SSLContext sslContext = SslUtils.getSslContextForCertificateFile(context, fileNameSertificate);
            myConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        // getResponseCode sends the request and waits for the status line. No connect or read
        // timeout is set here, so the connection's defaults apply.
        int responseCode = myConnection.getResponseCode();
        long finish = new Date().getTime();

        InputStream responseStream;
        // For non-200 statuses the body is read from the error stream, which may be null. In that
        // case the answer carries an empty message.
        if (responseCode == 200) {
            responseStream = myConnection.getInputStream();
        } else {
            responseStream = myConnection.getErrorStream();
        }

        StringBuilder response = new StringBuilder();
        if (responseStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream));

            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line + "\n");
            }
            reader.close();
        }
        myConnection.disconnect();

        return new httpAnswer(responseCode, response.toString(), (int) (finish - start), null);
    }

    /**
     * Each value goes through its own edit and apply, and apply writes asynchronously. The dirty
     * flag is cleared even though the writes may not have reached storage yet.
     */
    private synchronized void save() {
        AppState.ФайлНастроек.edit().putString(ProhibitionOfSale_hosts, new Gson().toJson(hosts)).apply();
        AppState.ФайлНастроек.edit().putLong(ProhibitionOfSale_updateTime, updateTime).apply();
        AppState.ФайлНастроек.edit().putLong(ProhibitionOfSale_lockedTime, lockedTime).apply();
        AppState.ФайлНастроек.edit().putInt(ProhibitionOfSale_durationOfBlocking, durationOfBlocking).apply();
        save = false;
    }

    /**
     * Removes only the four keys that save writes. Other entries in the same preferences store are
     * untouched.
     */
    public synchronized void removeSaved() {
        if (AppState.ФайлНастроек.contains(ProhibitionOfSale_hosts))
            AppState.ФайлНастроек.edit().remove(ProhibitionOfSale_hosts).apply();
        if (AppState.ФайлНастроек.contains(ProhibitionOfSale_updateTime))
            AppState.ФайлНастроек.edit().remove(ProhibitionOfSale_updateTime).apply();
        if (AppState.ФайлНастроек.contains(ProhibitionOfSale_lockedTime))
            AppState.ФайлНастроек.edit().remove(ProhibitionOfSale_lockedTime).apply();
        if (AppState.ФайлНастроек.contains(ProhibitionOfSale_durationOfBlocking))
            AppState.ФайлНастроек.edit().remove(ProhibitionOfSale_durationOfBlocking).apply();
    }

    /**
     * POSTs the JSON body to a host's code-check path. The read timeout comes from timeout in
     * seconds, so 2 gives 2000 ms, and no connect timeout is set. The writer is closed before
     * getResponseCode, so the body is fully sent before the status is read. A null response stream
     * yields an empty message.
     */
    private httpAnswer checkCode(String body, String host) throws IOException {
        long start = new Date().getTime();
        HttpsURLConnection myConnection = (HttpsURLConnection) new URL(host + Command.CHECKCODE.getValue()).openConnection();
        myConnection.setRequestMethod("POST");
        myConnection.setDoOutput(true);
        myConnection.setReadTimeout(timeout * 1000);
        myConnection.setRequestProperty("Content-Type", "application/json");
        myConnection.setRequestProperty("X-API-KEY", token);
        if (loadSertificate) {
            SSLContext sslContext = SslUtils.getSslContextForCertificateFile(context, fileNameSertificate);
            myConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        }
        OutputStream os = myConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(body);
        writer.flush();
        writer.close();
        int responseCode = myConnection.getResponseCode();
        long finish = new Date().getTime();
        InputStream responseStream = null;
        if (responseCode == 200) {
            responseStream = myConnection.getInputStream();
        } else {
            responseStream = myConnection.getErrorStream();
        }
        if (responseStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line + "\n");
            }
            reader.close();
            myConnection.disconnect();
            return new httpAnswer(responseCode, response.toString(), (int) (finish - start), null);
        }

        myConnection.disconnect();
        return new httpAnswer(responseCode, "", (int) (finish - start), null);
    }

    /**
     * A single code gets the singular prefix followed by that code. Several codes get the plural
     * prefix, with each code followed by two spaces, so {"A","B"} ends in "A  B  ". The result
     * always ends with a newline, so callers can append the reason on the next log line.
     */
    private String getErrorMessage(String[] mas) {
        String message;
        if (mas.length == 1) {
            message = "ОШИБКА при проверке марки: ";
            message += mas[0];
        } else {
            message = "ОШИБКА при проверке марок: ";
            for (int i = 0; i < mas.length; i++) {
                message += mas[i] + "  ";
            }
        }
        return message + "\n";
    }

    // Only the tail of the token goes into the log
    private String maskedToken() {
        // Tokens of four or fewer characters, or null, show only asterisks. "abcdef12" becomes
        // "****ef12".
        if (token == null || token.length() <= 4)
            return "****";
        return "****" + token.substring(token.length() - 4);
    }

    /**
     * Clears lock and failure counters on every host and persists the map when it is non-empty. It
     * then zeroes updateTime and the service lock in memory only. With updateTime at 0 and hosts
     * still loaded, the next cdnHostsInit skips the preference reload and the lock check and goes
     * straight to a full refresh.
     */
    private void clearHostsBlocked() {
        if (hosts.size() > 0)
        {
            for (int i = 0; i < hosts.size(); i++) {
                if (hosts.get(i).counterOfFailedAttempts > 0 || hosts.get(i).lock > 0) {
                    CDN_Hosts t_host = hosts.get(i);
                    t_host.lock = 0;
                    t_host.counterOfFailedAttempts = 0;
                    hosts.put(i, t_host);
                    saveLogFile("Сервер " + hosts.get(i).host + " разблокирован");
                }
            }
            save();
        }

        updateTime = 0;
        lockedTime = 0;
        durationOfBlocking = 0;
    }

    /**
     * Returns at once while a check is already running or when codes is empty. Otherwise it starts
     * a background task and returns before any result exists. Only the first code's entry in the
     * server answer is interpreted. price is compared with the answer's mrp in the same integer
     * units, which are shown divided by 100.
     */
    public void codesCheck(final String[] codes, final String kkt, final int price) {
        if (work)
            return;
        if (codes.length == 0)
            return;
        // The request body carries all codes and the fiscal drive number. A JSONException here is
        // swallowed and leaves a partial body.
        final JSONObject json = new JSONObject();
        try {
            json.put("codes", new JSONArray(codes));
            json.put("fiscalDriveNumber", kkt);
        } catch (JSONException e) {

        }
        work = true;
        answer = "";
        codeAnswer = -1;
        reqId = "";
        reqTimestamp = "";

        // The check runs on a pool thread. Callers read codeAnswer, answer, reqId and reqTimestamp
        // once work has returned to false.
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(() -> {
            // Counts lock retries across both lock branches below. Each lock is answered with a
            // host reset and a retry at most twice before the check gives up.
            int count = 0;
            while (true) {
                boolean e = false;
                cdnHostsInit();
                // A service locked before the check starts is cleared twice at most. On the third
                // pass the lock is reported, and codeAnswer becomes ERROR_SERVICE before the
                // offline fallback runs.
                if (lockedTime > 0)
                {
                    count++;
                    if (count < 3) {
                        clearHostsBlocked();
                        continue;

                    } else {
                        saveLogFile(getErrorMessage(codes) + "Сервис проверки кодов в ГИС МТ недоступен. Был заблокирован " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(lockedTime)) + " на " + String.valueOf(durationOfBlocking) + "мин");
                        codeAnswer = ERROR_SERVICE;
                        e = true;
                    }
                }
                // A positive codeAnswer left by cdnHostsInit, for example 2 after a 401, ends the
                // check through the offline fallback.
                if (!e)
                    if (codeAnswer > 0)
                        e = true;
                if (!e)
                    if (hosts.size() == 0) {
                        saveLogFile(getErrorMessage(codes) + "Пустой список CDN серверов");
                        codeAnswer = ERROR_SERVICE;

                        e = true;
                    }
                // offLine returns true only when the local module gave a definite answer and set
                // codeAnswer itself. Otherwise the sale is refused with ERROR_NO_SALE.
                if (e) {
                    if (!offLine(codes))
                        codeAnswer = ERROR_NO_SALE;
                    work = false;
                    return;
                }
                httpAnswer httpAnswer = codesCheckOnServer(codes, json.toString());
                // codesCheckOnServer sets lockedTime when no host gave a usable answer. The else
                // branch at the end then decides whether to retry.
                if (lockedTime == 0)
                {
                    if (httpAnswer.resultCode == 200) {
                        String err = "";
                        boolean error;
                        try {
                            JSONObject jsonObject = new JSONObject(httpAnswer.resultMessage);
                            // A non-zero top-level code is treated as permission to sell, with an
                            // empty answer.
                            if (jsonObject.getInt("code") != 0) {
                                codeAnswer = 0;
                                answer = "";
                                work = false;
                                return;
                            } else {
                                if (jsonObject.has("reqId"))
                                    reqId = jsonObject.getString("reqId");
                                if (jsonObject.has("reqTimestamp"))
                                    reqTimestamp = jsonObject.getString("reqTimestamp");
                                // codes is read as a string and parsed again, so both an embedded
                                // array and a string-encoded array are accepted. An empty array
                                // allows the sale.
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("codes"));
                                if (jsonArray.length() == 0) {
                                    codeAnswer = 0;
                                    answer = "";
                                    work = false;
                                    return;
                                }
                                JSONObject jsonCode = new JSONObject(jsonArray.get(0).toString());
                                String errDesc = "";
                                // The status checks run in a fixed order and the first failure
                                // sets the message. The code must be found, utilised and verified,
                                // and must not be sold or blocked. It must then be realizable
                                // (unless it is in the gray zone), not past expiry, and not priced
                                // above the maximum price.
                                if (!jsonCode.getBoolean("found"))
                                    errDesc = "Неверный статус КМ.";
                                error = !jsonCode.getBoolean("found");
                                if (!error)
                                    if (!jsonCode.getBoolean("utilised")) {
                                        error = true;
                                        errDesc = "Неверный статус КМ.";
                                    }
                                if (!error)
                                    if (!jsonCode.getBoolean("verified")) {
                                        error = true;
                                        errDesc = "Некорректный код проверки.";
                                    }
                                if (!error)
                                    if (jsonCode.getBoolean("sold")) {
                                        error = true;
                                        errDesc = "Товар выведен из оборота.";
                                    }
                                if (!error)
                                    if (jsonCode.getBoolean("isBlocked")) {
                                        error = true;
                                        errDesc = "Товар заблокирован.";
                                    }
                                if (!error) {
                                    // When grayZone is present, the code fails only if both
                                    // grayZone and realizable are false. Without grayZone,
                                    // realizable alone decides.
                                    if (jsonCode.has("grayZone")) {
                                        if (!jsonCode.getBoolean("grayZone") && !jsonCode.getBoolean("realizable")) {
                                            error = true;
                                            errDesc = "Неверный статус КМ.";
                                        }
                                    } else if (!jsonCode.getBoolean("realizable")) {
                                        error = true;
                                        errDesc = "Неверный статус КМ.";
                                    }
                                }
                                if (!error)
                                    if (jsonCode.has("expireDate")) {
                                        // The pattern has no zone, so the date is read in the
                                        // device's default time zone. A malformed date raises a
                                        // ParseException, which ends the check with ERROR_SERVICE.
                                        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(jsonCode.getString("expireDate"));
                                        if (new Date().getTime() > date.getTime()) {
                                            error = true;
                                            errDesc = "Товар просрочен. Срок годности до " + new SimpleDateFormat("dd.MM.yyyy").format(date);
                                        }
                                    }
                                // Example: mrp 15000 and price 16000 refuses the sale and shows
                                // 150.00 in the message, formatted in the default locale. An mrp
                                // of 0 or a missing mrp means no price limit.
                                if (!error)
                                    if (jsonCode.has("mrp"))
                                        if (jsonCode.getInt("mrp") > 0)
                                            if (price > jsonCode.getInt("mrp")) {
                                                error = true;
                                                errDesc = "Продажа товара больше максимальной цены. (" + String.format("%.2f", jsonCode.getInt("mrp") / 100.0) + ")";
                                            }

                                err = errDesc;
                            }
                        } catch (JSONException e1) {
                            codeAnswer = ERROR_SERVICE;
                            answer = "ОШИБКА при разборе ответа сервера: " + e1.getMessage();
                            saveLogFile(getErrorMessage(codes) + answer + " " + httpAnswer.resultMessage);
                            work = false;
                            return;
                        } catch (ParseException e1) {
                            codeAnswer = ERROR_SERVICE;
                            answer = "ОШИБКА при разборе ответа сервера: " + e1.getMessage();
                            saveLogFile(getErrorMessage(codes) + answer + " " + httpAnswer.resultMessage);
                            work = false;
                            return;
                        }
                        // A refusal becomes codeAnswer 2 with the reason text. A pass becomes 0
                        // with an empty answer. Either way the raw server answer is logged next to
                        // the first code.
                        if (error) {
                            codeAnswer = 2;
                            answer = err;
                            saveLogFile("Проверка выполнена. Продажа запрещена. " + codes[0] + " " + err + " " + httpAnswer.resultMessage);
                        } else {
                            codeAnswer = 0;
                            answer = "";
                            if (httpAnswer.resultCode == 0 || httpAnswer.resultCode == 200) {
                                saveLogFile("Проверка выполнена успешно. " + codes[0] + " " + httpAnswer.resultMessage);
                            }
                        }
                        work = false;
                        return;
                    }
                    // Codes 1 and 4 are synthetic values from codesCheckOnServer rather than HTTP
                    // statuses. Their message is passed through as the answer.
                    if (httpAnswer.resultCode == 1) {
                        codeAnswer = 1;
                        answer = httpAnswer.resultMessage;
                        work = false;
                        return;
                    }
                    // A connection failure or a 504 gateway timeout goes to the local module. Only
                    // when that also fails is the sale refused.
                    if (httpAnswer.resultCode == 4 || httpAnswer.resultCode == 504) {
                        answer = httpAnswer.resultMessage;
                        if (!offLine(codes))
                            codeAnswer = ERROR_NO_SALE;
                        work = false;
                        return;
                    }
                    // Status 203 signals the emergency mode. It is reported as warning code 3,
                    // with instructions, instead of an error.
                    if (httpAnswer.resultCode == 203) {
                        codeAnswer = 3;
                        answer = "Получен код аварийной ситуации (" + httpAnswer.resultCode + ").\n" +
                                "В программе, в настойках Маркировки, включите \"Режим Аварийной ситуации\".\n" +
                                "Следите за сообщениями ГИС МТ об отключении режима аварийной ситуации.";
                        work = false;
                        return;
                    }
                    if (httpAnswer.resultCode == 401) {
                        codeAnswer = 2;
                        answer = "Неверный \"Аутентификационный токен участника оборота\"";
                        work = false;
                        return;
                    }
                    // An empty body is replaced by a placeholder object with code 0, so the
                    // branches below can always read code and description. A body that is not JSON
                    // or lacks description ends in the catch block with code 3.
                    try {
                        JSONObject jsonEror;
                        if (TextUtils.isEmpty(httpAnswer.resultMessage)) {
                            jsonEror = new JSONObject();
                            jsonEror.put("code", 0);
                            jsonEror.put("description", "неизвестная ошибка (" + httpAnswer.resultCode + ")");
                        } else {
                            jsonEror = new JSONObject(httpAnswer.resultMessage);
                        }
                        // 429 and 5xx become code 3 when the server's code is 5000 and code 1
                        // otherwise. Statuses 401 to 499 become 2 with the raw body. Everything
                        // else, including 400, becomes 3.
                        if (httpAnswer.resultCode == 429 || httpAnswer.resultCode >= 500 && httpAnswer.resultCode <= 599)
                        {
                            if (jsonEror.has("code") && jsonEror.getInt("code") == 5000) {
                                codeAnswer = 3;
                                answer = jsonEror.getString("description");
                            } else {
                                codeAnswer = 1;
                                answer = jsonEror.getString("description");
                            }
                            work = false;
                            return;
                        } else if (httpAnswer.resultCode > 400 && httpAnswer.resultCode <= 499)
                        {
                            codeAnswer = 2;
                            answer = "(" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage;
                            work = false;
                            return;
                        } else {
                            codeAnswer = 3;
                            answer = "(" + jsonEror.getInt("code") + ")" + jsonEror.getString("description");
                            work = false;
                            return;
                        }
                    } catch (JSONException e1) {
                        codeAnswer = 3;
                        answer = e1.getMessage();
                        work = false;
                        return;
                    }
                } else {
                    // Lock after a server attempt, traced as follows. Attempts one and two clear
                    // the host locks and retry. Attempt three only increments the count, so on the
                    // next pass cdnHostsInit finds the fresh lock and returns, count becomes 4,
                    // and the check ends with ERROR_SERVICE and the offline fallback.
                    count++;
                    if (count < 3)
                        clearHostsBlocked();
                }
            }
        });
    }

    /**
     * Walks the hosts in rank order and returns the first answer that settles the check, setting
     * tekHost on a 200. An IOException on a host returns at once with a synthetic code instead of
     * moving to the next host. Statuses outside 200, 203, 4xx, 429 and 5xx move on to the next
     * host. Falling off the end locks the whole service for 15 minutes.
     */
    private httpAnswer codesCheckOnServer(String[] mas, String json) {
        // set after a 429/5xx answer: the same host is asked once more before it is locked
        boolean repit = false;
        for (int i = 0; i < hosts.size(); i++) {
            // a locked host is skipped until 15 minutes have passed
            if (hosts.get(i).lock == 0 || (new Date().getTime() - hosts.get(i).lock) / 1000 / 60 > 15) {
                // An expired host lock is cleared, and the dirty flag makes the next save()
                // persist it.
                if (hosts.get(i).lock > 0) {
                    final CDN_Hosts t_host = hosts.get(i);
                    t_host.lock = 0;
                    hosts.put(i, t_host);
                    save = true;
                    saveLogFile("Сервер " + hosts.get(i).host + " разблокирован");
                }
                httpAnswer httpAnswer;
                try {
                    httpAnswer = checkCode(json.toString(), hosts.get(i).host);
                    // Any HTTP answer, even a failing status, counts as reaching the host and
                    // resets its consecutive-failure counter.
                    if (hosts.get(i).counterOfFailedAttempts > 0) {
                        CDN_Hosts t_host = hosts.get(i);
                        t_host.counterOfFailedAttempts = 0;
                        hosts.put(i, t_host);
                        save();
                    }
                } catch (IOException e) {
                    if (e.getMessage().contains("Trust anchor for certification path not found")) {
                        try {
                            loadSertificate = true;
                            httpAnswer = checkCode(json.toString(), hosts.get(i).host);
                            if (hosts.get(i).counterOfFailedAttempts > 0) {
                                CDN_Hosts t_host = hosts.get(i);
                                t_host.counterOfFailedAttempts = 0;
                                hosts.put(i, t_host);
                                save();
                            }
                        } catch (IOException e1) {
                            // Timeouts are recognised by the exception message text. Any other I/O
                            // failure is logged with its own message, but both cases count as a
                            // failed attempt.
                            if (e1.getMessage().contains("timeout") || e1.getMessage().contains("timed out")) {
                                saveLogFile("Превышен таймаут ожидания ответа от сервера " + timeout + " сек.\nСервер " + hosts.get(i).host + " заблокирован на 15 мин");
                            } else {
                                saveLogFile(getErrorMessage(mas) + e1.getMessage() + "\nСервер " + hosts.get(i).host);
                            }
                            final CDN_Hosts t_host = hosts.get(i);
                            t_host.counterOfFailedAttempts++;
                            hosts.put(i, t_host);
                            save = true;
                            // The host lock is set once the counter exceeds 3. With the counter
                            // reset on any answer, that happens on the fourth consecutive failure,
                            // and the host is then skipped for 15 minutes.
                            if (hosts.get(i).counterOfFailedAttempts > 3)
                            {
                                t_host.lock = new Date().getTime();
                                hosts.put(i, t_host);
                                save = true;
                                saveLogFile("Сервер " + hosts.get(i).host + " заблокирован на 15 мин после 3 неудачных попыток обращения");
                            }
                            if (save)
                                save();
                            return new httpAnswer(ERROR_TIMEOUT, "Превышен таймаут ожидания ответа от сервера " + timeout + " сек.", 0, hosts.get(i).host);
                        }
                    } else {
                        if (e.getMessage().contains("timeout") || e.getMessage().contains("timed out")) {
                            saveLogFile(getErrorMessage(mas) + "Превышен таймаут ожидания ответа от сервера " + timeout + " сек.\nСервер " + hosts.get(i).host + " заблокирован на 15 мин");
                        } else {
                            saveLogFile(getErrorMessage(mas) + e.getMessage() + "\nСервер " + hosts.get(i).host);
                        }
                        final CDN_Hosts t_host = hosts.get(i);
                        t_host.counterOfFailedAttempts++;
                        hosts.put(i, t_host);
                        save = true;
                        if (hosts.get(i).counterOfFailedAttempts > 3)
                        {
                            t_host.lock = new Date().getTime();
                            hosts.put(i, t_host);
                            save = true;
                            saveLogFile("Сервер " + hosts.get(i).host + " заблокирован на 15 мин после 3 неудачных попыток обращения");
                        }
                        if (save)
                            save();
                        return new httpAnswer(4, "Превышен таймаут ожидания ответа от сервера " + timeout + " сек.", 0, hosts.get(i).host);
                    }
                }

                if (httpAnswer.resultCode == 200)
                {
                    if (save)
                        save();
                    httpAnswer.tekHost = hosts.get(i).host;
                    return httpAnswer;
                } else if (httpAnswer.resultCode == 429 || httpAnswer.resultCode >= 500 && httpAnswer.resultCode <= 599) {
                    // A second 429/5xx from the same host returns as is when the body's code is
                    // 5000, leaving the host unlocked. Any other body, including one that is not
                    // JSON, locks the host and returns the answer.
                    if (repit) {
                        try {
                            JSONObject jsonErrorMessage = new JSONObject(httpAnswer.resultMessage);
                            if (jsonErrorMessage.has("code")) {
                                if (jsonErrorMessage.getInt("code") == 5000) {
                                    return httpAnswer;
                                }
                            }
                        } catch (JSONException e) {
                        }
                        final CDN_Hosts t_host = hosts.get(i);
                        t_host.lock = new Date().getTime();
                        hosts.put(i, t_host);
                        save = true;
                        saveLogFile(getErrorMessage(mas) + "(" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage + "Сервер " + hosts.get(i).host + " заблокирован на 15 мин");
                        if (save)
                            save();
                        return httpAnswer;
                    } else {
                        // Decrementing i before continue makes the loop repeat the same index, so
                        // each host gets exactly one retry after a 429/5xx.
                        repit = true;
                        i--;
                        continue;
                    }
                } else if (httpAnswer.resultCode == 401 || httpAnswer.resultCode >= 400 && httpAnswer.resultCode <= 499)
                {
                    saveLogFile(getErrorMessage(mas) + "Ошибка (" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage + " Текущий токен: " + maskedToken() + " Текущий сервер: " + hosts.get(i).host);
                    if (save)
                        save();
                    return httpAnswer;
                } else if (httpAnswer.resultCode == 203)
                {
                    saveLogFile(getErrorMessage(mas) + "Ошибка (" + httpAnswer.resultCode + ") " + "Код режима Аварийной ситуации." + "\nТекущий сервер: " + hosts.get(i).host);
                    if (save)
                        save();
                    return httpAnswer;
                } else {
                    repit = false;
                }
            }
        }

        // Reached when every host was skipped as locked or answered with a status that moves on.
        // The service lock set here is what codesCheck sees as lockedTime > 0.
        saveLogFile(getErrorMessage(mas) + "Нет доступных CDN серверов. Сервис проверки кодов в ГИС МТ заблокирован на 15 мин");
        lockedTime = new Date().getTime();
        durationOfBlocking = 15;
        if (save)
            save();
        return new httpAnswer(ERROR_SERVICE, "Нет доступных CDN серверов. Сервис проверки кодов в ГИС МТ заблокирован на 15 мин", 0, null);
    }


    /**
     * The first line is prefixed with the bracketed current timestamp and two spaces. Each further
     * line of the text is indented with spaces so it lines up under the message. Lines are
     * appended to ProhibitionOfSale.log in the app home directory, which is created when missing.
     * Write errors are ignored, and synchronisation keeps concurrent entries from interleaving
     * within this instance.
     */
    public synchronized void saveLogFile(String textError) {
        String dateNow = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
        StringBuilder result = new StringBuilder();
        String[] s = textError.split("\n");
        for (int i = 0; i < s.length; i++) {
            if (i == 0) {
                result.append("[" + dateNow + "]  " + s[i] + "\n");
            } else {
                result.append("                       " + s[i] + "\n");
            }
        }
        File logFile = new File(AppState.fileDirAppHome, "ProhibitionOfSale.log");
        File parent = logFile.getParentFile();
        if (parent.isDirectory() || parent.mkdirs()) {
            FileWriter fw = null;
            try {
                fw = new FileWriter(logFile, true);
                fw.write(result.toString());
            } catch (IOException e) {

            } finally {
                if (fw != null)
                    try {
                        fw.close();
                    } catch (IOException ioe) {

                    }
            }
        }
    }

    /**
     * API paths appended to either the fixed base address (INFO) or a host string from the host
     * list (CHECK, CHECKCODE).
     */
    private enum Command {
        INFO("/api/v4/true-api/cdn/info"),
        CHECK("/api/v4/true-api/cdn/health/check"),
        CHECKCODE("/api/v4/true-api/codes/check");
        private String value;

        Command(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * latency holds the health-check time in ms, or Integer.MAX_VALUE for a failed check. lock
     * holds epoch ms of the host lock, 0 when free. counterOfFailedAttempts counts consecutive I/O
     * failures. Instances are serialised with Gson by save.
     */
    private class CDN_Hosts {
        public String host;
        public int latency;
        public long lock;
        public int counterOfFailedAttempts = 0;
    }

    /**
     * resultCode holds the HTTP status, or a synthetic 1 or 4 from codesCheckOnServer. avgTimeMs
     * holds one request's elapsed ms. A null tekHost is stored as an empty string.
     */
    private class httpAnswer {
        public int resultCode;
        public String resultMessage;
        public int avgTimeMs;
        public String tekHost;

        public httpAnswer(int resultCode, String resultMessage, int avgTimeMs, String tekHost) {
            this.resultCode = resultCode;
            this.resultMessage = resultMessage;
            this.avgTimeMs = avgTimeMs;
            this.tekHost = tekHost == null ? "" : tekHost;
        }
    }

    /**
     * Stores the given token in the instance even when the check fails, so later requests use it.
     * Validity is tested with an INFO request, retried with the bundled certificate on a
     * trust-anchor failure, without setting loadSertificate. 200 counts as valid, 401 as invalid,
     * and any other status or I/O error is returned as the message.
     */
    public TokenVerification проверкаТокена(String token) {
        if (TextUtils.isEmpty(token))
            return new TokenVerification(false, "Токен, пустое значение.");
        this.token = token;
        httpAnswer httpAnswer;
        try {
            httpAnswer = connectCdnHosts(false, Command.INFO, null);
        } catch (IOException e) {
            if (e.getMessage().contains("Trust anchor for certification path not found")) {
                try {
                    httpAnswer = connectCdnHosts(true, Command.INFO, null);
                } catch (IOException e1) {
                    return new TokenVerification(false, e1.getMessage());
                }
            } else {
                return new TokenVerification(false, e.getMessage());
            }
        }
        if (httpAnswer.resultCode == 200) {
            return new TokenVerification(true);
        } else if (httpAnswer.resultCode == 401) {
            return new TokenVerification(false, "Токен не действителен.");
        } else {
            return new TokenVerification(false, "(" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage);
        }
    }

    /**
     * message stays null on success and holds the reason text otherwise.
     */
    public class TokenVerification {
        public boolean isSuccessfully;
        public String message;

        public TokenVerification(boolean isSuccessfully) {
            this.isSuccessfully = isSuccessfully;
        }

        public TokenVerification(boolean isSuccessfully, String message) {
            this.isSuccessfully = isSuccessfully;
            this.message = message;
        }
    }

    /**
     * Asks the local module about the first code only. It returns true only when the module
     * answered definitively, with codeAnswer set to 0 (allowed) or 2 (blocked). It returns false
     * when the module is switched off, unreachable, or answers with an error, so the caller can
     * refuse the sale.
     */
    private boolean offLine(String[] codes) {
        if (setting == null) {
            answer += "\nЛокальный модуль (оффлайн) ЧЗ - отключен.";
            saveLogFile("Локальный модуль (оффлайн) ЧЗ - отключен.");
            return false;
        }
        if (setting.actionsDuringTimeout == 0) {
            answer += "\nЛокальный модуль (оффлайн) ЧЗ - отключен.";
            saveLogFile("Локальный модуль (оффлайн) ЧЗ - отключен.");
            return false;
        }
        String code = codes[0];
        if (code.length() == 29) {
            code = code.substring(0, 21);
        } else if (code.contains("\u001D")) {
            code = code.substring(0, code.indexOf("\u001D", 0));
        }
        JSONObject json = new JSONObject();
        try {
            json.put("cis_list", new JSONArray(new String[]{code}));
        } catch (JSONException e) {

        }
        httpAnswer httpAnswer;
        try {
            // Plain HTTP to the address and port from the settings, with Basic authentication
            // built from login and password. On API 26 and later java.util.Base64 is used. Older
            // devices use android.util.Base64 with NO_WRAP so the header gets no trailing newline.
            String url = "http://" + setting.lmCz_Ip + ":" + setting.lmCz_Port + "/api/v1/cis/outCheck";
            String mode = "POST";
            String login = setting.lmCz_Login;
            String password = setting.lmCz_Password;
            String authToken;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                authToken = Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
            } else {
                authToken = android.util.Base64.encodeToString((login + ":" + password).getBytes(), android.util.Base64.NO_WRAP);
            }
            httpAnswer = getOffLineServer(mode, json.toString(), url, authToken);
        } catch (IOException e) {
            codeAnswer = 2;
            answer = "Error: " + e.getMessage();
            saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + answer);
            return false;
        }
        if (httpAnswer == null) {
            codeAnswer = 2;
            answer = "Error: не получен ответ от ЛМ ЧЗ";
            saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + answer);
            return false;
        } else if (httpAnswer.resultCode == 200) {
            try {
                // The first entry of results must carry code 0, then the first entry of its codes
                // array decides the outcome. A missing reqId, reqTimestamp or isBlocked field
                // throws a JSONException, which is treated as a failure with codeAnswer 2.
                JSONArray array = new JSONObject(httpAnswer.resultMessage).getJSONArray("results");
                // An empty results array leaves codeAnswer as it was and returns false, so
                // codesCheck refuses the sale.
                if (array.length() == 0) {
                    answer = "Error: Сервер ЛМ ЧЗ не вернул результатов на запрос";
                    saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + answer);
                    return false;
                }
                JSONObject jsonAnswer = (JSONObject) new JSONObject(httpAnswer.resultMessage).getJSONArray("results").get(0);
                if (jsonAnswer.getInt("code") != 0) {
                    codeAnswer = 2;
                    answer = "Error: (" + jsonAnswer.getInt("code") + ") " + jsonAnswer.getString("description");
                    saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + answer);
                    return false;
                }
                JSONArray jsonArray = new JSONArray(jsonAnswer.getString("codes"));

                if (jsonArray.length() == 0) {
                    codeAnswer = 2;
                    answer = "ЛМ ЧЗ не вернул ответ на запрашиваемый КИ";
                    saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + answer);
                    return false;
                } else {
                    JSONObject jsonCode = new JSONObject(jsonArray.get(0).toString());
                    reqId = jsonAnswer.getString("reqId");
                    reqTimestamp = jsonAnswer.getString("reqTimestamp");
                    if (jsonCode.getBoolean("isBlocked")) {
                        codeAnswer = 2;
                        answer = "Продажа продукции заблокирована по решению ОГВ.";
                        saveLogFile("Проверка выполнена (оффлайн). Продажа запрещена. " + answer + " " + jsonAnswer.toString());
                    } else {
                        codeAnswer = 0;
                        answer = "";
                        saveLogFile("Проверка выполнена успешно (оффлайн). " + codes[0] + " " + jsonAnswer.toString());
                    }
                }
            } catch (JSONException e) {
                codeAnswer = 2;
                saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + e.getMessage());
                return false;
            }
            return true;
        } else {
            codeAnswer = 2;
            answer = "Error: (" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage;
            saveLogFile("Во время проверки (оффлайн) возникла ошибка. " + answer);
            return false;
        }
    }

    /**
     * Sends a GET with Basic authentication to the given address. It returns the body on 200, and
     * an "Error:" string with the status and body, or with the exception message, otherwise.
     */
    public String checkStatusOffLine(String url, String authToken) {
        httpAnswer httpAnswer;
        try {
            httpAnswer = getOffLineServer("GET", null, url, authToken);
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        }
        if (httpAnswer == null) {
            return "";
        } else if (httpAnswer.resultCode == 200) {
            return httpAnswer.resultMessage;
        } else {
            return "Error: (" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage;
        }
    }

    /**
     * Uses HttpURLConnection, so plain HTTP addresses work. The body is written only for POST and
     * is closed before the status is read. As in checkCode, a null response stream yields an empty
     * message, and no timeouts are set.
     */
    private httpAnswer getOffLineServer(String mode, String json, String url, String token) throws IOException {
        long start = new Date().getTime();
        HttpURLConnection myConnection = (HttpURLConnection) new URL(url).openConnection();
        myConnection.setRequestMethod(mode);
        myConnection.setRequestProperty("Content-Type", "application/json");
        myConnection.setRequestProperty("Authorization", "Basic " + token);
        if (mode.equals("POST")) {
            myConnection.setDoOutput(true);
            OutputStream os = myConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(json);
            writer.flush();
            writer.close();
        }
        int responseCode = myConnection.getResponseCode();
        long finish = new Date().getTime();
        InputStream responseStream = null;
        if (responseCode == 200) {
            responseStream = myConnection.getInputStream();
        } else {
            responseStream = myConnection.getErrorStream();
        }
        if (responseStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream));

            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line + "\n");
            }
            reader.close();
            myConnection.disconnect();
            return new httpAnswer(responseCode, response.toString(), (int) (finish - start), null);
        }
        myConnection.disconnect();
        return new httpAnswer(responseCode, "", (int) (finish - start), null);
    }

    /**
     * The token is first checked against the remote service, which also stores it in this
     * instance. A rejected token returns its message with the (3050) prefix. Otherwise the token
     * is posted as {"token": ...} to the local module, and the result is reported as text.
     */
    public String initOffLineServer(String url, String authToken, String token) {
        TokenVerification isTokenValid = проверкаТокена(token);
        if (!isTokenValid.isSuccessfully) {
            return "(3050) " + isTokenValid.message;
        }
        httpAnswer httpAnswer;
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            httpAnswer = getOffLineServer("POST", json.toString(), url, authToken);
        } catch (IOException e) {
            return "Error: " + e.getMessage();
        } catch (JSONException e) {
            return "Error: " + e.getMessage();
        }
        if (httpAnswer == null) {
            return "";
        } else if (httpAnswer.resultCode == 200) {
            return "Выполнено успешно.";
        } else {
            return "Error: (" + httpAnswer.resultCode + ") " + httpAnswer.resultMessage;
        }
    }
}
