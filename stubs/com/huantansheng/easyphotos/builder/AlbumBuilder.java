// Stand-in for EasyPhotos 3.0.x com.huantansheng.easyphotos.builder.AlbumBuilder (library not
// served here). start(requestCode) opens the system camera (createCamera) or the system image
// picker (createAlbum) for a result to the fragment; the library's own album screens, which answer
// with EasyPhotos.RESULT_PHOTOS, are not part of the stand-in.
package com.huantansheng.easyphotos.builder;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.engine.ImageEngine;

public class AlbumBuilder {
    /** Extra of the started intent naming the FileProvider authority the camera writes through. */
    public static final String EXTRA_FILE_PROVIDER_AUTHORITY = "keyOfEasyPhotosFileProviderAuthority";

    private final Fragment fragment;
    private final boolean camera;
    private final boolean isShowCamera;
    private final ImageEngine imageEngine;
    private String fileProviderAuthority = "";

    public AlbumBuilder(Fragment fragment, boolean camera, boolean isShowCamera, ImageEngine imageEngine) {
        this.fragment = fragment;
        this.camera = camera;
        this.isShowCamera = isShowCamera;
        this.imageEngine = imageEngine;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority == null ? "" : authority;
        return this;
    }

    public void start(int requestCode) {
        Intent intent;
        if (camera) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = new Intent(Intent.ACTION_PICK).setType("image/*");
        }
        intent.putExtra(EXTRA_FILE_PROVIDER_AUTHORITY, fileProviderAuthority);
        fragment.startActivityForResult(intent, requestCode);
    }
}
