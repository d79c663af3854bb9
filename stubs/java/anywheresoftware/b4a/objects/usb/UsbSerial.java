// Stand-in for the USB-serial device library (a device, not rebuilt): the serial line is carried
// over TCP to the host and port the connection settings give. No USB device is touched.
package anywheresoftware.b4a.objects.usb;

import anywheresoftware.b4a.BA;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UsbSerial {
    private BA ba;
    private String eventName;
    private BlockingQueue<byte[]> queue;
    private Socket socket;
    private volatile boolean open;

    public void Initialize(BA ba, String eventName) {
        this.ba = ba;
        this.eventName = eventName;
    }

    /** Connects on the writer thread: bytes written before the connect is done wait behind it. */
    public void Open(String host, int port) {
        queue = new LinkedBlockingQueue<>();
        open = true;
        Thread writer = new Thread(() -> {
            try {
                socket = new Socket(host, port);
                socket.setTcpNoDelay(true);
                Thread reader = new Thread(this::read);
                reader.setDaemon(true);
                reader.start();
                while (true) socket.getOutputStream().write(queue.take());
            } catch (IOException e) {
                fail(e);
            } catch (InterruptedException ignored) {
            }
        });
        writer.setDaemon(true);
        writer.start();
    }

    private void read() {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                if (n > 0) raise("_dataavailable", Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private synchronized void fail(IOException e) {
        if (!open) return;
        open = false;
        (ba.processBA != null ? ba.processBA : ba).setLastException(e);
        raise("_error");
    }

    private void raise(String event, Object... params) {
        ba.raiseEventFromDifferentThread(this, null, 0, eventName + event, false, params);
    }

    public boolean Write(byte[] data) {
        return open && queue.add(data.clone());
    }
}
