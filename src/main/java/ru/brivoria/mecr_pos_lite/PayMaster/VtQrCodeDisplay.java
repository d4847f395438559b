/*
 * Sends a JSON command to a display over TCP without waiting for a reply. sendCommand returns at
 * once. A background thread opens a new socket to the stored address with a 2-second connect
 * timeout, writes a 4-byte length followed by the JSON bytes, and closes the socket. I/O failures
 * are shown as a long toast on the main thread.
 */
package ru.brivoria.mecr_pos_lite.PayMaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class VtQrCodeDisplay
{
    private Context context;
    private String ip;
    private int port;
    public VtQrCodeDisplay(Context context, String ip, int port)
    {
        this.context = context;
        this.ip = ip;
        this.port = port;
    }

    public void sendCommand(JSONObject jsonObject)
    {
        // Each call creates its own thread pool and a new connection; no socket is reused between
        // commands.
        ExecutorService executors = Executors.newCachedThreadPool();
        executors.submit(() -> {
            Socket mSocket = new Socket();
            try
            {
                mSocket.connect(new InetSocketAddress(ip, port), 2000);
                // getBytes uses the platform default charset, and the header counts bytes rather
                // than characters; a 300-byte body gives the header 00 00 01 2C.
                byte[] b = jsonObject.toString().getBytes();
                // Длина сообщения (4 байта, big-endian), затем сам JSON
                byte[] buf = new byte[]{(byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8), (byte) b.length};
                // The header and body are buffered together so they reach the socket in a single
                // writeTo call.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(buf);
                baos.write(b);
                baos.writeTo(mSocket.getOutputStream());
                mSocket.getOutputStream().flush();
            }
            catch (IOException e)
            {
                // The message is captured before posting, because the toast is shown later on the
                // main looper, which Toast requires.
                String message = e.getMessage();
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show());
            }
            finally
            {
                try
                {
                    // The socket is closed whether or not the send succeeded; errors while closing
                    // are ignored.
                    if (mSocket != null)
                    {
                        mSocket.close();
                    }
                }
                catch (IOException ignored)
                {

                }
            }

        });

    }
}
