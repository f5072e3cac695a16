package emsdevices;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcapi.constant.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the B3S label printer (no real device): on plain streams it answers the frames
 * JCPrinter sends, as a device of type 1, and rebuilds the rows it receives into a page image.
 */
public class B3SPrinterDevice {

    // 72 mm print head at 8 px/mm
    private static final int HEAD_WIDTH = 576;

    private final InputStream mFromHost;
    private final OutputStream mToHost;
    private volatile boolean mRunning = false;

    private byte[] mBuf = new byte[4096];
    private int mLen = 0;

    // page being received
    private boolean[] mPixels = null;
    private int mWidth = HEAD_WIDTH;
    private int mHeight = 0;

    // last finished page
    private boolean[] mLastPixels = null;
    private int mLastWidth = 0;
    private int mLastHeight = 0;
    private volatile int mPageCount = 0;

    /**
     * @param fromHost what the host writes (for a Robolectric socket: its output stream sink)
     * @param toHost   what the host reads (for a Robolectric socket: its input stream feeder)
     */
    public B3SPrinterDevice(InputStream fromHost, OutputStream toHost) {
        mFromHost = fromHost;
        mToHost = toHost;
    }

    /**
     * Starts the device thread. It polls the host's bytes every 2 ms (the host never flushes) and
     * stays alive until stop(), so the pipes keep a live reader and writer.
     */
    public void start() {
        mRunning = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        int n = mFromHost.available();
                        if (n > 0) {
                            if (mLen + n > mBuf.length) {
                                byte[] buf = new byte[Math.max(mBuf.length * 2, mLen + n)];
                                System.arraycopy(mBuf, 0, buf, 0, mLen);
                                mBuf = buf;
                            }
                            mLen += mFromHost.read(mBuf, mLen, n);
                            parse();
                            continue;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "B3SPrinterDevice");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        mRunning = false;
    }

    /**
     * Number of pages finished (page end received) so far.
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * The last finished page, black on white, or null before the first one.
     */
    public Bitmap getLastPage() {
        if (mPageCount == 0) {
            return null;
        }
        int width = mLastWidth;
        int height = mLastHeight;
        boolean[] pixels = mLastPixels;
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                colors[y * width + x] = pixels[y * HEAD_WIDTH + x] ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Handles every complete frame 55 55 CMD LEN payload[LEN] CHK AA AA in the buffer and keeps
     * the rest for the next read; bytes that start no frame are skipped.
     */
    private void parse() throws IOException {
        int pos = 0;
        while (mLen - pos >= 4) {
            if (mBuf[pos] != (byte) 0x55 || mBuf[pos + 1] != (byte) 0x55) {
                pos++;
                continue;
            }
            int size = (mBuf[pos + 3] & 0xFF) + 7;
            if (mLen - pos < size) {
                break;
            }
            if (mBuf[pos + size - 2] != (byte) 0xAA || mBuf[pos + size - 1] != (byte) 0xAA) {
                pos++;
                continue;
            }
            byte[] payload = new byte[size - 7];
            System.arraycopy(mBuf, pos + 4, payload, 0, payload.length);
            handle(mBuf[pos + 2] & 0xFF, payload);
            pos += size;
        }
        System.arraycopy(mBuf, pos, mBuf, 0, mLen - pos);
        mLen -= pos;
    }

    private void handle(int cmd, byte[] p) throws IOException {
        if (cmd == (Constant.CONNECT[2] & 0xFF)) {
            send(Constant.RESPONSE);
        } else if (cmd == (Constant.START_PRINT[2] & 0xFF)) {
            send(Constant.ALLOW_START_PRINT);
        } else if (cmd == (Constant.REQUEST_PRINT[2] & 0xFF)) {
            send(Constant.ALLOW_PRINTING);
        } else if (cmd == 0x40) {
            // info query; only the device type (payload 8) is answered: type 1
            if (p[0] == 0x08) {
                send(frame(0x48, 0x01));
            }
        } else if (cmd == 0x23) {
            // label type
            send(Constant.SET_LABEL_TYPE_SUCCESS);
        } else if (cmd == 0x13) {
            // page height in rows: a new blank page
            mHeight = (p[0] & 0xFF) * 256 + (p[1] & 0xFF);
            mWidth = HEAD_WIDTH;
            mPixels = new boolean[HEAD_WIDTH * mHeight];
            send(Constant.RECEIVED_PAGE_HEIGHT);
        } else if (cmd == 0x83 || cmd == 0x84 || cmd == 0x85) {
            int last = rows(cmd, p);
            // the frame ending a 200-row group is acknowledged as done
            if (last % 200 == 199) {
                send(groupDone(last));
            }
        } else if (cmd == 0x86) {
            // query for a group acknowledgement: done
            send(groupDone((p[0] & 0xFF) * 256 + (p[1] & 0xFF)));
        } else if (cmd == 0xE3) {
            mLastPixels = mPixels;
            mLastWidth = mWidth;
            mLastHeight = mHeight;
            mPageCount++;
            send(Constant.END_PAGE);
        } else if (cmd == 0xF3) {
            send(Constant.END_PRINT);
        }
    }

    /**
     * Draws one row frame (start row H L, then for 0x84 the repeat count; for 0x83 and 0x85 the
     * three area counts, the repeat count and the data) on every row it repeats over.
     *
     * @return the last row the frame covers
     */
    private int rows(int cmd, byte[] p) {
        int row = (p[0] & 0xFF) * 256 + (p[1] & 0xFF);
        int count = cmd == 0x84 ? (p[2] & 0xFF) : (p[5] & 0xFF);
        int last = row + count - 1;
        if (cmd == 0x84 || mPixels == null) {
            return last;
        }
        boolean[] line = new boolean[HEAD_WIDTH];
        if (cmd == 0x83) {
            // one byte per black point, x within its 192-pixel area
            int i = 6;
            for (int area = 0; area < 3; area++) {
                for (int k = 0; k < (p[2 + area] & 0xFF); k++) {
                    int x = area * 192 + (p[i++] & 0xFF);
                    if (x < HEAD_WIDTH) {
                        line[x] = true;
                    }
                }
            }
        } else {
            // 1 bit per pixel, high bit first
            int bytes = p.length - 6;
            mWidth = Math.min(bytes * 8, HEAD_WIDTH);
            for (int x = 0; x < mWidth; x++) {
                line[x] = (p[6 + x / 8] & (0x80 >> (x % 8))) != 0;
            }
        }
        for (int r = row; r <= last && r < mHeight; r++) {
            System.arraycopy(line, 0, mPixels, r * HEAD_WIDTH, HEAD_WIDTH);
        }
        return last;
    }

    private void send(byte[] frame) throws IOException {
        mToHost.write(frame);
        mToHost.flush();
    }

    /**
     * 55 55 cmd 01 value chk AA AA
     */
    private static byte[] frame(int cmd, int value) {
        return new byte[]{(byte) 0x55, (byte) 0x55, (byte) cmd, (byte) 0x01, (byte) value,
                (byte) (cmd ^ 0x01 ^ value), (byte) 0xAA, (byte) 0xAA};
    }

    /**
     * 55 55 D3 03 H L 01 chk AA AA: the 200-row group ending at row H L is done
     */
    private static byte[] groupDone(int row) {
        int h = row / 256;
        int l = row % 256;
        return new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xD3, (byte) 0x03, (byte) h, (byte) l, (byte) 0x01,
                (byte) (0xD3 ^ 0x03 ^ h ^ l ^ 0x01), (byte) 0xAA, (byte) 0xAA};
    }
}
