// Stand-in for the Fetch downloader library (no registry serves it). Downloads each request's url
// into its file on worker threads through OkHttp, and reports to the listeners from those threads.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public interface Fetch {
    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    /** Takes no more downloads; those already queued still run to their end. */
    void close();

    /**
     * Listeners are called on the caller's thread for onAdded and onQueued, and on the download
     * thread for the rest; the library posts its listener calls to the main thread by default.
     */
    class Impl implements Fetch {
        private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
        private final ExecutorService executor;
        private final OkHttpClient client = new OkHttpClient();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private Impl(FetchConfiguration configuration) {
            executor = Executors.newFixedThreadPool(Math.max(1, configuration.concurrentLimit),
                    task -> new Thread(task, "Fetch download"));
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Impl(configuration);
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            listeners.add(listener);
            return this;
        }

        @Override
        public Fetch removeListener(FetchListener listener) {
            listeners.remove(listener);
            return this;
        }

        @Override
        public void close() {
            executor.shutdown();
        }

        /** Fails at once, with func2, when the file's folder can't be made; else queues the download. */
        @Override
        public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
            File parent = new File(request.getFile()).getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                mainHandler.post(() -> func2.call(Error.UNKNOWN_IO_ERROR));
                return this;
            }
            Download download = new Download(request);
            mainHandler.post(() -> func.call(request));
            for (FetchListener listener : listeners) {
                listener.onAdded(download);
                listener.onQueued(download, false);
            }
            executor.execute(() -> run(request, download));
            return this;
        }

        private void run(Request request, Download download) {
            for (FetchListener listener : listeners) {
                listener.onStarted(download, Collections.emptyList(), 1);
            }
            okhttp3.Request httpRequest = new okhttp3.Request.Builder().url(request.getUrl()).build();
            long start = System.currentTimeMillis();
            try (Response response = client.newCall(httpRequest).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    reportError(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                    return;
                }
                download.total = body.contentLength();
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(request.getFile())) {
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        download.downloaded += count;
                        long elapsed = Math.max(1, System.currentTimeMillis() - start);
                        long bytesPerSecond = download.downloaded * 1000 / elapsed;
                        long eta = download.total > 0 && bytesPerSecond > 0
                                ? (download.total - download.downloaded) * 1000 / bytesPerSecond : -1;
                        // Progress is reported after every buffer read here, while the library
                        // spaces its progress reports by a reporting interval.
                        for (FetchListener listener : listeners) {
                            listener.onProgress(download, eta, bytesPerSecond);
                        }
                    }
                }
                for (FetchListener listener : listeners) {
                    listener.onCompleted(download);
                }
            } catch (IOException e) {
                reportError(download, Error.UNKNOWN_IO_ERROR, e);
            }
        }

        private void reportError(Download download, Error error, Throwable throwable) {
            for (FetchListener listener : listeners) {
                listener.onError(download, error, throwable);
            }
        }
    }
}
