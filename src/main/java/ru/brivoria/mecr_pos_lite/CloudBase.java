/*
 * Incrementally syncs agents, agent operations, product folders and goods from a JSON-RPC 2.0
 * HTTPS service into the local database. run_ asks Changes.Get what changed since the last stored
 * server time. handleResponse applies deletions at once and requests the updated records in
 * batches, collecting them in dannyeOtveta. updateReferences then writes agent operations, agents,
 * folders and goods in that order. The new server time is saved only when no error was recorded,
 * so a failed run repeats from the same point. The fields setting, dannyeOtveta, changeCounter and
 * currentLastRequest are shared by this whole chain of calls.
 */
package ru.brivoria.mecr_pos_lite;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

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
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps the state of one sync run in its fields. run_ resets dannyeOtveta and
 * changeCounter at the start of each run, but setting and currentLastRequest are not reset there.
 */
public class CloudBase {
    private final Context context;
    /**
     * Preferences key for the serverTime returned by the last successful sync. getZapros sends it
     * as fromTime in the next Changes.Get request.
     */
    private final  String CloudBase_LastRequest = "CloudBase_LastRequest";
    private final String CLOUDBASE_SETTING = "CloudBaseSetting";

    /**
     * Collects the records from every batch response of one run, through handleResponse. error is
     * set when any request fails.
     */
    private Result dannyeOtveta;
    private CloudBase_Setting setting;
    private ChangeCounter changeCounter;
    /**
     * Holds serverTime from the Changes.Get response until run_ decides whether to store it.
     */
    private String currentLastRequest;

    public CloudBase(Context context){
        this.context = context;
    }

    /**
     * Once the stored time is removed, the next Changes.Get falls back to the default fromTime in
     * getZapros, so the service reports all records from that point.
     */
    public void clear_CloudBase_LastRequest(){
        if(AppState.ФайлНастроек.contains(CloudBase_LastRequest)) AppState.ФайлНастроек.edit().remove(CloudBase_LastRequest).apply();
    }

    /**
     * Only tests the connection with the given key: it sends a Changes.Get request and passes the
     * raw answer to the handler, without parsing it or touching the database.
     */
    public void check(CloudBase_Setting setting, Handler mHandler){
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(() -> {
            // The key is passed explicitly as the second argument to sendServer, because
            // this.setting may still be null or hold another key.
            HttpAnswer resultBool = sendServer(getZapros(Operation.changesGet).toString(), setting.key);
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage();
                Bundle bundle = new Bundle();
                // The texts for 400, 401 and 403 replace whatever body the service sent, even a
                // non-empty one. This differs from handleRequest, which fills them in only when
                // the body is empty.
                if (resultBool.resultCode == 400)
                    resultBool.resultMessage  = "В HTTP-запросе отсутствует обязательный параметр, присутствует неподдерживаемый параметр или значение параметра, используется более одного способа передачи параметров аутентификации, либо запрос искажён каким-то другим образом.";
                else if (resultBool.resultCode == 401)
                    resultBool.resultMessage  = "Указан недействительный ключ аутентификации";
                else if (resultBool.resultCode == 403)
                    resultBool.resultMessage  = "Запрос требует более высоких привилегий, чем предусмотрено предоставленным ключом аутентификации.";
                // HttpAnswer implements Serializable so that it can travel in the Bundle. The
                // receiver reads it under the "Msg" key on the handler's thread.
                bundle.putSerializable("Msg", resultBool);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs in the background and only when a stored setting exists and is active. Results reach
     * only the database and the log file. Nothing is returned to the caller.
     */
    public void run(){
        this.setting = getSetting();
        if (setting == null) return;
        if (!setting.active) return;
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(this::run_);
    }

    /**
     * Runs the whole sync on the calling thread, including network I/O, and does not check
     * setting.active. The returned counter holds the IDs reported by the service and, on failure,
     * isError and errorMessage.
     */
    public ChangeCounter run(CloudBase_Setting setting){
        this.setting = setting;
        run_();
        return changeCounter;
    }

    /**
     * Fresh accumulators are needed because handleResponse appends to dannyeOtveta arrays and adds
     * to changeCounter; stale data from a previous run would otherwise be written again.
     */
    private void run_(){
        changeCounter = new ChangeCounter();
        dannyeOtveta = new Result();
        dannyeOtveta.result = new result_();
        // This single call drives the whole download: handling the Changes.Get response calls
        // handleRequest again for every batch, so it returns only after all requests are done.
        handleRequest(Operation.changesGet);
        // handleResponse sets dannyeOtveta.error when the Changes.Get request or any batch request
        // fails. Deletions already applied during the download stay applied.
        if (dannyeOtveta.error != null) return;
        // Runs only after all requests came back without error. The new serverTime is stored after
        // it, and only when every record was written.
        updateReferences();
        if (changeCounter.isError) return;
        // Only reached when updateReferences did not mark an error. This value becomes fromTime
        // for the next Changes.Get.
        AppState.ФайлНастроек.edit().putString(CloudBase_LastRequest, currentLastRequest).apply();
    }

    /**
     * Sends one JSON-RPC request and turns the answer into a ResultChangesGet, Result or
     * ResultError for handleResponse. An HTTP 200 with an empty body produces no object and is
     * ignored. Any other status, including the local codes 100 to 103 from sendServer, becomes a
     * ResultError.
     */
    private void handleRequest(Operation operation, int... goodsID) {
        HttpAnswer resultBool = sendServer(getZapros(operation, goodsID).toString());
        Object result = null;
        if (resultBool.resultCode == 200) {
            JSONObject json = null;
            if (!TextUtils.isEmpty(resultBool.resultMessage)) {
                // A plain substring test picks the error parser. A JSON-RPC error object becomes a
                // ResultError only if the body also has an "id" key. Otherwise result stays null
                // and nothing is handled.
                if (resultBool.resultMessage.contains("\"error\":")){
                    try {
                        json = new JSONObject(resultBool.resultMessage);
                        if (json.has("id")) {
                            ResultError resultError = new ResultError();
                            // A JSON null id reads back as the string "null" through getString. In
                            // that case id is left at 0 instead of calling getInt, which would
                            // throw.
                            if (!json.getString("id").equals("null")){
                                resultError.id = json.getInt("id");
                            }
                            // The error member is read as text and parsed again, so code, message
                            // and data are each optional and default to 0 or null.
                            JSONObject errorJson = new JSONObject(json.get("error").toString());
                            resultError.error = new Error();
                            resultError.error.code = errorJson.has("code") ? errorJson.getInt("code") : 0;
                            resultError.error.message = errorJson.has("message") ? errorJson.getString("message") : null;
                            resultError.error.data = errorJson.has("data") ? errorJson.getString("data").replace("\n", "") : null;
                            result = resultError;
                        }
                    } catch (JSONException e) {
                        // Code 30024 marks an unparseable body. data carries the parsed JSON if
                        // parsing got that far, otherwise the raw text, prefixed with " | " so it
                        // follows the message in the log line.
                        ResultError resultError = new ResultError();
                        resultError.error = new Error();
                        resultError.error.code = 30024;
                        resultError.error.message = "Не удалось разобрать ответ на запрос (" + e.getMessage() + ")";
                        resultError.error.data = " | " + (json != null ? json.toString() : resultBool.resultMessage);
                        result = resultError;
                    }
                } else if (operation == Operation.changesGet)
                    result = new Gson().fromJson(resultBool.resultMessage, ResultChangesGet.class);
                else
                    result = new Gson().fromJson(resultBool.resultMessage, Result.class);
            }
            // result stays null for an empty body, or for an error body without an id, so
            // handleResponse is skipped in those cases.
            if (result != null)
                handleResponse(result);
        }
        else {
            // Newlines are stripped because handleResponse builds a log line from the message, and
            // saveLogFile starts a new indented line at every newline.
            ResultError resultError = new ResultError();
            resultError.error = new Error();
            resultError.error.code = resultBool.resultCode;
            resultError.error.message = resultBool.resultMessage.replace("\n", "");
            // Default texts for 400, 401 and 403 are used only when the service sent no body, so a
            // server-supplied message takes priority.
            if (TextUtils.isEmpty(resultError.error.message)) {
                if (resultError.error.code == 400)
                    resultError.error.message = "В HTTP-запросе отсутствует обязательный параметр, присутствует неподдерживаемый параметр или значение параметра, используется более одного способа передачи параметров аутентификации, либо запрос искажён каким-то другим образом.";
                else if (resultError.error.code == 401)
                    resultError.error.message = "Указан недействительный ключ аутентификации";
                else if (resultError.error.code == 403)
                    resultError.error.message = "Запрос требует более высоких привилегий, чем предусмотрено предоставленным ключом аутентификации.";
            }
            handleResponse(resultError);
        }
    }

    /**
     * Dispatches on the runtime type. A ResultChangesGet fans out into further requests and
     * immediate deletions. A Result is merged into dannyeOtveta. A ResultError is logged and marks
     * the run as failed.
     */
    private void handleResponse(Object result){
        if (result instanceof ResultChangesGet){
            ResultChangesGet r = (ResultChangesGet)result;

            // The counter records how many IDs the service reported, not how many records were
            // later written.
            if (r.result.agents.updatedIDs.length > 0) {
                changeCounter.agents.update = r.result.agents.updatedIDs.length;
                if (r.result.agents.updatedIDs.length > 50){
                    int i;
                    // Splits the IDs into requests of 50, with a last request that can hold up to
                    // 51. Example with 120 IDs: i=0 (50<119) sends 0..50, i=50 (100<119) sends
                    // 50..100, i=100 fails the test and the tail sends 100..120. With 101 IDs the
                    // batches are 0..50 and 50..101.
                    for (i = 0; i + 50 < r.result.agents.updatedIDs.length - 1; i += 50) {
                        handleRequest(Operation.agentsGet, Arrays.copyOfRange(r.result.agents.updatedIDs, i, i + 50));
                    }
                    // Once the loop has run, or when it ran zero times with more than 50 IDs, i is
                    // always below length-1, so the tail request is always sent.
                    if (i < r.result.agents.updatedIDs.length - 1) {
                        handleRequest(Operation.agentsGet, Arrays.copyOfRange(r.result.agents.updatedIDs, i, r.result.agents.updatedIDs.length));
                    }
                }
                else
                    handleRequest(Operation.agentsGet, r.result.agents.updatedIDs);
            }

            // Deletions run right here, while the change list is processed, not in
            // updateReferences. They do not depend on later batch requests succeeding.
            if (r.result.agents.deletedIDs.length > 0) {
                changeCounter.agents.delete = r.result.agents.deletedIDs.length;
                for (int i = 0; i < r.result.agents.deletedIDs.length; i++) {
                    AppState.db.УдалитьАгентаВСправочникеБезПроверки(r.result.agents.deletedIDs[i]);
                }
            }

            if (r.result.agentsOperations.updatedIDs.length > 0) {
                changeCounter.agentsOp.update = r.result.agentsOperations.updatedIDs.length;
                if (r.result.agentsOperations.updatedIDs.length > 50){
                    int i;
                    for (i = 0; i + 50 < r.result.agentsOperations.updatedIDs.length - 1; i += 50) {
                        handleRequest(Operation.agentsOperationsGet, Arrays.copyOfRange(r.result.agentsOperations.updatedIDs, i, i + 50));
                    }
                    if (i < r.result.agentsOperations.updatedIDs.length - 1) {
                        handleRequest(Operation.agentsOperationsGet, Arrays.copyOfRange(r.result.agentsOperations.updatedIDs, i, r.result.agentsOperations.updatedIDs.length));
                    }
                }
                else
                    handleRequest(Operation.agentsOperationsGet, r.result.agentsOperations.updatedIDs);
            }

            if (r.result.agentsOperations.deletedIDs.length > 0) {
                changeCounter.agentsOp.delete = r.result.agentsOperations.deletedIDs.length;
                for (int i = 0; i < r.result.agentsOperations.deletedIDs.length; i++) {
                    AppState.db.УдалитьАгентскуюОперациюВСправочнике(r.result.agentsOperations.deletedIDs[i]);
                }
            }

            // The flag is a boolean, not an ID list: when it is set, the whole folder list is
            // fetched with no params, and updateReferences rebuilds the folder table from it.
            if (r.result.folders) {
                handleRequest(Operation.foldersGet);
            }

            if (r.result.goods.updatedIDs.length > 0) {
                changeCounter.goods.update = r.result.goods.updatedIDs.length;
                if (r.result.goods.updatedIDs.length > 50){
                    int i;
                    for (i = 0; i + 50 < r.result.goods.updatedIDs.length - 1; i += 50) {
                        handleRequest(Operation.goodsGet, Arrays.copyOfRange(r.result.goods.updatedIDs, i, i + 50));
                    }
                    if (i < r.result.goods.updatedIDs.length - 1) {
                        handleRequest(Operation.goodsGet, Arrays.copyOfRange(r.result.goods.updatedIDs, i, r.result.goods.updatedIDs.length));
                    }
                }
                else
                    handleRequest(Operation.goodsGet, r.result.goods.updatedIDs);
            }

            if (r.result.goods.deletedIDs.length > 0){
                changeCounter.goods.delete = r.result.goods.deletedIDs.length;
                for (int i = 0; i < r.result.goods.deletedIDs.length; i++) {
                    AppState.db.УдалитьТоварВСправочнике(r.result.goods.deletedIDs[i], 0);
                }
            }

            // Set only after every batch request above has returned. run_ stores it only if
            // updateReferences then succeeds.
            currentLastRequest = r.result.serverTime;
        }
        else if (result instanceof Result){
            // Batch responses for goods, agents, agent operations and folders share the result_
            // shape. Each non-null array is appended to the matching array in dannyeOtveta.
            Result r = (Result)result;
            if (r.result.goods != null){
                if (dannyeOtveta.result.goods == null)
                    dannyeOtveta.result.goods = new Goods[0];
                // Grows the array and copies the new batch onto its tail. Example: with 50 goods
                // held and a batch of 30, copyOf gives length 80 and arraycopy fills indexes 50 to
                // 79.
                dannyeOtveta.result.goods = Arrays.copyOf(dannyeOtveta.result.goods, dannyeOtveta.result.goods.length + r.result.goods.length);
                System.arraycopy(r.result.goods, 0, dannyeOtveta.result.goods, dannyeOtveta.result.goods.length - r.result.goods.length, r.result.goods.length);
            }
            if (r.result.folders != null){
                if (dannyeOtveta.result.folders == null)
                    dannyeOtveta.result.folders = new Folders[0];
                dannyeOtveta.result.folders = Arrays.copyOf(dannyeOtveta.result.folders, dannyeOtveta.result.folders.length + r.result.folders.length);
                System.arraycopy(r.result.folders, 0, dannyeOtveta.result.folders, dannyeOtveta.result.folders.length - r.result.folders.length, r.result.folders.length);
            }
            if (r.result.agents != null){
                if (dannyeOtveta.result.agents == null)
                    dannyeOtveta.result.agents = new Agents[0];
                dannyeOtveta.result.agents = Arrays.copyOf(dannyeOtveta.result.agents, dannyeOtveta.result.agents.length + r.result.agents.length);
                System.arraycopy(r.result.agents, 0, dannyeOtveta.result.agents, dannyeOtveta.result.agents.length - r.result.agents.length, r.result.agents.length);
            }
            if (r.result.agentOps != null){
                if (dannyeOtveta.result.agentOps == null)
                    dannyeOtveta.result.agentOps = new AgentsOperation[0];
                dannyeOtveta.result.agentOps = Arrays.copyOf(dannyeOtveta.result.agentOps, dannyeOtveta.result.agentOps.length + r.result.agentOps.length);
                System.arraycopy(r.result.agentOps, 0, dannyeOtveta.result.agentOps, dannyeOtveta.result.agentOps.length - r.result.agentOps.length, r.result.agentOps.length);
            }
        }
        else if (result instanceof ResultError){
            // A later error overwrites an earlier one. The remaining batch loops in the ChangesGet
            // branch still send their requests after a failure.
            ResultError r = (ResultError)result;
            dannyeOtveta.error = r.error;
            // When data is empty, the text "Загрузка прекращена" takes its place on its own line.
            // saveLogFile splits on that newline and indents the continuation.
            String error_message = "Ошибка: (" + dannyeOtveta.error.code + ") " + dannyeOtveta.error.message + " " + (!TextUtils.isEmpty(dannyeOtveta.error.data)? dannyeOtveta.error.data : "\n Загрузка прекращена");
            saveLogFile(error_message);
            changeCounter.isError = true;
            changeCounter.errorMessage = error_message;
        }
    }

    /**
     * Builds a JSON-RPC 2.0 request with a fixed id of 1, so responses are not matched to requests
     * by id. The method name is value 0 of the Operation.
     */
    private JSONObject getZapros(Operation operation, int... goodsID) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("jsonrpc", "2.0");
            jsonObj.put("method", operation.getValue(0));
            jsonObj.put("id", 1);
            if (operation == Operation.changesGet) {
                // This default is used when no earlier sync time is stored, so a first run or a
                // cleared time asks for changes since that date.
                String fromTime = "2000-01-01T00:00:00.000Z";
                if (AppState.ФайлНастроек.contains(CloudBase_LastRequest))
                    fromTime = AppState.ФайлНастроек.getString(CloudBase_LastRequest, "2000-01-01T00:00:00.000Z");
                jsonObj.put("params", new JSONObject().put("fromTime", fromTime));
            }
            else if (operation.getValue(1) != null)
                jsonObj.put("params", new JSONObject().put(operation.getValue(1), new JSONArray(goodsID)));
        } catch (JSONException e) {
            // JSONObject.put throws only for invalid values such as non-finite numbers. Rethrowing
            // as unchecked keeps the signature free of checked exceptions.
            throw new RuntimeException(e);
        }
        return jsonObj;
    }

    /**
     * param[0] is the request body and the optional param[1] overrides the key from setting.
     * Failures never throw: they become HttpAnswer codes 100 to 103, which callers treat like any
     * non-200 status.
     */
    private HttpAnswer sendServer(String... param) {
        HttpAnswer answer = null;
        String Key = setting == null ? "" : setting.key;
        String key = param.length > 1 ? param[1] : Key;
        HttpsURLConnection connection = null;
        try {
            // The service address is fixed here. The host field in CloudBase_Setting is not read
            // by this class.
            connection = (HttpsURLConnection) new URL("https://sync-service.example/api/v1.0").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(100000);
            connection.setRequestProperty("Host", "sync-service.example");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Charset", "utf-8");

            // The TLS socket factory is built from the named certificate file for each request, so
            // the connection uses that certificate through the library's SSL context.
            SSLContext context = SslUtils.getSslContextForCertificateFile(this.context, "isrg-base64.cer");
            connection.setSSLSocketFactory(context.getSocketFactory());

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(param[0]);
            writer.flush();
            writer.close();
            // getResponseCode sends the request and waits for the status. The body must already be
            // written and closed before this call.
            int resultCode = connection.getResponseCode();
            InputStream errorStream;
            // Non-200 bodies come from getErrorStream, which can be null when the server sent no
            // body. That case yields an empty message.
            if (resultCode == HttpsURLConnection.HTTP_OK)
                errorStream = connection.getInputStream();
            else
                errorStream = connection.getErrorStream();

            if (errorStream != null) {
                // Decodes the body with the platform default charset, not the UTF-8 announced in
                // Accept-Charset, and adds "\n" after every line, including the last.
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(errorStream));
                String line;
                StringBuilder jsonOtvet = new StringBuilder();
                while ((line = inputReader.readLine()) != null) jsonOtvet.append(line).append("\n");
                inputReader.close();
                answer = new HttpAnswer(resultCode, jsonOtvet.toString());
            }
            else answer = new HttpAnswer(resultCode, "");
        } catch (MalformedURLException e) {
            // The specific exceptions are subclasses of IOException, so they must be caught before
            // it. Each gets its own local code.
            answer = new HttpAnswer(100, "MalformedURLExceptio: " + e.getMessage());
        } catch (ProtocolException e) {
            answer = new HttpAnswer(101, "ProtocolException: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            answer = new HttpAnswer(102, "UnsupportedEncodingException: " + e.getMessage());
        } catch (IOException e) {
            answer = new HttpAnswer(103, "IOException: " + e.getMessage());
        } finally {
            // Runs on every path, so the connection is released even when writing or reading
            // failed.
            if (connection != null) connection.disconnect();
        }
        return answer;
    }

    /**
     * Writes the collected records in dependency order: agent operations, agents, folders, then
     * goods. The first database error stops writing, leaves the records already written in place,
     * and sets changeCounter.isError so run_ keeps the old sync time.
     */
    private void updateReferences() {
        // Opens the shared database if the app has not done so yet, for example when the sync runs
        // before any screen opened it.
        if (AppState.db == null){
            AppState.db = new DB(context);
            AppState.db.open();
        }
        AppState.db.getmDB();

        // Each record is upserted. A cursor lookup by ID decides between insert and update, and
        // the cursor is closed before the error check so it is released on the early return as
        // well.
        if (dannyeOtveta.result.agentOps != null){
            for (int i = 0; i < dannyeOtveta.result.agentOps.length; i++) {
                ErrMessage errMessage = null;
                AgentsOperation agentsOperation = dannyeOtveta.result.agentOps[i];
                Cursor cursor = AppState.db.getAgentOperation(agentsOperation.id);
                if (!cursor.moveToFirst()){
                    errMessage = AppState.db.ДобавитьАгентскуюОперациюВСправочник(agentsOperation.id, agentsOperation.name);
                }
                else{
                    errMessage = AppState.db.ОбновитьАгентскуюОперациюВСправочнике(agentsOperation.id, agentsOperation.name);
                }
                cursor.close();
                // A non-zero KOD marks a failed write. Returning here skips all later records and
                // groups.
                if (errMessage.KOD != 0){
                    String error_message = "Ошибка: (" + errMessage.KOD + ") " + errMessage.Message + "\n Загрузка прекращена";
                    saveLogFile(error_message);
                    changeCounter.isError = true;
                    changeCounter.errorMessage = error_message;
                    return;
                }
            }
        }

        // Each phone number field is an array, and only its first element is stored, or "" when
        // the array is null or empty.
        if (dannyeOtveta.result.agents != null){
            for (int i = 0; i < dannyeOtveta.result.agents.length; i++) {
                Agents agent = dannyeOtveta.result.agents[i];
                ErrMessage errMessage = null;
                Cursor cursor = AppState.db.getAgent(agent.id);
                if (!cursor.moveToFirst()) {
                    errMessage = AppState.db.ДобавитьАгентаВСправочник(agent.id, agent.name, agent.typeCode,
                            agent.payingPhone == null || agent.payingPhone.length <= 0 ? "" : agent.payingPhone[0],
                            agent.transfName, agent.transfINN, agent.transfAddress,
                            agent.transfPhone == null ? "" : agent.transfPhone.length > 0 ? agent.transfPhone[0] : "",
                            agent.operatorPhone == null || agent.operatorPhone.length <= 0 ? "" : agent.operatorPhone[0],
                            agent.supplierPhone == null || agent.supplierPhone.length <= 0 ? "" : agent.supplierPhone[0],
                            agent.supplierINN, agent.supplierName);
                }
                else {
                    errMessage = AppState.db.ОбновитьАгентаВСправочнике(agent.id, agent.name, agent.typeCode,
                            agent.payingPhone == null || agent.payingPhone.length <= 0 ? "" : agent.payingPhone[0],
                            agent.transfName, agent.transfINN, agent.transfAddress,
                            agent.transfPhone == null ? "" : agent.transfPhone.length > 0 ? agent.transfPhone[0] : "",
                            agent.operatorPhone == null || agent.operatorPhone.length <= 0 ? "" : agent.operatorPhone[0],
                            agent.supplierPhone == null || agent.supplierPhone.length <= 0 ? "" : agent.supplierPhone[0],
                            agent.supplierINN, agent.supplierName);
                }
                cursor.close();
                if (errMessage.KOD != 0){
                    String error_message = "Ошибка: (" + errMessage.KOD + ") " + errMessage.Message + "\n Загрузка прекращена";
                    saveLogFile(error_message);
                    changeCounter.isError = true;
                    changeCounter.errorMessage = error_message;
                    return;
                }
            }
        }

        // The folders are cleared first, so the received list replaces the old folder tree instead
        // of being merged with it.
        if (dannyeOtveta.result.folders != null) {
            AppState.db.ОчиститьПапкиВСправочникеТоваров();
            for (int i = 0; i < dannyeOtveta.result.folders.length; i++) {
                Folders folder = dannyeOtveta.result.folders[i];
                ErrMessage errMessage = null;
                // The same lookup is used for goods with 0 as its second argument. On insert,
                // selfId is passed twice. On update, the existing row's _id is used as the key.
                Cursor cursor = AppState.db.ПолучитьТовар(folder.selfId, 1);
                if (!cursor.moveToFirst()) {
                    errMessage = AppState.db.ДобавитьГруппуТовараВСправочник(folder.selfId, folder.selfId, folder.name, folder.parentId);
                }
                else {
                    errMessage = AppState.db.ОбновитьГруппуТовараВСправочнике(cursor.getInt(cursor.getColumnIndex("_id")), folder.selfId, folder.name, folder.parentId);
                }
                cursor.close();
                if (errMessage.KOD != 0){
                    String error_message = "Ошибка: (" + errMessage.KOD + ") " + errMessage.Message + "\n Загрузка прекращена";
                    saveLogFile(error_message);
                    changeCounter.isError = true;
                    changeCounter.errorMessage = error_message;
                    return;
                }
            }
        }

        if (dannyeOtveta.result.goods != null) {
            for (int i = 0; i < dannyeOtveta.result.goods.length; i++) {
                Goods product = dannyeOtveta.result.goods[i];
                ErrMessage errMessage = null;
                Cursor cursor = AppState.db.ПолучитьТовар(product.id, 0);
                if (!cursor.moveToFirst()) {
                    // price arrives in hundredths and is divided by 100.0, for example 12345
                    // becomes 123.45. undivided=false is stored as 1, only the first barcode is
                    // kept, and any non-zero markingTypeCode sets the marking flag.
                    errMessage = AppState.db.ДобавитьТоварВСправочник(product.id, product.code, product.name, 0, product.folderID, product.price / 100.0,
                            !product.undivided ? 1 : 0, Tabs_new.getMera().get(product.unit)[1], product.agentID, product.agentOpID,
                            product.barcodes == null || product.barcodes.length <= 0 ? null : product.barcodes[0].bc, product.markingTypeCode != 0,
                            product.productTypeCode, getVatRate(product.taxCode), 0.0, product.markingTypeCode, product.partOfMarked, product.partQty, product.unit);
                }
                else {
                    errMessage = AppState.db.ОбновитьТоварВСправочнике(cursor.getInt(cursor.getColumnIndex("_id")), product.code, product.name, 0, product.folderID, product.price / 100.0,
                            !product.undivided ? 1 : 0, Tabs_new.getMera().get(product.unit)[1], product.agentID, product.agentOpID,
                            product.barcodes == null || product.barcodes.length <= 0 ? null : product.barcodes[0].bc, product.markingTypeCode != 0,
                            product.productTypeCode, getVatRate(product.taxCode), 0.0, product.markingTypeCode, product.partOfMarked, product.partQty, product.unit);
                }
                cursor.close();
                if (errMessage.KOD != 0){
                    String error_message = "Ошибка: (" + errMessage.KOD + ") " + errMessage.Message + "\n Загрузка прекращена";
                    saveLogFile(error_message);
                    changeCounter.isError = true;
                    changeCounter.errorMessage = error_message;
                    return;
                }
            }
        }
        // The summary lists only groups with non-zero counts. For example, agents with 3 updates
        // give "Агенты: (изм:3) ", and goods with 2 deletions only give "Товары: (  удал:2) ".
        if(changeCounter.isChange())
            saveLogFile("Справочники успешно обновлены" + " (" + (changeCounter.agents.isChange()? "Агенты: (" + (changeCounter.agents.update > 0 ? "изм:" + changeCounter.agents.update : "") + (changeCounter.agents.update == 0 ? " " : "") + (changeCounter.agents.delete > 0 ? " удал:" + changeCounter.agents.delete : "") + ") " : "")
                    + (changeCounter.agentsOp.isChange()? "Агентские операции: (" + (changeCounter.agentsOp.update > 0 ? "изм:" + changeCounter.agentsOp.update : "") + (changeCounter.agentsOp.update == 0 ? " " : "") + (changeCounter.agentsOp.delete > 0 ? " удал:" + changeCounter.agentsOp.delete : "") + ") " : "")
                    + (changeCounter.goods.isChange()? "Товары: (" + (changeCounter.goods.update > 0 ? "изм:" + changeCounter.goods.update : "") + (changeCounter.goods.update == 0 ? " " : "") + (changeCounter.goods.delete > 0 ? " удал:" + changeCounter.goods.delete : "") + ") " : "") + ")");
        else
            saveLogFile("Справочники успешно обновлены");
    }

    // Код ставки НДС облака -> код ставки НДС кассы; вне диапазона 1..12 возвращается 6
    private int getVatRate(int taxCode) {
        // Example: taxCode 0 or 13 both return 6.
        if (taxCode < 1 || taxCode > 12)
            return 6;
        else {
            // Depending on AppState.проверка2026(), codes 1 and 3 are moved to 11 and 12, or codes
            // 11 and 12 are moved back to 1 and 3. For example, 3 becomes 12 when the check is
            // true, and 12 becomes 3 when it is false. Every other code in range is returned as
            // is.
            if (AppState.проверка2026()){
                if (taxCode == 1)
                    return 11;
                if (taxCode == 3)
                    return 12;
            } else {
                if (taxCode == 11)
                    return 1;
                if (taxCode == 12)
                    return 3;
            }
            return taxCode;
        }
    }

    /**
     * Synchronized, so concurrent runs append whole entries. It reads setting.log_on, so setting
     * must be assigned first. Write failures are ignored, so logging never stops a sync.
     */
    private synchronized void saveLogFile(String strLog) {
        if (!setting.log_on) return;
        String todDates = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date());
        StringBuilder message = new StringBuilder();
        String[] array = strLog.split("\n");
        for (int j = 0; j < array.length; j++) {
            // The first line gets a timestamp. Continuation lines get 23 spaces, the width of
            // "[yyyy.MM.dd HH:mm:ss]  ", so they line up under the text.
            if (j == 0){
                message.append("[" + todDates + "]  " + array[j] + "\n");
            }
            else message.append("                       " + array[j] + "\n");
        }
        File outputFile = new File(AppState.fileDirAppHome, "CloudBase.log");
        File logDir = outputFile.getParentFile();
        // Without a usable directory the entry is silently dropped.
        if (!logDir.isDirectory() && !logDir.mkdirs()) return;
        FileWriter writer = null;
        try {
            // Opened in append mode, so the log grows across runs and is never truncated here.
            writer = new FileWriter(outputFile, true);
            writer.write(message.toString());
        } catch (IOException e) {
            //Ошибка записи журнала игнорируется
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //Не удалось закрыть writer, ничего не поделаещь
                }
            }
        }
    }

    /**
     * Opens the preferences lazily if needed. Returns null when no setting was saved, because Gson
     * gives null for a null JSON string, and run() checks for that.
     */
    public CloudBase_Setting getSetting() {
        if (AppState.ФайлНастроек == null) AppState.ФайлНастроек = AppState.getSharedPreferences(context);
        return new Gson().fromJson(AppState.ФайлНастроек.getString(CLOUDBASE_SETTING, null), CloudBase_Setting.class);
    }

    public void saveSetting(CloudBase_Setting result) {
        // An empty key together with active=false means the user cleared the setting. The stored
        // setting and the last sync time are both removed, so a later setup starts a full
        // download.
        if(TextUtils.isEmpty(result.key) && !result.active && AppState.ФайлНастроек.contains(CLOUDBASE_SETTING)) {
            AppState.ФайлНастроек.edit().remove(CLOUDBASE_SETTING).apply();
            clear_CloudBase_LastRequest();
            return;
        }
        // Disabling sync empties AppState.Folder_Stack before the setting is saved.
        if (!result.active)
            AppState.Folder_Stack.removeAll(AppState.Folder_Stack);

        AppState.ФайлНастроек.edit().putString(CLOUDBASE_SETTING, new Gson().toJson(result)).apply();
    }


    /**
     * Raw HTTP result passed from sendServer to handleRequest and, through a Bundle, from check to
     * the UI handler. resultCode is either an HTTP status or a local code from 100 to 103.
     */
    public static class HttpAnswer implements Serializable {
        public Integer id;
        public int resultCode;
        public String resultMessage;

        public HttpAnswer(int resultCode, String resultMessage) {
            this.resultCode = resultCode;
            this.resultMessage = resultMessage;
        }
    }

    /**
     * Stored as JSON under CLOUDBASE_SETTING. key is sent as the Bearer token, active gates run(),
     * and log_on gates saveLogFile.
     */
    public static class CloudBase_Setting{
        public String key;
        public boolean active;
        public int periodicity;
        public boolean log_on;
        public String host;

        public CloudBase_Setting(String key, boolean active, int periodicity, boolean log_on) {
            this.key = key;
            this.active = active;
            this.periodicity = periodicity;
            this.log_on = log_on;
        }

        public CloudBase_Setting(String key) {
            this.key = key;
        }

        public CloudBase_Setting(String key, boolean active) {
            this.key = key;
            this.active = active;
        }
    }

    /**
     * Outcome of one run. The counters come from the ID lists in the change response. errorMessage
     * and isError describe the first failure that stopped the database write, or the last failed
     * request.
     */
    public static class ChangeCounter {
        public Update_Delete agents = new Update_Delete();
        public Update_Delete agentsOp = new Update_Delete();
        public Update_Delete folder = new Update_Delete();
        public Update_Delete goods = new Update_Delete();

        public String errorMessage;
        public boolean isError;

        /**
         * True when any of the four counters is non-zero. In this class only agents, agentsOp and
         * goods are filled.
         */
        public boolean isChange() {
            if(agents != null && agents.isChange()) return true;
            if(agentsOp != null && agentsOp.isChange()) return true;
            if(folder != null && folder.isChange()) return true;
            if(goods != null && goods.isChange()) return true;
            return false;
        }
    }

    /**
     * update and delete hold the number of IDs reported for one record group.
     */
    private static class Update_Delete{
        public int update;
        public int delete;

        public boolean isChange(){
            return update != 0 || delete != 0;
        }
    }

    /**
     * Gson target for the Changes.Get response. Its field names must match the JSON keys.
     */
    private class ResultChangesGet{
        public int id;
        public ChangesGet result;
    }

    /**
     * folders is a boolean flag rather than ID lists, and serverTime is the value stored as the
     * next fromTime.
     */
    private class ChangesGet{
        public boolean folders;
        public Elements agents;
        public Elements agentsOperations;
        public Elements goods;
        public String serverTime;
    }

    /**
     * A null array would fail the length checks in handleResponse, so the service is expected to
     * send both lists, even when they are empty.
     */
    private class Elements{
        public int[] updatedIDs;
        public int[] deletedIDs;
    }

    /**
     * Built by hand in handleRequest, never by Gson. Its id stays 0 unless the service echoed a
     * numeric id.
     */
    private class ResultError{
        public int id;
        public Error error;
    }

    private class Result{
        public int id;
        public result_ result;
        public Error error;
    }

    /**
     * JSON-RPC error object: code, message and optional data. handleRequest strips newlines from
     * data before it is logged.
     */
    private class Error{
        public int code;
        public String message;
        public String data;
    }

    /**
     * Shared result shape of the Get responses. Each array is present only in the reply to its own
     * method and stays null otherwise.
     */
    private class result_ {
        public Goods[] goods;
        public Folders[] folders;
        public Agents[] agents;
        public AgentsOperation[] agentOps;
    }

    /**
     * Gson target for one product. Only some fields reach the database in updateReferences, with
     * price in hundredths and unit used as the key into Tabs_new.getMera().
     */
    private class Goods {
        public int id;
        public int section;
        public int folderID;
        public int agentID;
        public int agentOpID;
        public int code;
        public String name;
        public String alcTypeCode;
        public int alcVolume;
        public int alcConc;
        public String countryOfOrigin;
        public String customsDeclaration;
        public String manufacturer;
        public int markingTypeCode;
        public int productTypeCode;
        public String extInfo;
        public String artNum;
        public int taxSystem;
        public int taxCode;
        public boolean undivided;
        public int price;
        public boolean partOfMarked;
        public int partQty;
        public int unit;
        public Barcodes[] barcodes;
    }

    private class Barcodes {
        public String bc;
        public int qtyInPack;
        public String packName;
    }

    /**
     * Folder record. selfId and parentId come from the service and are stored as the folder's own
     * ID and its parent.
     */
    private class Folders {
        public int selfId;
        public int parentId;
        public String name;
    }

    private class Agents {
        public int id;
        public String name;
        public int typeCode;
        public String[] payingPhone;
        public String transfName;
        public String transfINN;
        public String transfAddress;
        public String[] transfPhone;
        public String[] operatorPhone;
        public String[] supplierPhone;
        public String supplierINN;
        public String supplierName;
    }

    /**
     * Agent operation record, written with only its id and name.
     */
    private class AgentsOperation {
        public int id;
        public String name;
    }

    /**
     * value[0] is the JSON-RPC method name. value[1] is the params key for the ID list, or null
     * when the method takes no ID list.
     */
    private enum Operation {
        changesGet(new String[] {"Changes.Get", null}),
        foldersGet(new String[] {"Folders.Get", null}),
        goodsGet(new String[] {"Goods.Get", "goodsIDs"}),
        agentsGet(new String[] {"Agents.Get", "agentIDs"}),
        agentsOperationsGet(new String[] {"Agents.Operations.Get", "agentOpIDs"});

        private final String[] value;

        Operation(String[] value){
            this.value = value;
        }
        /**
         * Index 0 gives the method name and index 1 gives the params key. Any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        public String getValue(int index) {
            return value[index];
        }
    }
}
