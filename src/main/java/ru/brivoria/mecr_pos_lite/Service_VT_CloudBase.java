/*
 * Runs cloud exchange in a loop on a background thread while the service is alive. Each pass reads
 * the exchange settings and stops when they are missing, inactive or have a periodicity of zero.
 * Otherwise it runs one exchange, reports start, result and new data to a UI handler through
 * numbered messages, then sleeps for the configured seconds. onDestroy and the worker share the
 * volatile Stop flag, which the loop checks only at the top of each pass.
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

/**
 * фоновый сервис, который периодически запускает облачный обмен
 *
 */
public class Service_VT_CloudBase extends Service {
    /**
     * volatile so that the worker thread sees a value written by onDestroy.
     */
    public volatile boolean Stop = false;
    private Work work;
    public Service_VT_CloudBase() {

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start command launches a worker thread only if none is running.
        if (work == null || !work.isAlive()) {
            work = new Work();
            work.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The worker notices this only after its current exchange or sleep has finished.
        Stop = true;
        super.onDestroy();
    }
    class Work extends Thread {
        CloudBase cloudBase;
        @Override
        public void run() {

            cloudBase = new CloudBase(getApplicationContext());

            boolean newProgram = true;//при первой итерации, при запуске сервиса

            while (!Stop) {
                CloudBase.CloudBase_Setting setting;
                try {
                    // A failure while reading settings is retried after one second instead of
                    // stopping the loop.
                    setting = cloudBase.getSetting();
                } catch (Exception e) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                    }

                    continue;
                }


                if (setting == null) {
                    Stop = true;
                    continue;
                } else if (!setting.active) {
                    Stop = true;
                    continue;
                } else if (setting.periodicity == 0) {
                    Stop = true;
                    continue;
                }


                //это при запуске
                if (newProgram) {
                    // Only the first pass waits one second before the exchange.
                    try {
                        Thread.sleep(1000L);
                        newProgram = false;
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                }//endif newProgram


                // Messages are sent only when a handler is registered, but the exchange runs
                // either way.
                if (AppState.handlerCloudBaseService != null) {
                    AppState.ledCloudBaseService.time_startRunService = new Date().getTime();
                    AppState.handlerCloudBaseService.sendEmptyMessage(11);// старт сервиса
                }

                CloudBase.ChangeCounter changeCounter = cloudBase.run(setting);
                if (AppState.handlerCloudBaseService != null) {

                    if (changeCounter.isError)
                        AppState.handlerCloudBaseService.sendEmptyMessage(13);// был запуск и прошёл с ошибкой
                    else AppState.handlerCloudBaseService.sendEmptyMessage(12);// был запуск и прошёл удачно

                    if (changeCounter.isChange()) {//информировать о том что сервис принёс новые данные
                        AppState.handlerCloudBaseService.sendEmptyMessage(10);

                    }
                }
                // засыпания потока, перерыв между итерациями
                try {
                    // periodicity is in seconds, so 60 gives a pause of 60000 ms. An interrupt
                    // ends the thread with an exception.
                    Thread.sleep(setting.periodicity * 1000L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }// - while

            //>> STOP SERVICE

            stopService(new Intent(getApplicationContext(), Service_VT_CloudBase.class));
        }
    }
}
