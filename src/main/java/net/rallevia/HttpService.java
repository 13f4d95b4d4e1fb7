/*
 * Downloads the whole body of a URL off the main thread and hands the bytes back to native code.
 * requestDownload starts a DownloadTask that remembers the caller's cookie, doInBackground reads
 * the stream, and onPostExecute passes the cookie and the bytes to finishDownload.
 */
package net.rallevia;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class HttpService {
    private static final String TAG = "RALLEVIA";

    public static void requestDownload(long cookie, String srcUrl) {
        DownloadTask task = new DownloadTask(cookie);
        task.execute(srcUrl);
    }

    public native static void finishDownload(long cookie, byte[] data);

    private static class DownloadTask extends AsyncTask<String, Void, byte[]> {
        long _cookie;

        public DownloadTask(long cookie) {
            _cookie = cookie;
        }

        @Override
        protected byte[] doInBackground(String... srcUrl) {
            // Stays null if opening or reading throws, so finishDownload then receives null data
            // with the same cookie.
            byte[] result = null;
            try (InputStream in = new URL(srcUrl[0]).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte buffer[] = new byte[4096];
                int count = 0;

                while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, count);
                }

                out.flush();
                result = out.toByteArray();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            // Runs on the main thread after doInBackground finishes; the cookie lets the native
            // side match this result to its request.
            finishDownload(_cookie, result);
        }
    }
}
