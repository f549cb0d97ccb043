/*
 * Hands a finished file to the user. It checks whether the package in WEIXIN_PACKAGE is installed,
 * copies the file into the public DCIM/Camera folder, and sends it with ACTION_SEND either through
 * a chooser or straight to that package. The install check and the share methods report failure as
 * false, and the album copy reports it as null, instead of throwing.
 */
package com.bralalin.tab.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaUtils {

    private static final String WEIXIN_PACKAGE = "com.tencent.mm";

    public static boolean isWeixinInstalled(Context context) {
        try {
            // Only whether this throws matters; the returned PackageInfo is discarded.
            context.getPackageManager().getPackageInfo(WEIXIN_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies the file into the camera album folder and lets the media scanner know. Returns the
     * new file, or null when the copy fails.
     */
    public static File saveToAlbum(Context context, File file) {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The millisecond prefix keeps repeated saves of the same file from overwriting one
        // another in the album.
        File saved = new File(album, System.currentTimeMillis() + "_" + file.getName());
        // The result is ignored: if the folder can't be made, the FileOutputStream below throws
        // and the method returns null.
        album.mkdirs();
        try (OutputStream out = new FileOutputStream(saved)) {
            FileUtils.copy(new FileInputStream(file), out);
        } catch (IOException e) {
            Logger.log("save to album failed: " + e);
            // Removes any partial copy, so a failed save leaves nothing in the album.
            saved.delete();
            return null;
        }
        // Sent only after a complete copy, so the scanner never indexes a half-written file.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved)));
        return saved;
    }

    public static boolean shareToOthers(Context context, File file) {
        return start(context, Intent.createChooser(shareIntent(file), null));
    }

    public static boolean shareToWeixin(Context context, File file) {
        return start(context, shareIntent(file).setPackage(WEIXIN_PACKAGE));
    }

    private static Intent shareIntent(File file) {
        return new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
    }

    /**
     * Only ActivityNotFoundException, raised when nothing can handle the intent, becomes false;
     * any other exception reaches the caller.
     */
    private static boolean start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
