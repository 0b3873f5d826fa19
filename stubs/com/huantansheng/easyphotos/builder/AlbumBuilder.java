// Stand-in for EasyPhotos 3.0.x com.huantansheng.easyphotos.builder.AlbumBuilder (library not
// served here). start(requestCode) opens the stand-in's EasyPhotosActivity for a result to the
// fragment: the camera (createCamera) or the album (createAlbum), answered with
// EasyPhotos.RESULT_PHOTOS.
package com.huantansheng.easyphotos.builder;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;

public class AlbumBuilder {
    private final Fragment fragment;
    private final boolean camera;
    private String fileProviderAuthority = "";

    public AlbumBuilder(Fragment fragment, boolean camera, boolean isShowCamera, ImageEngine imageEngine) {
        this.fragment = fragment;
        this.camera = camera;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority == null ? "" : authority;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(fragment.requireContext(), EasyPhotosActivity.class)
                .putExtra(EasyPhotosActivity.EXTRA_CAMERA, camera)
                .putExtra(EasyPhotosActivity.EXTRA_FILE_PROVIDER_AUTHORITY, fileProviderAuthority);
        fragment.startActivityForResult(intent, requestCode);
    }
}
