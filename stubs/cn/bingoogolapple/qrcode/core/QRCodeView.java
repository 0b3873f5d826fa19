// Stand-in for BGAQRCode-Android's cn.bingoogolapple.qrcode.core.QRCodeView (library not served
// here): the scanning view. The camera is a device: the picture in front of it is the image file
// that QRCodeView.cameraPicture names (none: the camera sees nothing). While the camera is open
// and the view spots, a frame is that picture, decoded every FRAME_MS: a code found is reported
// once (spotting stops until startSpot), frames without one report nothing. decodeQRCode(path)
// decodes an image file and always reports, null for no code.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class QRCodeView extends RelativeLayout {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    /** The image file the camera sees, or null. */
    public static volatile String cameraPicture;

    private static final long FRAME_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Delegate delegate;
    private boolean cameraOpen;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        cameraOpen = true;
        spotFrame();
    }

    public void stopCamera() {
        cameraOpen = false;
        spotting = false;
        handler.removeCallbacks(frame);
    }

    public void startSpot() {
        spotting = true;
        handler.removeCallbacks(frame);
        spotFrame();
    }

    public void startSpotAndShowRect() {
        startSpot();
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    public void decodeQRCode(final String picturePath) {
        new Thread(() -> {
            String result = decodePicture(picturePath);
            handler.post(() -> {
                if (delegate != null) delegate.onScanQRCodeSuccess(result);
            });
        }).start();
    }

    private final Runnable frame = this::spotFrame;

    private void spotFrame() {
        if (!cameraOpen || !spotting) return;
        final String picture = cameraPicture;
        new Thread(() -> {
            String result = picture == null ? null : decodePicture(picture);
            handler.post(() -> {
                if (!cameraOpen || !spotting) return;
                if (result == null) {
                    handler.postDelayed(frame, FRAME_MS);
                    return;
                }
                spotting = false;
                if (delegate != null) delegate.onScanQRCodeSuccess(result);
            });
        }).start();
    }

    /** The text of the code in the image file, or null. */
    protected abstract String decodePicture(String picturePath);
}
