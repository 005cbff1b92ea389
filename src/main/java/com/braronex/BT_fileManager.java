package com.braronex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

//Reads, checks and deletes the files that downloads are saved as, in the app's own storage,
//and finds drawables by name.
public class BT_fileManager {
    private static File cachedFile(String fileName) {
        // This is the directory openFileOutput writes to, so a name from getSaveAsFileNameFromURL
        // finds what BT_downloader saved.
        return braronex_appDelegate.getApplication().getFileStreamPath(fileName);
    }

    public static void deleteFile(String fileName) {
        braronex_appDelegate.getApplication().deleteFile(fileName);
    }

    public static boolean doesCachedFileExist(String fileName) {
        return cachedFile(fileName).exists();
    }

    //All the bytes of a stream, which it closes
    static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read throws. The whole content is held
        // in memory.
        try (InputStream stream = in) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            return data.toByteArray();
        }
    }

    //The text of a saved file, or "" when it can't be read
    public static String readTextFileFromCache(String fileName) {
        try {
            return new String(readAll(new FileInputStream(cachedFile(fileName))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            BT_debugger.showIt("BT_fileManager: can't read " + fileName + ": " + e);
            // A missing file and an unreadable one both give "", the same as an empty file.
            return "";
        }
    }

    public static Drawable getDrawableFromCache(String fileName) {
        // createFromPath gives null when the file is absent or can't be decoded.
        return Drawable.createFromPath(cachedFile(fileName).getPath());
    }

    //The drawable resource named like the file ("name.png" is R.drawable.name), or null
    public static Drawable getDrawableByName(String fileName) {
        Context context = braronex_appDelegate.getApplication();
        int dot = fileName.lastIndexOf('.');
        // Only the last extension is cut: "a.b.png" looks up "a.b", which names no resource.
        String name = dot < 0 ? fileName : fileName.substring(0, dot);
        int resourceId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        return resourceId == 0 ? null : context.getDrawable(resourceId);
    }
}
