// Stand-in: part of a small working replacement for the usb-serial-for-android library, which
// Maven Central does not serve. Only the members this project calls, written from its callers.
// The reader keeps one bulk read in flight, whatever read queue size is asked for.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** Background reader that hands every received chunk to a listener. */
public class SerialInputOutputManager {
    public enum State { STOPPED, RUNNING, STOPPING }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private int readBufferSize = 4096;
    private int readTimeout;
    private volatile State state = State.STOPPED;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadBufferSize(int bufferSize) { readBufferSize = bufferSize; }

    /** 0 waits without limit. */
    public void setReadTimeout(int timeout) { readTimeout = timeout; }

    /** Reads here are synchronous bulk transfers, one at a time, so there is no queue to size. */
    public void setReadQueue(int count) {}

    public State getState() { return state; }

    public synchronized void start() {
        if (state != State.STOPPED) throw new IllegalStateException("already started");
        state = State.RUNNING;
        Thread reader = new Thread(this::run, "SerialInputOutputManager");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized void stop() {
        if (state == State.RUNNING) state = State.STOPPING;
    }

    private void run() {
        byte[] buffer = new byte[readBufferSize];
        try {
            while (state == State.RUNNING) {
                int count = port.read(buffer, buffer.length, readTimeout);
                if (count > 0) listener.onNewData(Arrays.copyOf(buffer, count));
            }
        } catch (Exception e) {
            if (state == State.RUNNING) listener.onRunError(e);
        } finally {
            state = State.STOPPED;
        }
    }
}
