/*
 * Downloads a URL to a file through one shared OkHttpClient. downloadFile enqueues an asynchronous
 * call. The response callback then creates the target directory, streams the body to
 * dirPath/fileName in 2048-byte reads, reports percentage progress, and ends with onSuccess or
 * onError. Each DownloadCallback method runs on OkHttp's callback thread, not the caller's thread.
 * getInstance creates its instance lazily without locking.
 */
package app.util;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloader {
    public static FileDownloader instance;
    /**
     * Every download goes through this one client, so its connection pool and dispatcher are
     * shared.
     */
    public final OkHttpClient client = new OkHttpClient();

    public static FileDownloader getInstance() {
        if (instance == null)
            instance = new FileDownloader();
        return instance;
    }

    public void downloadFile(String url, String dirPath, String fileName, DownloadCallback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Called when no response arrives, for example on a connection failure or
                // cancellation.
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                File dir = new File(dirPath);
                // The result of mkdirs is ignored. If the directory cannot be created, opening the
                // output stream throws inside the try, and the error reaches onError.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, fileName);
                try {
                    is = response.body().byteStream();
                    // Non-2xx codes are turned into an IOException carrying the code. The file has
                    // not been opened at that point, so none is created.
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code());
                    // contentLength is -1 when the length is unknown; progress is then skipped
                    // entirely.
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Computed in float. For example, 1024 bytes of 4096 gives 25. Called once
                        // per read chunk of up to 2048 bytes, when the total length is known.
                        if (total > 0) {
                            int progress = (int) (sum * 1.0f / total * 100);
                            callback.onProgress(progress);
                        }
                    }
                    fos.flush();
                    // onSuccess runs after flush but before the streams are closed in finally.
                    callback.onSuccess(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                } finally {
                    // Errors while closing are ignored. If the input close throws, the output
                    // stream is left open.
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Implemented by callers. A download ends with one onSuccess or one onError, and any
     * onProgress calls come before it.
     */
    public interface DownloadCallback {
        /**
         * 下载成功
         */
        void onSuccess(File file);

        /**
         * 下载进度
         */
        void onProgress(int progress);

        /**
         * 下载异常
         */
        void onError(Exception error);
    }
}
