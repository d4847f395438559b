/*
 * Wraps a remote fiscal-register service, reached over AIDL, in a synchronous Java API for code
 * running in the same process. On creation the service binds to the single installed service that
 * handles ACTION_AIDL. When that connection arrives it calls the remote init, publishes the proxy
 * in aidlInterface and posts the outcome to a one-slot queue that init() waits on. Each command
 * first requires the proxy, turns object arguments into JSON with Gson, passes the returned string
 * through parseResult and throws CommandExecutionException when the reply describes an error;
 * otherwise it maps the reply to a domain object. Commands that produce a fiscal document then
 * make a second remote call, getDeviceInfo, to return the last document's fiscal data, and clients
 * obtain this instance through LocalBinder from onBind.
 */
package ru.telrotor.cashbox.sdk12;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import ru.telrotor.cashbox.core.fiscal.aidl.service.ICashboxAidlInterface12;
import ru.telrotor.cashbox.sdk12.domain.CashBoxSettings;
import ru.telrotor.cashbox.sdk12.domain.CashboxMoneyInformation;
import ru.telrotor.cashbox.sdk12.domain.CheckData;
import ru.telrotor.cashbox.sdk12.domain.CheckItem;
import ru.telrotor.cashbox.sdk12.domain.CorrectionInfo;
import ru.telrotor.cashbox.sdk12.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk12.domain.ErrorResult;
import ru.telrotor.cashbox.sdk12.domain.FiscalData;
import ru.telrotor.cashbox.sdk12.domain.InformationExchangeInfo;
import ru.telrotor.cashbox.sdk12.domain.PrintFrag;
import ru.telrotor.cashbox.sdk12.domain.RegisterData;
import ru.telrotor.cashbox.sdk12.domain.SessionInfo;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.AnswCheckMarkingCode;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.AnswMarkingCodeCheckResult;
import ru.telrotor.cashbox.sdk12.domain.ffd_12.CmdCheckMarkingCode;
import ru.telrotor.cashbox.sdk12.exception.CommandExecutionException;

import timber.log.Timber;

/**
 * Сервис для связи с библиотекой Core
 */
public class CashboxCoreService extends Service {

    /**
     * Action of the implicit intent resolved in onCreate; binding happens only if exactly one
     * installed service declares this action.
     */
    public static final String ACTION_AIDL = "ru.telrotor.cashbox.core.fiscal.aidl.service.ICashboxAidlInterface12";

    /**
     * Remote proxy, null until onServiceConnected has initialised the remote side and null again
     * after a disconnect; every command tests it first and fails with code -1 while it is null.
     */
    private ICashboxAidlInterface12 aidlInterface;

    /**
     * Result of bindService, meaning the system accepted the bind request, not that the connection
     * is up; stays false when onCreate found no single matching service. It is volatile so that
     * init(), called from a caller's thread, sees the value written in onCreate on the main
     * thread.
     */
    private volatile boolean bound;

    /**
     * Shared serializer for command arguments, error parsing and most replies; the marking-code
     * and notification methods build their own Gson instead.
     */
    private Gson gson = new Gson();

    /**
     * One-slot hand-off from onServiceConnected to init(): true once the remote init succeeded,
     * false if it threw. take() removes the value, so when several threads wait in init() only one
     * of them receives each outcome and the rest keep blocking until another connection event
     * arrives.
     */
    BlockingQueue<Boolean> queue = new ArrayBlockingQueue<>(1);

    /**
     * Returns the in-process LocalBinder, so a bound client gets this object and calls its methods
     * directly rather than through IPC.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Keeps the default behaviour; the connection to the remote service is not touched here and is
     * released only in onDestroy.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Starts the service only when isRunning reports it absent, so repeated calls do not send
     * further start requests.
     */
    public static void start(Context context) {
        if (!isRunning(context)) context.startService(new Intent(context.getApplicationContext(), CashboxCoreService.class));
    }

    /**
     * Stops only when isRunning finds an instance; stopService ends a started service, but the
     * system keeps it alive while clients remain bound through onBind.
     */
    public static void stop(Context context) {
        if (isRunning(context)) context.stopService(new Intent(context.getApplicationContext(), CashboxCoreService.class));
    }

    /**
     * Проверяет запущен ли сервис
     * @param context
     */
    public static boolean isRunning(Context context) {
        // Asks for up to Integer.MAX_VALUE entries, so no limit is placed on the list, and matches
        // on both class name and this app's package, so a class with the same name in another
        // package is not counted.
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
        // A null list is read as not running.
        if (runningServiceInfos == null) return false;
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
            if (CashboxCoreService.class.getName().equals(serviceInfo.service.getClassName()) && context.getPackageName().equals(serviceInfo.service.getPackageName()))
                return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android rejects bindService with an implicit intent, so the action is first resolved to
        // an explicit component; when that fails bound stays false and init() returns false at
        // once. BIND_AUTO_CREATE lets the system create the remote service if it is not already
        // running.
        Intent explicitIntent = createExplicitIntent(this,new Intent(ACTION_AIDL));
        if (explicitIntent!=null) bound = bindService(explicitIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // check on bound.
        if (bound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; recreation runs
        // onCreate again and so binds to the remote service anew. The intent and ids are ignored.
        return START_STICKY;
    }

    /**
     * Builds an explicit copy of implicitIntent pointed at the one service that answers it.
     * Returns null when no service or more than one service resolves; for example, two installed
     * packages declaring the same action give a list of size 2 and no binding.
     */
    private Intent createExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // The copy keeps the action and any extras of the original, so only the component is
        // added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Инициализация библиотеки
     */
    public boolean init() {
        // Three outcomes: not bound returns false at once, an existing proxy returns true,
        // otherwise the call blocks until onServiceConnected posts true or false. Connection
        // callbacks are delivered on the main thread, so calling init() there while it blocks
        // would keep that callback from running; call it from a worker thread.
        if (!bound) return false;
        if (aidlInterface == null) {
            try {
                return queue.take();
            } catch (InterruptedException e) {
                // An interrupt while waiting reports false; the connection may still complete
                // later and set aidlInterface.
                return false;
            }
        } else return true;
    }

    /**
     * Регистрация кассы
     * @param registerData
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processRegister(RegisterData registerData)
            throws RemoteException, CommandExecutionException {

        // The same guard opens every command: without a proxy it throws CommandExecutionException
        // with code -1 and the not_remote_service_connect_message resource, before any
        // serialization or remote call.
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // The whole RegisterData goes across as one JSON string; the method returns nothing, so
        // success is simply the absence of an error in the reply.
        String result = aidlInterface.processRegister(gson.toJson(registerData));
        // parseResult yields null for an empty reply and for any reply whose parsed ErrorResult
        // has neither code nor message, so only a reply carrying those fields becomes an exception
        // with the remote code and text.
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

    }

    /**
     * Открытие смены
     * @param userName
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public FiscalData processOpenSession(
            String userName,
            String cashier,
            String cashierRequisite,
            String cashierInn,
            String addUserAttr,
            String addAttr,
            boolean printDoc
    ) throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Scalar arguments are passed as they are, without JSON; printDoc is forwarded unchanged.
        String result =
                aidlInterface.processOpenSession(
                        userName,
                        cashier,
                        cashierRequisite,
                        cashierInn,
                        addUserAttr,
                        addAttr,
                        printDoc
                );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // Fiscal data is not part of the reply; it comes from a second call, getDeviceInfo, which
        // can itself throw, or return null on an empty reply, giving a null result even though the
        // session was opened.
        DeviceInfo deviceInfo = getDeviceInfo();
        return (deviceInfo != null ? deviceInfo.getLastDocumentFiscalData() : null);
    }

    /**
     * Закрытие смены
     * @param userName
     * @param cashier
     * @param cashierRequisite
     * @param cashierInn
     * @param addUserAttr
     * @param addAttr
     * @param printDoc
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public FiscalData processCloseSession(
            String userName,
            String cashier,
            String cashierRequisite,
            String cashierInn,
            String addUserAttr,
            String addAttr,
            boolean printDoc
    ) throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Same argument list as processOpenSession, sent to the remote close-session call.
        String result =
                aidlInterface.processCloseSession(
                        userName,
                        cashier,
                        cashierRequisite,
                        cashierInn,
                        addUserAttr,
                        addAttr,
                        printDoc
                );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // As after opening, the result is whatever fiscal data the device reports for its last
        // document at the moment of this follow-up call.
        DeviceInfo deviceInfo = getDeviceInfo();
        return (deviceInfo != null ? deviceInfo.getLastDocumentFiscalData() : null);
    }

    /**
     * Пробитие фискального чека
     * @param checkData
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public FiscalData processPrintCheck(
            CheckData checkData,
            List<CheckItem> items
    ) throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Checks run in order: connection, then checkData, then items, each with code -1; if both
        // objects are null the check-data message is the one reported.
        if (checkData == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.check_data_empty_message)
            );
        }

        // Only null is rejected; an empty list passes and is sent as an empty JSON array.
        if (items == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.check_item_empty_message));
        }


        // Header and items travel as two separate JSON strings.
        String result =
                aidlInterface.processPrintCheck(
                        gson.toJson(checkData),
                        gson.toJson(items)
                );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // Returns the fiscal data of the device's last document, read by the follow-up
        // getDeviceInfo call.
        DeviceInfo deviceInfo = getDeviceInfo();
        return (deviceInfo != null ? deviceInfo.getLastDocumentFiscalData() : null);
    }

    /**
     * Формирование отчета о состоянии расчетов
     * @param cashier
     * @param cashierRequisite
     * @param cashierInn
     * @param addData
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processCalculationReport(
            String cashier,
            String cashierRequisite,
            String cashierInn,
            String addData
    ) throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Four strings forwarded as they are; no document data is returned to the caller.
        String result = aidlInterface.processCalculationReport(
                cashier,
                cashierRequisite,
                cashierInn,
                addData
        );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

    }

    /**
     * Оформление чека коррекции
     * @param checkData
     * @param items
     * @param correctionInfo
     */
    public FiscalData processPrintCheckCorrection(
            CheckData checkData,
            List<CheckItem> items,
            CorrectionInfo correctionInfo
    ) throws RemoteException, CommandExecutionException {

        // Same order of checks as processPrintCheck, with correctionInfo checked last under its
        // own message resource.
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        if (checkData == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.check_data_empty_message)
            );
        }

        if (items == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.check_item_empty_message));
        }

        if (correctionInfo == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.correction_data_empty_message));
        }

        // Three separate JSON strings: check header, items and correction details.
        String result =
                aidlInterface.processPrintCheckCorrection(
                        gson.toJson(checkData),
                        gson.toJson(items),
                        gson.toJson(correctionInfo)
                );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // Same follow-up as the other document-producing commands.
        DeviceInfo deviceInfo = getDeviceInfo();
        return (deviceInfo != null ? deviceInfo.getLastDocumentFiscalData() : null);
    }

    /**
     * Получить информацию о кассе
     */
    public DeviceInfo getDeviceInfo() throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // An empty reply means no device info and returns null without trying either parse;
        // callers such as processOpenSession then return null fiscal data.
        String result = aidlInterface.getDeviceInfo();
        if (TextUtils.isEmpty(result)) return null;

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // The same text already passed parseResult, so reaching here means it carried no code or
        // message and is read as DeviceInfo.
        return  gson.fromJson(result, DeviceInfo.class);
    }

    /**
     * Получить информацию о регистрации кассы ККТ и ФН
     */
    public RegisterData getRegisterData()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Same pattern as getDeviceInfo: an empty reply gives null, an error reply throws,
        // anything else is parsed as RegisterData.
        String result = aidlInterface.getRegisterData();
        if (TextUtils.isEmpty(result)) return null;

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return  gson.fromJson(result, RegisterData.class);
    }

    /**
     * Формирование отчета о закрытии фискального отчета
     * @param userName
     * @param cashier
     * @param cashierRequisite
     * @param cashierInn
     * @param addUserAttr
     * @param addAttr
     */
    public void processCloseFiscalReport(String userName, String cashier, String cashierRequisite, String cashierInn, String addUserAttr, String addAttr)
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Forwards to the remote processCloseFiscalDocument; arguments are sent unserialized and
        // nothing is returned.
        String result = aidlInterface.processCloseFiscalDocument(
                userName, cashier, cashierRequisite, cashierInn, addUserAttr, addAttr
        );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Формирование отчета о закрытии фискального отчета
     * @param ofdPorts
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processOfdTicketFiscalReport(Long ofdPorts)
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // ofdPorts is passed through as given; the caller learns only success or an exception.
        String result = aidlInterface.processOfdTicketFiscalDocument(
                ofdPorts
        );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Формирование любого отчета о закрытии фискального отчета (с гашением или без)
     * @param ofdPorts
     * @param needClose
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processAnyReportFiscalDocument(Long ofdPorts, boolean needClose)
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // needClose is forwarded unchanged alongside ofdPorts.
        String result = aidlInterface.processAnyReportFiscalDocument(
                ofdPorts, needClose
        );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Чтение настроек ККМ
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public CashBoxSettings readSettings() throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Unlike getDeviceInfo there is no empty check here, so an empty reply goes straight to
        // Gson after parseResult.
        String result = aidlInterface.readSettings();
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return gson.fromJson(result, CashBoxSettings.class);
    }

    /**
     * Установка настроек ККМ
     * @param settings
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void saveSettings(CashBoxSettings settings) throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Gson writes a null settings object as the text null, so null is not rejected locally and
        // reaches the remote side.
        String result = aidlInterface.saveSettings(gson.toJson(settings));
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Сброс ФН
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void resetFn() throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Maps to the remote processClearFiscal.
        String result = aidlInterface.processClearFiscal();
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Формирование диагностического отчета для обслуживания
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void diagnosticReport() throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Only success or failure comes back; no report content is returned to the caller.
        String result = aidlInterface.diagnosticReport();
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Продолжение печати
     */
    public void continuePrinting() throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // No arguments; the reply is checked for an error only.
        String result = aidlInterface.continuePrinting();
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Внесение наличных
     * @param cash
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processIncomingCash(Long cash) throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // cash is a boxed Long and a null value is not checked here.
        String result = aidlInterface.incomingCash(cash);
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Извлечение наличных
     * @param cash
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processExtractCash(Long cash) throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Mirror of processIncomingCash, sent to the remote extractCash.
        String result = aidlInterface.extractCash(cash);
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Внесение наличных расширенное
     * @param cash
     * @param cashDesk
     * @param userName
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processIncomingCashExt(
            Long cash,
            String cashDesk,
            String userName
    ) throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // The extended variant adds cashDesk and userName to the amount; all three are forwarded
        // unchanged.
        String result = aidlInterface.incomingCashExt(cash, cashDesk, userName);
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Извлечение наличных расширенное
     * @param cash
     * @param cashDesk
     * @param userName
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processExtractCashExt(
            Long cash,
            String cashDesk,
            String userName
    ) throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Mirror of processIncomingCashExt for withdrawal.
        String result = aidlInterface.extractCashExt(cash, cashDesk, userName);
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Формирование X-отчета
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processXReport() throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // No arguments; the reply is checked for an error only.
        String result = aidlInterface.xReport();
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Сформировать инкассацию
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processMakeEncashment() throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // No arguments; the reply is checked for an error only.
        String result = aidlInterface.makeEncashment();
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Печать произвольных фрагментов
     * @param frags
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void printFragments(List<PrintFrag> frags)
            throws RemoteException, CommandExecutionException {

        // Holds lock around the connection check, the remote call and the parsing, so two
        // printFragments calls from different threads run one after another. No other method takes
        // lock, so this does not order printing against other commands.
        synchronized (lock) {
            if (aidlInterface == null) {
                throw new CommandExecutionException(
                        -1,
                        getString(R.string.not_remote_service_connect_message)
                );
            }

            // The fragment list is sent as one JSON array; a null list becomes the text null.
            String result = aidlInterface.printFragments(gson.toJson(frags));
            ErrorResult errorResult = parseResult(result);
            if (errorResult != null) {
                throw new CommandExecutionException(
                        errorResult.getCode(),
                        errorResult.getMessage());
            }
        }
    }

    /**
     * Получить текущую смену
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public SessionInfo getCurrentSession() throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // An empty reply means no session data and gives null.
        String result = aidlInterface.getSessionStateNow();
        if (TextUtils.isEmpty(result)) return null;

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return gson.fromJson(result, SessionInfo.class);
    }

    /**
     * Сформировать короткий отчет о работе ФН
     * @param fromNum
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public void processRegistrationReportShortDocument(Long fromNum)
            throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // fromNum is forwarded unchanged; the caller learns only success or an exception.
        String result = aidlInterface.processRegistrationReportShortDocument(fromNum);
        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Получить информацию о текущем обмене
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public InformationExchangeInfo getInformationExchangeInfo()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // An empty reply gives null; otherwise the text is checked for an error and then parsed as
        // InformationExchangeInfo.
        String result = aidlInterface.getInformationExchangeState();
        if (TextUtils.isEmpty(result)) return null;

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return  gson.fromJson(result, InformationExchangeInfo.class);
    }

    /**
     * Закрыть смену с инкассацией
     * @param userName
     * @param cashier
     * @param unixDate
     * @param needPrint
     * @throws RemoteException
     * @throws CommandExecutionException
     */
    public FiscalData processCloseSessionAutoEncashment(
            String userName,
            String cashier,
            boolean unixDate,
            boolean needPrint
    ) throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Both flags are forwarded unchanged with the two names.
        String result =
                aidlInterface.processCloseSessionAutoEncashment(
                        userName,
                        cashier,
                        unixDate,
                        needPrint
                );

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // Same follow-up as the other document-producing commands.
        DeviceInfo deviceInfo = getDeviceInfo();
        return (deviceInfo != null ? deviceInfo.getLastDocumentFiscalData() : null);
    }

    /**
     * Reads current money figures from the remote getCurrentMoneyValue; an empty reply gives null,
     * an error reply throws and any other reply is parsed as CashboxMoneyInformation.
     */
    public CashboxMoneyInformation getCashboxMoneyInformation()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        String result = aidlInterface.getCurrentMoneyValue();
        if (TextUtils.isEmpty(result)) return null;

        ErrorResult errorResult = parseResult(result);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return  gson.fromJson(result, CashboxMoneyInformation.class);
    }


    /**
     * Парсинг сообщений
     * @param message
     */
    private ErrorResult parseResult(String message) {
        // Null or empty text means no error. Text that Gson cannot map to an ErrorResult object,
        // such as a bare JSON number like 1 or a JSON string, also counts as no error because the
        // exception is caught.
        if (TextUtils.isEmpty(message)) return null;
        ErrorResult errorResult;
        try {
            errorResult = gson.fromJson(message, ErrorResult.class);
        } catch (Exception e) {
            return null;
        }
        // A parsed object counts as an error only if at least one of code or message is set; a
        // success payload parsed here as ErrorResult that fills neither field passes as no error.
        if (errorResult.getCode() == null && errorResult.getMessage() == null)
            return null;
        else return errorResult;
    }


    /**
     * Callbacks arrive on the main thread. The remote init() runs before the proxy is published,
     * so commands never see a proxy whose init has not completed; if init throws, aidlInterface
     * keeps its previous value and init() callers receive false.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ICashboxAidlInterface12 remote = ICashboxAidlInterface12.Stub.asInterface(service);
            try {
                remote.init();
                aidlInterface = remote;

                // Posts success for one waiting or later init() call.
                queue.put(true);
            } catch (Exception e) {
                Timber.w(e);
                // offer is used on the failure path, so reporting false never waits; if the slot
                // is already full, this false is dropped.
                queue.offer(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Commands fail with code -1 from here on. The binding itself stays registered, so the
            // system calls onServiceConnected again when the remote service comes back, and
            // clearing the queue keeps a stale outcome from being taken by a later init().
            aidlInterface = null;
            queue.clear();
        }
    };

    /**
     * Monitor used only by printFragments; it is initialised when the object is constructed,
     * before any method can run.
     */
    private Object lock = new Object();

    /**
     * Проверка маркировочного кода
     *
     * @param cmd
     */
    public AnswCheckMarkingCode checkMarkingCode(CmdCheckMarkingCode cmd)
            throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Uses a fresh Gson for the command and again for the reply.
        String response = aidlInterface.checkMarkingCode((new Gson()).toJson(cmd));

        // parseResult runs before the empty check but returns null for empty text, so an empty
        // reply ends with a null result instead of an exception.
        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return (TextUtils.isEmpty(response) ?
                null : (new Gson()).fromJson(response, AnswCheckMarkingCode.class)
        );
    }


    /**
     * Получение результата проверки маркировочного кода
     */
    public AnswMarkingCodeCheckResult getMarkingCodeCheckResult()
            throws RemoteException, CommandExecutionException {
        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // No arguments; an error reply throws and an empty reply gives null.
        String response = aidlInterface.getMarkingCodeCheckResult();

        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        return (TextUtils.isEmpty(response) ?
                null : (new Gson()).fromJson(response, AnswMarkingCodeCheckResult.class)
        );
    }

    /**
     * Принятие ПМ
     */
    public int acceptMarkingCode()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        String response = aidlInterface.acceptMarkingCode();

        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // The reply is expected as a JSON number. parseResult cannot read a number as ErrorResult
        // and returns null, so for example the reply 2 returns 2, and an empty reply returns 0.
        return (TextUtils.isEmpty(response) ?
                0 : (new Gson()).fromJson(response, int.class)
        );
    }

    /**
     * Отклонение ПМ
     */
    public void rejectMarkingCode()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Only success or an exception comes back.
        String response = aidlInterface.rejectMarkingCode();

        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Очистить таблицу проверки маркировочных кодов ФН
     */
    public void clearMarkingCodeValidationTable()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // Only success or an exception comes back.
        String response = aidlInterface.clearMarkingCodeValidationTable();

        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Получение оффлайн уведомлений
     */
    public String generateNotificationsOffline()
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        String response = aidlInterface.generateNotificationsOffline();

        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }

        // The reply is a JSON string literal that is unwrapped here; for example, the text "abc"
        // with its quotes becomes abc without them, and an empty reply gives null.
        return (TextUtils.isEmpty(response) ?
                null : (new Gson()).fromJson(response, String.class)
        );
    }

    /**
     * Подтверждение оффлайн уведомлений
     */
    public void confirmationNotificationsOffline(String notifications)
            throws RemoteException, CommandExecutionException {

        if (aidlInterface == null) {
            throw new CommandExecutionException(
                    -1,
                    getString(R.string.not_remote_service_connect_message)
            );
        }

        // The notifications text is forwarded as given, without JSON encoding, unlike the reply
        // unwrapped in generateNotificationsOffline.
        String response = aidlInterface.confirmationNotificationsOffline(notifications);

        ErrorResult errorResult = parseResult(response);
        if (errorResult != null) {
            throw new CommandExecutionException(
                    errorResult.getCode(),
                    errorResult.getMessage());
        }
    }

    /**
     * Returns the outer instance itself, so it serves only clients in the same process; it does
     * not go through an AIDL interface.
     */
    public class LocalBinder extends Binder {
        public CashboxCoreService getService() {
            return CashboxCoreService.this;
        }
    }

    /**
     * Created once per service instance and returned by every onBind call.
     */
    private final IBinder binder = new LocalBinder();

}
