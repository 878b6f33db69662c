package tr.gov.evnovia.util.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Builds the intent for one way of picking the leave report: a photo taken with the camera into
 * a cache file (mImageUri), or an image from the gallery. The result goes to
 * FileUtils.processAccountDataResult.
 */
public final class FilePicker {
    public final Uri mImageUri;
    public final Intent chooserIntent;

    private FilePicker(Uri imageUri, Intent chooserIntent) {
        this.mImageUri = imageUri;
        this.chooserIntent = chooserIntent;
    }

    public interface OnPickFileListener {
        void onPickFileSuccess(File file);

        void onPickFileFail();
    }

    public static final class Builder {
        private Activity activity;
        private Uri imageUri;
        private Intent targetIntent;
        private Intent chooserIntent;

        public Builder setContext(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The camera writes the photo to a new file in the cache folder, shared through the app's
         * FileProvider.
         */
        public Builder createTakePhotoTargetIntent() {
            File photo = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
            imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photo);
            targetIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return this;
        }

        public Builder createImageTargetIntent() {
            targetIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            return this;
        }

        public Builder createChooserIntent(String title) {
            chooserIntent = Intent.createChooser(targetIntent, title);
            return this;
        }

        public FilePicker build() {
            return new FilePicker(imageUri, chooserIntent);
        }
    }
}
