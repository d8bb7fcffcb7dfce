/*
 * Publishes an app-private image into the shared MediaStore image collection. It inserts a row
 * named after the file, streams the file's bytes into that row and returns the row's content Uri.
 * The ContentResolver comes from Constant.activity, so that field must be set before the call.
 */
package com.bravalio.platform.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.bravalio.platform.android.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XinydFileUtils {
    // Copies the image into MediaStore, whose content Uri other apps can read.
    public static Uri getImageContentUriFromInternal(File imageFile) {
        ContentResolver resolver = Constant.activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = new FileInputStream(imageFile); OutputStream out = resolver.openOutputStream(uri)) {
            // Copies in 8 KB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[8192];
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            // Copy errors are printed and swallowed, so the inserted Uri is returned whether or
            // not every byte was written.
            e.printStackTrace();
        }
        return uri;
    }
}
