/*
 * Builds platform notifications through one of four strategies chosen once per process from the
 * SDK level, and keeps byte-channel, bitmap, JSON and RSA-signature helpers in a nested class.
 * NotificationBuilder collects a title, text, intent and icons plus a partly filled Notification,
 * and build() hands the builder to the static impl, which reads those fields and returns the
 * result. Class loading runs the static initializer before any build call can reach impl. The
 * helpers share no state with the builder, and only a ChannelTransfer instance keeps state between
 * its writeTo calls.
 */
package android.notification.compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import core.ChannelSource;

import com.app.notify.ErrorLogger;
import com.cytedor.util.Base64;
import com.cytedor.util.Base64DecodingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NotificationCompat {
	/**
	 * Set once in the static initializer at the end of the class; every NotificationBuilder.build
	 * delegates to it.
	 */
	private static NotificationImpl impl;

	/**
	 * Streams a ChannelSource followed by a region of a file into a writable channel over repeated
	 * writeTo calls, and closes the file once every byte has gone out.
	 */
	public static class ChannelTransfer implements core.ChannelSource {
		/**
		 * Sum of both parts, counted down by writeTo; the file is closed when it reaches zero.
		 */
		private int bytesLeft;
		private FileChannel fileChannel;
		private ChannelSource source;
		/**
		 * Next file position to send and file bytes still unsent; both move forward as transferTo
		 * makes progress.
		 */
		private long offset, count;

		// Moves the source's bytes first, then count bytes of the file from offset
		public ChannelTransfer(ChannelSource source, FileChannel fileChannel, long offset, long count) {
			this.source = source;
			this.fileChannel = fileChannel;
			this.offset = offset;
			this.count = count;
			// Example: a source with 100 bytes left and count 400 gives bytesLeft 500.
			this.bytesLeft = (int) (source.getBytesLeft() + count);
		}

		public String getCacheKey() {
			return null;
		}

		@Override
		public int getBytesLeft() {
			return bytesLeft;
		}

		public String getTag() {
			return null;
		}

		/**
		 * Decodes a file to a bitmap that fits inside maxDimentionX by maxDimentionY while keeping
		 * its aspect ratio, or at full size when either bound is not positive. It returns null for
		 * a null file, an image that cannot be decoded, or an IOException, which is logged.
		 */
		public static Bitmap decodeSampledBitmap(File file, int maxDimentionX, int maxDimentionY) {
			Bitmap sampledBitmap = null;
			if (file != null) {
				try {
					if (maxDimentionX > 0 && maxDimentionY > 0) {
						int sampleSize = 1, width = 0, height = 0;
						BitmapFactory.Options dimentionsDecodeOptions = new BitmapFactory.Options();
						// The first pass reads only the image bounds and allocates no pixels, so
						// the sample size can be chosen before the real decode.
						dimentionsDecodeOptions.inJustDecodeBounds = true;

						InputStream stream = new FileInputStream(file);
						try {
							BitmapFactory.decodeStream(stream, null, dimentionsDecodeOptions);
						} finally {
							stream.close();
						}
						width = dimentionsDecodeOptions.outWidth;
						height = dimentionsDecodeOptions.outHeight;

						// Integer ratio of the larger overshoot: a 4000x3000 image into 1000x1000
						// gives max(4, 3) = 4 and decodes at 1000x750. An image smaller than the
						// box gives 0, which decodes without subsampling.
						sampleSize = Math.max(width / maxDimentionX, height / maxDimentionY);

						BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
						decodeOptions.inSampleSize = sampleSize;
						// RGB_565 uses two bytes per pixel and drops alpha.
						decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;

						stream = new FileInputStream(file);
						try {
							sampledBitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
						} finally {
							stream.close();
						}

						if (sampledBitmap != null) {
							float[] mScratchMatrixData = new float[9];
							Matrix mScratchMatrix = new Matrix();
							RectF mTempSrcRectF = new RectF();
							RectF mTempDstRectF = new RectF();

							mTempSrcRectF.set(0, 0, sampledBitmap.getWidth(), sampledBitmap.getHeight());
							mTempDstRectF.set(0, 0, maxDimentionX, maxDimentionY);

							// Set drawing matrix
							mScratchMatrix.setRectToRect(mTempSrcRectF, mTempDstRectF, Matrix.ScaleToFit.CENTER);
							// CENTER fitting picks one uniform factor, and MSCALE_X and MSCALE_Y
							// read it back: 1000x750 into 800x800 yields 0.8 and a final 800x600
							// bitmap. An image left smaller than the box is scaled up, so 500x400
							// into 1000x1000 becomes 1000x800.
							mScratchMatrix.getValues(mScratchMatrixData);

							sampledBitmap = Bitmap.createScaledBitmap(sampledBitmap, (int) (sampledBitmap.getWidth() * mScratchMatrixData[Matrix.MSCALE_X]), (int) (sampledBitmap.getHeight() * mScratchMatrixData[Matrix.MSCALE_Y]), true);
						}
					} else {
						// No target size: decode the file as it is
						InputStream stream = new FileInputStream(file);
						try {
							sampledBitmap = BitmapFactory.decodeStream(stream);
						} finally {
							stream.close();
						}
					}
				} catch (IOException e) {
					// Only IOException is caught here; the bitmap stays null and is returned.
					ErrorLogger.log(e);
				}
			}
			return sampledBitmap;
		}

		@Override
		public int writeTo(WritableByteChannel dest) throws IOException {
			int written = 0;

			if (source.getBytesLeft() > 0) {
				written = source.writeTo(dest);
			}

			// Checked again after the source write, so a call that drains the source also starts
			// the file part in the same call.
			if (source.getBytesLeft() == 0) {
				// transferTo may move fewer than count bytes, and offset and count keep the
				// position for the next call: offset 0 and count 400 with 150 moved leave offset
				// 150 and count 250.
				long transferred = fileChannel.transferTo(offset, count, dest);
				offset += transferred;
				count -= transferred;
				written += transferred;
			}

			bytesLeft -= written;

			// Closes the file only when the last byte is out; the source is not closed here.
			if (bytesLeft == 0) {
				fileChannel.close();
			}
			return written;
		}

		/**
		 * Converts an Integer, any other Number (truncating, so 3.9 becomes 3) or numeric text
		 * such as "42"; null, text like "4.2" and any other type give null.
		 */
		public static Integer toInteger(Object o) {
			if (o instanceof Integer)
				return (Integer) o;
			else if (o instanceof Number)
				return ((Number) o).intValue();
			else if (o instanceof CharSequence) {
				try {
					return Integer.valueOf(o.toString());
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return null;
		}

		/**
		 * Accepts a Boolean, the texts true and false in any case, "1" or "0", or a Number where
		 * nonzero after int truncation is true, so 2.5 is true and 0.5 is false. Anything else,
		 * including "yes" or null, gives null.
		 */
		public static Boolean toBoolean(Object o) {
			if (o instanceof Boolean)
				return (Boolean) o;
			else if (o instanceof CharSequence) {
				String s = o.toString();
				if ("true".equalsIgnoreCase(s))
					return true;
				else if ("false".equalsIgnoreCase(s))
					return false;
				else if ("1".equalsIgnoreCase(s))
					return true;
				else if ("0".equalsIgnoreCase(s))
					return false;
			} else if (o instanceof Number)
				return ((Number) o).intValue() != 0;
			return null;
		}

		/**
		 * Returns the top-level JSON object; invalid JSON or a top value that is not an object is
		 * caught with the cast failure, logged, and gives null.
		 */
		public static JSONObject parseJson(String data) {
			JSONTokener t = new JSONTokener(data);
			JSONObject json = null;
			try {
				json = (JSONObject) t.nextValue();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return json;
		}

		/**
		 * A missing key and a non-numeric value both give null.
		 */
		public static Integer getInteger(JSONObject json, String path) {
			return toInteger(getValue(json, path));
		}

		/**
		 * Walks a slash-separated path such as "a/b/c" one level per recursive call: the first
		 * segment is looked up here and the rest goes to the nested object. A null path returns
		 * json itself, and a missing key or a middle value that is not a JSONObject gives null.
		 */
		public static Object getValue(JSONObject json, String path) {
			Object val = null;
			if (json != null) {
				if (path == null)
					val = json;
				else {
					Iterator<String> keys;
					int sp = path.indexOf("/");
					String key = sp == -1 ? path : path.substring(0, sp);
					String subpath = sp == -1 ? null : path.substring(sp + 1);
					// Keys are scanned one by one, and the break stops at the first match.
					for (keys = json.keys(); keys.hasNext();) {
						String k = keys.next();
						if (key.equals(k)) {
							try {
								Object v = json.get(k);
								if (subpath == null)
									val = v;
								else if (v instanceof JSONObject)
									val = getValue((JSONObject) v, subpath);
							} catch (JSONException e) {
								ErrorLogger.log(e);
							}
							break;
						}
					}
				}
			}
			return val;
		}

		/**
		 * Turns Base64 text holding an X.509-encoded RSA key into a PublicKey. Bad Base64 or a bad
		 * key spec is logged and rethrown as IllegalArgumentException, and a missing RSA algorithm
		 * becomes a RuntimeException.
		 */
		public static PublicKey decodePublicKey(String encodedPublicKey) {
			try {
				byte[] decodedKey = Base64.decode(encodedPublicKey);
				return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			} catch (InvalidKeySpecException e) {
				Log.e("IABUtil/Security", "Invalid key specification.");
				throw new IllegalArgumentException(e);
			} catch (Base64DecodingException e) {
				Log.e("IABUtil/Security", "Base64 decoding failed.");
				throw new IllegalArgumentException(e);
			}
		}

		// Without a public key the data is accepted unchecked.
		public static boolean verifyPurchase(String publicKey, String signedData, String signature) {
			// Null data or an empty signature is rejected before the key is decoded; a key that
			// cannot be decoded throws from decodePublicKey instead of returning false.
			if (publicKey != null) {
				if (signedData == null) {
					Log.e("IABUtil/Security", "data is null");
					return false;
				} else if (TextUtils.isEmpty(signature)) {
					Log.e("IABUtil/Security", "signature is empty");
					return false;
				} else if (!verify(decodePublicKey(publicKey), signedData, signature)) {
					Log.w("IABUtil/Security", "signature does not match data.");
					return false;
				}
			}
			return true;
		}

		/**
		 * Checks a Base64 SHA1withRSA signature over the bytes of signedData in the platform
		 * default charset. Any crypto or decoding exception is logged and gives false, while a
		 * null key gives true.
		 */
		public static boolean verify(PublicKey publicKey, String signedData, String signature) {
			if (publicKey != null) {
				try {
					java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");
					sig.initVerify(publicKey);
					sig.update(signedData.getBytes());
					if (sig.verify(Base64.decode(signature)))
						return true;
					Log.e("IABUtil/Security", "Signature verification failed.");
				} catch (NoSuchAlgorithmException e) {
					Log.e("IABUtil/Security", "NoSuchAlgorithmException.");
				} catch (InvalidKeyException e) {
					Log.e("IABUtil/Security", "Invalid key specification.");
				} catch (SignatureException e) {
					Log.e("IABUtil/Security", "Signature exception.");
				} catch (Base64DecodingException e) {
					Log.e("IABUtil/Security", "Base64 decoding failed.");
				}
				return false;
			}
			return true;
		}
	}
	

/**
 * Gathers settings for the chosen impl: icon, ticker and time go straight into the wrapped
 * Notification, and the other settings are held in fields that each impl reads itself. Setters
 * return this for chaining.
 */
public static final class NotificationBuilder {
		Notification notification;
		CharSequence contentTitle, contentText;
		PendingIntent contentIntent;
		Context context;
		Bitmap largeIcon;
		int priority;
		/**
		 * CompatNotificationImpl makes one addAction call per entry.
		 */
		ArrayList<ChannelTransfer> actions = new ArrayList<ChannelTransfer>();

		public NotificationBuilder(Context context) {
			notification = new Notification();
			this.context = context;
			// The timestamp is taken when the builder is created, not when build runs.
			notification.when = System.currentTimeMillis();
			notification.audioStreamType = Notification.STREAM_DEFAULT;
			priority = 0;
		}

		public final NotificationBuilder setSmallIcon(int icon) {
			notification.icon = icon;
			return this;
		}

		public final NotificationBuilder setContentTitle(CharSequence title) {
			contentTitle = title;
			return this;
		}

		public final NotificationBuilder setContentText(CharSequence text) {
			contentText = text;
			return this;
		}

		public final NotificationBuilder setContentIntent(PendingIntent intent) {
			contentIntent = intent;
			return this;
		}

		public final NotificationBuilder setTicker(CharSequence tickerText) {
			notification.tickerText = tickerText;
			return this;
		}

		public final NotificationBuilder setLargeIcon(Bitmap icon) {
			largeIcon = icon;
			return this;
		}

		/**
		 * The base path fills in and returns the builder's own Notification, so two build calls
		 * there return the same object; the other paths make a new one each time.
		 */
		public final Notification build() {
			return impl.build(this);
		}
	}

	interface NotificationImpl {
		Notification build(NotificationBuilder b);
	}

	static final class BaseNotificationImpl implements NotificationImpl {
		@Override
		public final Notification build(NotificationBuilder b) {
			// Changes the builder's Notification in place instead of copying it.
			Notification result = b.notification;
			// setLatestEventInfo is gone from the platform: set what it set
			result.extras.putCharSequence(Notification.EXTRA_TITLE, b.contentTitle);
			result.extras.putCharSequence(Notification.EXTRA_TEXT, b.contentText);
			result.contentIntent = b.contentIntent;
			return result;
		}
	}

	/**
	 * Copies the wrapped Notification's fields into a platform Notification.Builder, together with
	 * the held title, text, intent and large icon. FLAG bits become boolean setters, and
	 * FLAG_HIGH_PRIORITY is passed to setFullScreenIntent with a null intent.
	 */
	static final class HoneycombNotificationImpl implements NotificationImpl {
		@Override
		public final Notification build(NotificationBuilder b) {
			return new Notification.Builder(b.context).setWhen(b.notification.when).setSmallIcon(b.notification.icon, b.notification.iconLevel).setContent(b.notification.contentView).setTicker(b.notification.tickerText, null).setSound(b.notification.sound, b.notification.audioStreamType).setVibrate(b.notification.vibrate).setLights(b.notification.ledARGB, b.notification.ledOnMS, b.notification.ledOffMS).setOngoing((b.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((b.notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((b.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(b.notification.defaults).setContentTitle(b.contentTitle).setContentText(b.contentText).setContentInfo(null).setContentIntent(b.contentIntent).setDeleteIntent(b.notification.deleteIntent).setFullScreenIntent(null, (b.notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon(b.largeIcon).setNumber(0).getNotification();
		}
	}

	/**
	 * The same copy as the Honeycomb path, with setProgress(0, 0, false) added.
	 */
	static final class IceCreamSandwichNotificationImpl implements NotificationImpl {
		@Override
		public final Notification build(NotificationBuilder b) {
			return new Notification.Builder(b.context).setWhen(b.notification.when).setSmallIcon(b.notification.icon, b.notification.iconLevel).setContent(b.notification.contentView).setTicker(b.notification.tickerText, null).setSound(b.notification.sound, b.notification.audioStreamType).setVibrate(b.notification.vibrate).setLights(b.notification.ledARGB, b.notification.ledOnMS, b.notification.ledOffMS).setOngoing((b.notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((b.notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((b.notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(b.notification.defaults).setContentTitle(b.contentTitle).setContentText(b.contentText).setContentInfo(null).setContentIntent(b.contentIntent).setDeleteIntent(b.notification.deleteIntent).setFullScreenIntent(null, (b.notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon(b.largeIcon).setNumber(0).setProgress(0, 0, false).getNotification();
		}
	}

	/**
	 * Passes the held fields to NotificationBuilderCompat and makes one addAction(0, null, null)
	 * call per actions entry before building.
	 */
	static final class CompatNotificationImpl implements NotificationImpl {
		@Override
		public final Notification build(NotificationBuilder b) {
			NotificationBuilderCompat compat = new NotificationBuilderCompat(b.context, b.notification, b.contentTitle, b.contentText, null, null, 0, b.contentIntent, null, b.largeIcon, 0, 0, false, false, 0, null);
			for (ChannelTransfer action : b.actions)
				compat.addAction(0, null, null);
			return compat.build();
		}
	}

	// Pick the implementation that matches the platform version
	static {
		// The checks run from newest to oldest, so JELLY_BEAN and later take the compat path even
		// though they would also pass the lower checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			impl = new CompatNotificationImpl();
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			impl = new IceCreamSandwichNotificationImpl();
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			impl = new HoneycombNotificationImpl();
		else
			impl = new BaseNotificationImpl();
	}
}
