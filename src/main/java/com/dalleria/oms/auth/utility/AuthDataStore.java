/*
 * Reads and writes named files directly under Context.getFilesDir(). save serialises an AuthData
 * through toJson as UTF-8, readBytes returns a file's raw contents, and load feeds readBytes into
 * AuthData.parse. Every failure comes back as false or null; nothing is thrown.
 */
package com.dalleria.oms.auth.utility;

import android.content.Context;

import com.priretec.fido.model.AuthData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The authenticator's files in the app's private storage: its descriptor as JSON and raw files.
 */
public class AuthDataStore {

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** Writes the descriptor as JSON under name. */
    public static boolean save(Context context, String name, AuthData authData) {
        if (authData == null) {
            return false;
        }
        File target = file(context, name);
        // A directory of that name is refused here rather than left to fail inside
        // FileOutputStream.
        if (target.isDirectory()) {
            return false;
        }
        // FileOutputStream truncates an existing file, so a successful save replaces the earlier
        // content.
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(authData.toJson().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The bytes of the file name, or null. */
    public static byte[] readBytes(Context context, String name) {
        File source = file(context, name);
        // A missing file or a directory gives null before any read is attempted.
        if (!source.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(source.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The descriptor saved under name, or null. */
    public static AuthData load(Context context, String name) {
        byte[] json = readBytes(context, name);
        if (json == null) {
            return null;
        }
        try {
            return AuthData.parse(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
