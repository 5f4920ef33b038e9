/*
 * Robolectric tests for NotificationCompat's notification implementations and for
 * ChannelTransfer's helpers. The helpers cover JSON path lookup, purchase signature checks,
 * sampled bitmap decoding, and a transfer that writes a ChannelSource followed by a region of a
 * file. Each test builds its inputs in memory or in temp files and asserts on the results
 * directly. No state is shared between tests apart from the application.
 */
package android.notification.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.notification.compat.NotificationCompat.ChannelTransfer;
import android.util.Base64;

import core.ChannelSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void builderWorksOnEveryPlatformBranch() {
        PendingIntent pi = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // One instance of every implementation is fed the same builder settings. The class name is
        // used as the assertion message, so a failure names the branch.
        NotificationCompat.NotificationImpl[] impls = {new NotificationCompat.BaseNotificationImpl(),
                new NotificationCompat.HoneycombNotificationImpl(), new NotificationCompat.IceCreamSandwichNotificationImpl(),
                new NotificationCompat.CompatNotificationImpl()};
        for (NotificationCompat.NotificationImpl impl : impls) {
            NotificationCompat.NotificationBuilder builder = new NotificationCompat.NotificationBuilder(app)
                    .setContentTitle("Title").setContentText("Text").setSmallIcon(android.R.drawable.ic_menu_save)
                    .setContentIntent(pi).setTicker("Ticker");
            Notification n = impl.build(builder);
            String name = impl.getClass().getSimpleName();
            assertEquals(name, "Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(name, "Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(name, "Ticker", n.tickerText.toString());
            assertSame(name, pi, n.contentIntent);
        }
    }

    @Test
    public void jsonPathsReachNestedValues() throws Exception {
        // gollar is the string "42", so the next assertion shows getInteger converts a numeric
        // string to an Integer.
        JSONObject json = ChannelTransfer.parseJson("{\"member\":{\"info\":{\"gollar\":\"42\",\"vip\":true}},\"sid\":7}");
        assertEquals(Integer.valueOf(42), ChannelTransfer.getInteger(json, "member/info/gollar"));
        assertEquals(Boolean.TRUE, ChannelTransfer.getValue(json, "member/info/vip"));
        assertEquals(7, ChannelTransfer.getValue(json, "sid"));
        // A path that continues past a non-object value (sid is 7) and a path to a missing key
        // both give null rather than throwing.
        assertNull(ChannelTransfer.getValue(json, "sid/deeper"));
        assertNull(ChannelTransfer.getValue(json, "member/none"));
        // A null path returns the object itself.
        assertSame(json, ChannelTransfer.getValue(json, null));
        // A top-level JSON array is not an object, so parseJson answers null.
        assertNull(ChannelTransfer.parseJson("[1,2]"));
    }

    @Test
    public void verifyPurchaseChecksTheSignatureAgainstTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The key is the Base64 of the public key's standard X.509 encoding, without line breaks,
        // which is the form verifyPurchase accepts here.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"gems\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(ChannelTransfer.verifyPurchase(key, data, signature));
        // The same signature over different data must fail, and so must an empty signature.
        assertFalse(ChannelTransfer.verifyPurchase(key, "{\"productId\":\"gold\"}", signature));
        assertFalse(ChannelTransfer.verifyPurchase(key, data, ""));
        assertTrue(ChannelTransfer.verifyPurchase(null, data, ""));
    }

    @Test
    public void decodeSampledBitmapFitsTheBox() throws Exception {
        File file = File.createTempFile("image", ".png");
        OutputStream out = new FileOutputStream(file);
        // A 400x200 PNG. Fitting it into a 100x100 box keeps the 2:1 ratio, so width is limited to
        // 100 and height follows at 50.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Bitmap sampled = ChannelTransfer.decodeSampledBitmap(file, 100, 100);
        assertEquals(100, sampled.getWidth());
        assertEquals(50, sampled.getHeight());
        // A 0x0 box leaves the bitmap at its full width of 400.
        assertEquals(400, ChannelTransfer.decodeSampledBitmap(file, 0, 0).getWidth());
    }

    @Test
    public void writeToMovesTheSourceThenTheFileRegion() throws Exception {
        File file = File.createTempFile("body", ".bin");
        Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        FileChannel fileChannel = new RandomAccessFile(file, "r").getChannel();
        // The source is the 5-byte buffer "HEAD:", which drains as dest.write consumes it.
        final ByteBuffer head = ByteBuffer.wrap("HEAD:".getBytes(StandardCharsets.UTF_8));
        ChannelSource source = new ChannelSource() {
            @Override
            public int getBytesLeft() {
                return head.remaining();
            }

            @Override
            public int writeTo(WritableByteChannel dest) throws java.io.IOException {
                return dest.write(head);
            }
        };
        // Offset 2 and count 5 over "0123456789" select "23456", which is written after the
        // source's bytes.
        ChannelTransfer transfer = new ChannelTransfer(source, fileChannel, 2, 5);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        WritableByteChannel dest = Channels.newChannel(sink);
        // A single writeTo may move only part of the data, so the loop repeats until getBytesLeft
        // reports zero.
        while (transfer.getBytesLeft() > 0) {
            transfer.writeTo(dest);
        }
        assertEquals("HEAD:23456", sink.toString("UTF-8"));
        // The transfer closes the file channel once all the bytes have been written.
        assertFalse(fileChannel.isOpen());
    }
}
