package emsdevices;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for a Bluetooth SPP scale of type 0 (named "Kunhong"/"HC-06"; no real device): a thread writes its
 * weight to the host's input stream every 50 ms as "ST,NT,+ 1.25kg\r\n", 16 bytes a frame (weights below 100 kg).
 */
public class BtScale {
    private final OutputStream mToHost;
    private final double mWeight;
    private volatile boolean mRunning = false;

    /** @param toHost what the host reads (for a Robolectric socket: its input stream feeder) */
    public BtScale(OutputStream toHost, double fWeight) {
        mToHost = toHost;
        mWeight = fWeight;
    }

    /** Starts the scale thread; it stays alive until stop(), so the pipe keeps a live writer. */
    public void start() {
        mRunning = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        mToHost.write(String.format(Locale.US, "ST,NT,+%5.2fkg\r\n", mWeight).getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        // no reader yet, or the host closed its side: keep weighing
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "BtScale");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        mRunning = false;
    }
}
