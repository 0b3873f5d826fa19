// Stand-in for PDFViewPager's es.voghdev.pdfviewpager.library.RemotePDFViewPager (library not
// served here): a ViewPager that downloads a URL into the app's cache dir on a background thread
// and reports progress, success (with the local path) or failure to the listener on the main thread.
package es.voghdev.pdfviewpager.library;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import es.voghdev.pdfviewpager.library.remote.DownloadFile;

public class RemotePDFViewPager extends ViewPager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemotePDFViewPager(Context context, String url, DownloadFile.Listener listener) {
        super(context);
        String name = Uri.parse(url).getLastPathSegment();
        File dest = new File(context.getCacheDir(), name == null || name.isEmpty() ? "download.pdf" : name);
        new Thread(() -> download(url, dest, listener), "RemotePDFViewPager").start();
    }

    private void download(String url, File dest, DownloadFile.Listener listener) {
        File part = null;
        try {
            // a temp file per download, so two pages with the same file name do not mix bytes
            part = File.createTempFile("download-", ".part", dest.getParentFile());
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = done;
                    mainHandler.post(() -> listener.onProgressUpdate(progress, total));
                }
            }
            if (!part.renameTo(dest)) {
                throw new IOException("Cannot move " + part + " to " + dest);
            }
            mainHandler.post(() -> listener.onSuccess(url, dest.getAbsolutePath()));
        } catch (Exception e) {
            if (part != null) part.delete();
            mainHandler.post(() -> listener.onFailure(e));
        }
    }
}
