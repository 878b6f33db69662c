package tr.gov.evnovia.util.file;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tr.gov.evnovia.util.ExtensionKt;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Takes the chooser's result: the picked item (data's Uri) or else the camera photo
     * (imageUri). A type the app does not handle, or an unreadable item, fails; otherwise the
     * content is copied to a cache file that is handed on.
     */
    public static void processAccountDataResult(Activity activity, Intent data, Uri imageUri,
                                                FilePicker.OnPickFileListener listener) {
        Uri uri = data != null && data.getData() != null ? data.getData() : imageUri;
        String mimeType = uri == null ? null : getMimeType(activity, uri);
        String extension = mimeType == null ? "" : getExtension(mimeType);
        if (extension.isEmpty()) {
            listener.onPickFileFail();
            return;
        }
        File folder = new File(activity.getCacheDir(), "picked");
        folder.mkdirs();
        File file = new File(folder, "rapor_" + System.currentTimeMillis() + "." + extension);
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } catch (IOException | RuntimeException e) {
            listener.onPickFileFail();
            return;
        }
        listener.onPickFileSuccess(file);
    }

    /**
     * A content Uri asks its provider; any other Uri goes by its file extension. Null if unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    /**
     * The extension, without a dot, of a type the app handles; "" for any other.
     */
    public static String getExtension(String mimeType) {
        return ExtensionKt.getExtension(mimeType);
    }
}
