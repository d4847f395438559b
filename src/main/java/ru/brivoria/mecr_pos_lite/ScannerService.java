/*
 * Runs a background Android service that reads a serial barcode scanner and posts each scanned
 * code to the handler of AppState.опросСканераШК. Each start launches a Work thread. The thread
 * first drains pending reads, sets the running flag, posts "%%1" and then runs work(). work()
 * collects non-zero bytes into a string until a carriage return appears, posts the cleaned code
 * with its bytes, and starts over. The loop ends when Stop is set, or when the scanner is absent,
 * disconnected or throws. It then clears the flag and posts "%%2".
 */
package ru.brivoria.mecr_pos_lite;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class ScannerService extends Service {
    /**
     * Volatile so worker threads see the write from onDestroy. One field is shared by every Work
     * thread, so onDestroy, or any thread that sees a disconnect, stops them all, and each new
     * start clears it for all of them.
     */
    volatile boolean Stop = false;

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start command spawns another worker thread.
    // Stop is cleared here, before the thread starts, so the work loop can run.
    Stop = false;
    new Work().start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Stop = true;
        super.onDestroy();
    }

    class Work extends Thread {

        @Override
        public void run() {

                // Reads until Read returns null to throw away stale input. Any exception here,
                // including a null Serial_Scanner, ends the thread before the flag is set or any
                // message is posted.
                try {
                    byte[] ttt;
                    do {
                        ttt = AppState.Serial_Scanner.Read();
                    } while (ttt != null);
                } catch (Exception e) {
                    return;
                }

            // The flag is true only between the "%%1" message and the end of work().
            AppState.kkt.ПодключенUSB_сканер_ServiceRun = true;

            // вывод формы
            Message msg = AppState.опросСканераШК.handler.obtainMessage();
            Bundle bndl = new Bundle();
            bndl.putString("Msg", "%%1");
            bndl.putString("MsgText", "ШК сервис запущен");
            msg.setData(bndl);
            AppState.опросСканераШК.handler.sendMessage(msg);

                work();
            // work() has already cleared the flag and posted "%%2"; this line clears it again.
            AppState.kkt.ПодключенUSB_сканер_ServiceRun = false;
        }

    }

    void work()
    {
        try {
            String Barcode = "";
            boolean End = false;

            while (!Stop) {

                if (AppState.Serial_Scanner==null) {
                    // не подключен
                    Stop = true;
                    continue;
                }

                // Read runs before the connection check, so a chunk read just before a disconnect
                // is dropped.
                byte[] Msg = AppState.Serial_Scanner.Read();
                try {
                    if (AppState.Serial_Scanner.getConnect() == false) {
                        Stop = true;
                        continue;
                    }
                } catch (Exception e) {
                    Stop = true;
                    continue;
                }

                if (Msg != null) {
                    for (int i = 0; i < Msg.length; i++) {
                        // Zero bytes are skipped. Each other byte is decoded on its own with the
                        // platform default charset and appended.
                        if (Msg[i] != 0x00) {
                            String s = new String(Msg, i, 1);
                            Barcode = Barcode + s;
                            // The check covers the whole collected string, so any \r seen so far
                            // marks the code as complete.
                            if (Barcode.contains("\r")) {
                                End = true;
                            }
                        }
                    }
                } else {
                    // A null read means no data, and any partial code is discarded. A code split
                    // by an empty read is therefore lost.
                    Barcode = "";
                    End = false;
                }
                // Bytes after \r in the same chunk stay in the code: "12\r34" is sent as "1234".
                // ByteArray is rebuilt only from the last chunk, in two passes (count, then copy),
                // dropping \n and \r. For example, {'1','2','\r','\n'} gives {'1','2'}. Zero bytes
                // are kept there but are left out of the string.
                if (End) {
                    Barcode = Barcode.replace("\n", "");
                    Barcode = Barcode.replace("\r", "");
                    byte[] MsgNew;
                    int kol=0;
                    for (int i = 0; i < Msg.length; i++) {
                        if (Msg[i]=='\n') {continue;}
                        if (Msg[i]=='\r') {continue;}
                        kol++;
                    }
                    MsgNew = new byte[kol];
                    kol = 0;
                    for (int i = 0; i < Msg.length; i++) {
                        if (Msg[i]=='\n') {continue;}
                        if (Msg[i]=='\r') {continue;}
                        MsgNew[kol]=Msg[i];
                        kol++;
                    }
                    Msg = MsgNew;

                    // вывод формы
                    Message msg = AppState.опросСканераШК.handler.obtainMessage();
                    Bundle bndl = new Bundle();
                    bndl.putString("Msg", Barcode);
                    bndl.putByteArray("ByteArray", Msg);
                    msg.setData(bndl);
                    AppState.опросСканераШК.handler.sendMessage(msg);

                    // Resets the buffer and the end flag for the next code.
                    Barcode = "";
                    End = false;
                }

            }
        } catch (Exception e) {
            // An exception only ends the loop; control still falls through to clear the flag and
            // post "%%2".
            Log.e("ScannerService", "Scanner work loop ended with an exception", e);
        }
        AppState.kkt.ПодключенUSB_сканер_ServiceRun = false;
        // вывод формы
        Message msg = AppState.опросСканераШК.handler.obtainMessage();
        Bundle bndl = new Bundle();
        bndl.putString("Msg", "%%2");
        bndl.putString("MsgText", "ШК сервис остановлен");
        msg.setData(bndl);
        AppState.опросСканераШК.handler.sendMessage(msg);
    }
}
