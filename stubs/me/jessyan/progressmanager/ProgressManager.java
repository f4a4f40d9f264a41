// Stand-in for JessYan's ProgressManager: with(builder) adds an OkHttp interceptor that wraps the
// body of each response whose request URL has listeners and reports, on the main thread, how much
// of it has been read (at most every 150 ms, and always at the end); notifyOnErorr (the library's
// own spelling) passes an error to a URL's listeners.
package me.jessyan.progressmanager;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class ProgressManager {

    private static final long REFRESH_MS = 150;

    private static final ProgressManager INSTANCE = new ProgressManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<ProgressListener>> listeners = new HashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final AtomicLong ids = new AtomicLong();

    private final Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            String url = chain.request().url().toString();
            List<ProgressListener> urlListeners = listenersOf(url);
            if (urlListeners == null || response.body() == null) {
                return response;
            }
            long id = ids.incrementAndGet();
            synchronized (lastIds) {
                lastIds.put(url, id);
            }
            return response.newBuilder().body(new ProgressBody(response.body(), urlListeners, id)).build();
        }
    };

    private ProgressManager() {
    }

    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(interceptor);
    }

    public void addResponseListener(String url, ProgressListener listener) {
        synchronized (listeners) {
            List<ProgressListener> list = listeners.get(key(url));
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(key(url), list);
            }
            list.add(listener);
        }
    }

    public void notifyOnErorr(String url, final Exception e) {
        List<ProgressListener> urlListeners = listenersOf(key(url));
        if (urlListeners == null) {
            return;
        }
        Long lastId;
        synchronized (lastIds) {
            lastId = lastIds.get(key(url));
        }
        final long id = lastId != null ? lastId : -1;
        for (final ProgressListener listener : urlListeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(id, e);
                }
            });
        }
    }

    private List<ProgressListener> listenersOf(String key) {
        synchronized (listeners) {
            return listeners.get(key);
        }
    }

    /** The URL as OkHttp writes it, so a listener's URL matches the request's. */
    private static String key(String url) {
        HttpUrl parsed = url != null ? HttpUrl.parse(url) : null;
        return parsed != null ? parsed.toString() : url;
    }

    private class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final List<ProgressListener> urlListeners;
        private final long id;
        private BufferedSource source;

        ProgressBody(ResponseBody body, List<ProgressListener> urlListeners, long id) {
            this.body = body;
            this.urlListeners = urlListeners;
            this.id = id;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long read;
                    private long lastReport;
                    private boolean finished;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long n = super.read(sink, byteCount);
                        if (finished) {
                            return n;
                        }
                        if (n != -1) {
                            read += n;
                        }
                        long now = SystemClock.elapsedRealtime();
                        if (n == -1 || now - lastReport >= REFRESH_MS) {
                            lastReport = now;
                            finished = n == -1;
                            report(new ProgressInfo(id, read, contentLength(), finished));
                        }
                        return n;
                    }
                });
            }
            return source;
        }

        private void report(final ProgressInfo info) {
            for (final ProgressListener listener : urlListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(info);
                    }
                });
            }
        }
    }
}
