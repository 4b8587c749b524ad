/* Stand-in for the Xiaomi game SDK (a sign-in and billing service that no registry serves). */
package com.xiaomi.gamecenter.sdk.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class MiFileProvider {
    /** The content:// URI under authority whose path names the file. */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
