// Stand-in for XPopup 2.1.x com.lxj.xpopup.interfaces.XPopupImageLoader (library not served here).
package com.lxj.xpopup.interfaces;

import android.content.Context;
import android.widget.ImageView;

import java.io.File;

public interface XPopupImageLoader {
    void loadImage(int position, Object uri, ImageView imageView);

    File getImageFile(Context context, Object uri);
}
