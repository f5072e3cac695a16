/*
 * Checks rules of the B3S printer SDK directly: barcode check digits and formatting, a QR code
 * with a logo, an empty firmware file, and parsing of split photoelectric data. within5s runs
 * calls that could block on a daemon thread and waits at most 5 s, so a hang fails the test with a
 * TimeoutException instead of stalling the run. The last test builds the SDK's JCPrinter by
 * reflection and swaps in scripted streams before calling its private parser.
 */
package cn.welrotia.www.emsuser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melbebex.www.jcapi.api.JCAPI;
import com.melbebex.www.jcapi.util.BarCodeUtils;
import com.melbebex.www.jcapi.util.EncodingUtils;
import com.melbebex.www.jcapi.util.FirmwareFileParsingUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Rules of the B3S printer's SDK (com.melbebex.www.jcapi) that the app's labels and bills don't reach. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterSdkTest {

    /** Runs the call on a thread of its own; fails if it has not ended within 5 s. */
    private static <T> T within5s(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread t = new Thread(task);
        // As a daemon, a call that is still stuck does not keep the JVM alive after the test has
        // failed.
        t.setDaemon(true);
        t.start();
        return task.get(5, TimeUnit.SECONDS);
    }

    /** 0425261 expands to UPC-A 04210000526, whose check digit is 4. */
    @Test
    public void upcECheckDigitIsThatOfItsUpcAExpansion() {
        // With format 22, the check returns 0 when the last digit matches the expansion's check
        // digit 4, and 1 for the wrong digit 0.
        assertEquals(0, BarCodeUtils.barcodeFormatCheck(22, "04252614"));
        assertEquals(1, BarCodeUtils.barcodeFormatCheck(22, "04252610"));
        // Formatting keeps a valid code as it is, cuts a code with a wrong check digit back to its
        // seven digits, and fills an empty input with seven zeros.
        assertEquals("04252614", BarCodeUtils.barcodeContentFormat(22, "04252614"));
        assertEquals("0425261", BarCodeUtils.barcodeContentFormat(22, "04252610"));
        assertEquals("0000000", BarCodeUtils.barcodeContentFormat(22, ""));
        assertNotNull(EncodingUtils.createBarcodeCode("04252614", 22, 204, 40, 0, 0));
    }

    @Test
    public void qrCodeWithLogoStillReads() throws Exception {
        Bitmap logo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        // The 60 px black logo covers the middle of the 300 px code, so the reader must recover
        // the covered modules through the QR code's error correction.
        Bitmap qr = EncodingUtils.createQrCode("EA123456789", 300, logo);
        // on white paper, with a quiet zone
        Bitmap paper = Bitmap.createBitmap(380, 380, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(paper);
        c.drawColor(Color.WHITE);
        c.drawBitmap(qr, 40, 40, null);
        // getPixels with stride 380 fills a row-major ARGB array, the layout RGBLuminanceSource
        // takes.
        int[] px = new int[380 * 380];
        paper.getPixels(px, 0, 380, 0, 0, 380, 380);
        assertEquals("EA123456789", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(380, 380, px)))).getText());
    }

    @Test
    public void emptyFirmwareFileIsRead() throws Exception {
        File f = File.createTempFile("firmware", ".bin");
        f.deleteOnExit();
        // An empty file must give a zero-length result; the 5 s limit turns a wait for data that
        // never arrives into a failure.
        assertEquals(0, within5s(() -> FirmwareFileParsingUtil.FileParsing(null, f.getPath())).length);
    }

    /** One frame of the four channels 1, 2, 3, 4, then the end marker split over two reads. */
    @Test
    public void photoelectricDataEndsOnASplitMarker() throws Exception {
        byte[] frame = {0x55, 0x55, 0x60, 0x08, 0, 1, 0, 2, 0, 3, 0, 4, 0x6C, (byte) 0xAA, (byte) 0xAA,
                0x55, 0x55, (byte) 0xC9, 0x01};
        byte[] rest = {0x01, (byte) 0xC9, (byte) 0xAA, (byte) 0xAA};
        Deque<byte[]> chunks = new ArrayDeque<>(Arrays.asList(frame, rest));
        // available reports the length of the next chunk, and each bulk read hands over one whole
        // chunk. The parser therefore sees the frame with half the end marker first and the rest
        // second. Single-byte reads throw, so the parser has to use bulk reads.
        InputStream in = new InputStream() {
            @Override
            public int available() {
                return chunks.isEmpty() ? 0 : chunks.peek().length;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                byte[] chunk = chunks.poll();
                System.arraycopy(chunk, 0, b, off, chunk.length);
                return chunk.length;
            }

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }
        };
        // JCPrinter is reached by name through reflection, with a null context and a null
        // callback.
        Object printer = ReflectionHelpers.callConstructor(Class.forName("com.melbebex.www.jcapi.api.JCPrinter"),
                ClassParameter.from(Context.class, null), ClassParameter.from(JCAPI.CallBack.class, null));
        // The parser reads from the scripted stream, and anything it writes goes to a throwaway
        // buffer.
        ReflectionHelpers.setField(printer, "mInputStream", in);
        ReflectionHelpers.setField(printer, "mOutputStream", new ByteArrayOutputStream());
        // One list per channel, each holding that channel's single value from the one frame.
        assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(2), Arrays.asList(3), Arrays.asList(4)),
                within5s(() -> ReflectionHelpers.callInstanceMethod(printer, "generatePhotoelectricData")));
    }
}
