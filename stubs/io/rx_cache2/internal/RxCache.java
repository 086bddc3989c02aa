/*
 * Serves each call of a providers interface through a proxy that hands it to provide(), which
 * reads a JSON file named after the method and key on every subscription. A fresh record answers
 * at once; otherwise the loader runs, the file is rewritten from its value, and the kept record
 * answers on failure.
 */
package io.rx_cache2.internal;

import android.util.Base64;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.rx_cache2.DynamicKey;
import io.rx_cache2.EvictDynamicKey;
import io.rx_cache2.LifeCache;
import io.rx_cache2.Reply;
import io.victoralbertos.jolyglot.GsonSpeaker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

/**
 * Stand-in for RxCache (not served by Maven Central). using() implements a providers interface:
 * each method gets the loader Observable, a DynamicKey and an EvictDynamicKey, and returns an
 * Observable of Reply. The result is kept on disk per method and key, for the method's
 * LifeCache; a fresh record answers without loading unless evicted; when the loader fails the
 * record answers, an expired one too if useExpiredDataIfLoaderNotAvailable. A ResponseBody is
 * kept as its bytes.
 */
public class RxCache {
    private final File directory;
    private final GsonSpeaker speaker;
    private final boolean useExpiredData;

    private RxCache(File directory, GsonSpeaker speaker, boolean useExpiredData) {
        this.directory = directory;
        this.speaker = speaker;
        this.useExpiredData = useExpiredData;
    }

    public static class Builder {
        private boolean useExpiredData;

        public Builder useExpiredDataIfLoaderNotAvailable(boolean useExpiredData) {
            this.useExpiredData = useExpiredData;
            return this;
        }

        public RxCache persistence(File cacheDirectory, GsonSpeaker speaker) {
            return new RxCache(cacheDirectory, speaker, useExpiredData);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T using(Class<T> providers) {
        return (T) Proxy.newProxyInstance(providers.getClassLoader(), new Class<?>[]{providers},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return provide(method, args);
                    }
                });
    }

    /** What is written to disk: when it was kept, and the data as JSON. */
    private static class Record {
        long savedAt;
        String json;
    }

    /** A ResponseBody as it is kept. */
    private static class Body {
        String contentType;
        String base64;
    }

    private Observable<Reply<Object>> provide(Method method, Object[] args) {
        Observable<Object> loader = null;
        Object key = "";
        boolean evict = false;
        // Only DynamicKey and EvictDynamicKey arguments are read here, so this stub ignores
        // RxCache's DynamicKeyGroup and EvictProvider arguments.
        for (Object arg : args) {
            if (arg instanceof Observable) {
                loader = (Observable<Object>) arg;
            } else if (arg instanceof DynamicKey) {
                key = ((DynamicKey) arg).getDynamicKey();
            } else if (arg instanceof EvictDynamicKey) {
                evict = ((EvictDynamicKey) arg).evict();
            }
        }
        // Observable<Reply<X>>: X is the type of the data
        Type replyType = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
        final Type dataType = ((ParameterizedType) replyType).getActualTypeArguments()[0];
        LifeCache life = method.getAnnotation(LifeCache.class);
        final long lifeMillis = life == null ? Long.MAX_VALUE : life.timeUnit().toMillis(life.duration());
        final File file = new File(directory, method.getName() + "$" + String.valueOf(key).replaceAll("[^A-Za-z0-9_.-]", "_"));
        final Observable<Object> load = loader;
        final boolean skipRecord = evict;
        return Observable.defer(new Callable<ObservableSource<Reply<Object>>>() {
            @Override
            public ObservableSource<Reply<Object>> call() {
                // Only the disk file is read here; RxCache itself keeps a memory layer above disk,
                // which this stub lacks.
                final Record kept = read(file);
                final boolean fresh = kept != null && System.currentTimeMillis() - kept.savedAt < lifeMillis;
                if (fresh && !skipRecord) {
                    return Observable.just(new Reply<Object>(fromJson(kept.json, dataType)));
                }
                return load.map(new Function<Object, Reply<Object>>() {
                    @Override
                    public Reply<Object> apply(Object data) throws Exception {
                        Record record = new Record();
                        record.savedAt = System.currentTimeMillis();
                        record.json = toJson(data);
                        write(file, speaker.toJson(record));
                        return new Reply<Object>(fromJson(record.json, dataType));
                    }
                }).onErrorResumeNext(new Function<Throwable, ObservableSource<Reply<Object>>>() {
                    @Override
                    public ObservableSource<Reply<Object>> apply(Throwable error) {
                        if (kept != null && (fresh || useExpiredData)) {
                            return Observable.just(new Reply<Object>(fromJson(kept.json, dataType)));
                        }
                        return Observable.error(error);
                    }
                });
            }
        });
    }

    private String toJson(Object data) throws IOException {
        if (data instanceof ResponseBody) {
            ResponseBody body = (ResponseBody) data;
            Body kept = new Body();
            kept.contentType = body.contentType() == null ? null : body.contentType().toString();
            kept.base64 = Base64.encodeToString(body.bytes(), Base64.NO_WRAP);
            data = kept;
        }
        return speaker.toJson(data);
    }

    private Object fromJson(String json, Type type) {
        if (type == ResponseBody.class) {
            Body kept = speaker.fromJson(json, Body.class);
            return ResponseBody.create(kept.contentType == null ? null : MediaType.parse(kept.contentType),
                    Base64.decode(kept.base64, Base64.NO_WRAP));
        }
        return speaker.fromJson(json, type);
    }

    private Record read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int n = 0;
            while (n < bytes.length) {
                int read = in.read(bytes, n, bytes.length - n);
                if (read < 0) {
                    break;
                }
                n += read;
            }
            return speaker.fromJson(new String(bytes, 0, n, "UTF-8"), Record.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Files are written here with no size limit, unlike RxCache, which caps its disk use through
     * setMaxMBPersistenceCache.
     */
    private void write(File file, String json) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes("UTF-8"));
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("can't write " + file);
        }
    }
}
