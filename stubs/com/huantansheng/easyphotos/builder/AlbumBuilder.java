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
    private boolean video;

    public AlbumBuilder(Fragment fragment, boolean camera, boolean isShowCamera, ImageEngine imageEngine) {
        this.fragment = fragment;
        this.camera = camera;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        fileProviderAuthority = authority == null ? "" : authority;
        return this;
    }

    /** The picker answers with one item, which keeps to any count of at least one. */
    public AlbumBuilder setCount(int count) {
        return this;
    }

    /** Offers videos beside the pictures. */
    public AlbumBuilder setVideo(boolean video) {
        this.video = video;
        return this;
    }

    /** The system picker lists GIFs among the pictures. */
    public AlbumBuilder setGif(boolean gif) {
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(fragment.requireContext(), EasyPhotosActivity.class)
                .putExtra(EasyPhotosActivity.EXTRA_CAMERA, camera)
                .putExtra(EasyPhotosActivity.EXTRA_FILE_PROVIDER_AUTHORITY, fileProviderAuthority)
                .putExtra(EasyPhotosActivity.EXTRA_VIDEO, video);
        fragment.startActivityForResult(intent, requestCode);
    }
}
