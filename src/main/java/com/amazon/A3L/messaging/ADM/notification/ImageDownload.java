/*
 * Downloads an image from a URL and decodes it into a Bitmap, capped at 1 MiB, as a Callable run
 * on an executor. create validates the URL string first and returns null for an empty or malformed
 * one. call downloads the bytes, rejecting the image when its declared length or the bytes
 * actually read pass the cap, then decodes them. Each failure is thrown as an IOException, which
 * reaches the caller of Future.get as an ExecutionException.
 */
package com.amazon.A3L.messaging.ADM.notification;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class ImageDownload implements Callable<Bitmap> {

  private final URL mUrl;

  /**
   * 1,048,576 bytes.
   */
  private static final int MAX_IMAGE_SIZE = 1024 * 1024;

  @Override
  public Bitmap call() throws Exception {
    return this.getDecodedBitmap();
  }

  public static ImageDownload create(String imageUrlString) {
    URL url;
    if (TextUtils.isEmpty(imageUrlString)) {
      return null;
    }
    try {
      url = new URL(imageUrlString);
    } catch (MalformedURLException e) {
      Log.d("ADM", "Not downloading image bad URL" + imageUrlString);
      return null;
    }
    return new ImageDownload(url);
  }

  private ImageDownload(URL url) {
    mUrl = url;
  }

  private Bitmap getDecodedBitmap() throws IOException {
    byte[] bytes = downloadImageBytes();
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) {
      throw new IOException("Failed to decode image" + mUrl);
    }
    return bitmap;
  }

  private byte[] downloadImageBytes() throws IOException {
    URLConnection connection = mUrl.openConnection();
    // getContentLength returns -1 when the length is unknown, which passes this check, so the read
    // loop below enforces the cap as well.
    if (connection.getContentLength() > MAX_IMAGE_SIZE) {
      throw new IOException("Image exceeded max size of " + MAX_IMAGE_SIZE);
    }

    try (InputStream input = connection.getInputStream()) {
      return getBytesFromInputStream(input);
    }
  }

  private byte[] getBytesFromInputStream(InputStream input) throws IOException {
    // The buffer is one byte over the limit: 1,048,577 bytes. Filling it means the image is too
    // large, even when no size was declared.
    int remaining = MAX_IMAGE_SIZE + 1;
    byte[] bytes = new byte[remaining];

    // Reads until end of stream or a full buffer. For example, a 300,000-byte image ends with
    // offset at 300,000, and copyOf trims the buffer to exactly that length.
    while (remaining > 0) {
      int offset = bytes.length - remaining;
      int numRead = input.read(bytes, offset, remaining);
      if (numRead == -1) {
        return Arrays.copyOf(bytes, offset);
      }
      remaining -= numRead;
    }
    // Reached only when all 1,048,577 bytes were read without reaching end of stream.
    throw new IOException("Image exceeded max size of " + MAX_IMAGE_SIZE);
  }
}
