/*
 * Caches the app's cache and files directory paths and its asset manager from a Context, and reads
 * whole asset files into byte arrays; initialize must run before any getter or load.
 */
package net.rallevia;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageService
{
    private static String _cacheDirPath;
    private static String _filesDirPath;
    private static AssetManager _assets;

    public static void initialize(Context context) {
        _cacheDirPath = context.getCacheDir().getPath();
        _filesDirPath = context.getFilesDir().getPath();
        _assets = context.getAssets();
    }

    public static String getCacheDirPath() {
        return _cacheDirPath;
    }

    public static String getFilesDirPath() {
        return _filesDirPath;
    }

    public static byte[] loadResource(String path) {
        try (InputStream inputStream = _assets.open(path)) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                // Reads in chunks of up to 65535 bytes, appending each chunk until read returns -1
                // at the end of the stream.
                byte[] buffer = new byte[0xffff];
                for (int len; (len = inputStream.read(buffer)) != -1; )
                    outputStream.write(buffer, 0, len);
                outputStream.flush();
                return outputStream.toByteArray();
            }
            catch (IOException exception) {
                // Read failures and open failures both yield null, so callers cannot tell a
                // missing asset from a failed read.
                return null;
            }
        }
        catch (IOException exception) {
            return null;
        }
    }
}
