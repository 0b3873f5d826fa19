// Stand-in for EasyPhotos 3.0.x com.huantansheng.easyphotos.ui.EasyPhotosActivity (library not
// served here), with no screen of its own: it starts the system camera (writing to a file in the
// app's cache, shared through the given FileProvider authority) or the system picker (pictures,
// and videos when asked), and answers its caller as the library does, with an ArrayList of one
// Photo in EasyPhotos.RESULT_PHOTOS (the picked item copied to the cache, so that it has a path).
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class EasyPhotosActivity extends Activity {
    public static final String EXTRA_CAMERA = "keyOfEasyPhotosCamera";
    public static final String EXTRA_FILE_PROVIDER_AUTHORITY = "keyOfEasyPhotosFileProviderAuthority";
    public static final String EXTRA_VIDEO = "keyOfEasyPhotosVideo";

    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent;
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            Uri output = FileProvider.getUriForFile(this, getIntent().getStringExtra(EXTRA_FILE_PROVIDER_AUTHORITY), file);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_PICK).setType("image/*");
            if (getIntent().getBooleanExtra(EXTRA_VIDEO, false)) {
                intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
        }
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri picked = data.getData();
            String name = picked.getLastPathSegment();
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(picked));
            // named with its type's extension, as the file in the media store is
            if (name != null) file = new File(getCacheDir(), name.contains(".") || ext == null ? name : name + "." + ext);
            try (InputStream in = getContentResolver().openInputStream(picked); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                file.delete();
            }
        }
        if (resultCode != RESULT_OK || !file.isFile()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(new Photo(file.getName(), Uri.fromFile(file), file.getPath(), file.lastModified(), size.outWidth,
                size.outHeight, 0, file.length(), 0, size.outMimeType));
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos));
        finish();
    }
}
