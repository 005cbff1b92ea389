/*
 * Fetches a URL with HttpURLConnection into memory, can write the bytes to a private file named by
 * setSaveAsFileName, and returns them as UTF-8 text or a decoded image. Each public method calls
 * download() once. A non-200 answer or an IOException is logged and becomes null, which they turn
 * into "" or a null Drawable. BT_imageLoader passes the name taken from the URL, so a later load
 * can read the saved file instead.
 */
package com.braronex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

//Downloads a URL and saves what it got under the save-as name. Call it off the main thread.
public class BT_downloader {
    private final String downloadURL;
    /**
     * Empty means nothing is saved; otherwise the file is written only after the whole body has
     * been read
     */
    private String saveAsFileName = "";

    public BT_downloader(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public void setSaveAsFileName(String saveAsFileName) {
        this.saveAsFileName = saveAsFileName;
    }

    //The downloaded text, or "" when the download fails
    public String downloadTextData() {
        byte[] data = download();
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }

    //The downloaded image, or null when the download fails
    public Drawable downloadDrawable() {
        byte[] data = download();
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        return bitmap == null ? null : new BitmapDrawable(braronex_appDelegate.getApplication().getResources(), bitmap);
    }

    private byte[] download() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadURL).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    BT_debugger.showIt("BT_downloader: " + downloadURL + " answered " + connection.getResponseCode());
                    return null;
                }
                byte[] data = BT_fileManager.readAll(connection.getInputStream());
                if (saveAsFileName.length() > 0) {
                    // Mode 0 is MODE_PRIVATE, which overwrites an earlier file of that name; a
                    // failed write is an IOException, so the whole download then returns null
                    try (FileOutputStream out = braronex_appDelegate.getApplication().openFileOutput(saveAsFileName, 0)) {
                        out.write(data);
                    }
                }
                return data;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            BT_debugger.showIt("BT_downloader: can't download " + downloadURL + ": " + e);
            return null;
        }
    }
}
