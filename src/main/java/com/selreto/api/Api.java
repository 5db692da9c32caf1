/*
 * Sends backend requests through OkHttp. newCallBuilder starts a Call.Builder on the environment's
 * base URL, the caller sets path, method and body, then build and execute send the request. Each
 * running Call stays in the shared calls list from execute until its result is posted or it is
 * cancelled, which lets cancel(tag) find it. OkHttp's callback turns the answer into a Result, and
 * deliver posts it to the main-thread Handler. The Callback's type argument picks the type Moshi
 * decodes into.
 */
package com.selreto.api;

import android.os.Handler;
import android.os.Looper;

import com.selreto.client.BuildConfig;
import com.selreto.util.EnvironmentManager;
import com.selreto.util.OAuthManager;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Calls the backend of the current environment. Work runs on OkHttp's threads; callbacks run later
 * on the main thread, and never once their call is cancelled.
 */
public class Api {

    /**
     * Full timestamp with a numeric zone offset such as +0200. Locale.US keeps the output
     * independent of the device language.
     */
    public static final DateFormat DATE_FORMAT = new ConcurrentDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    /**
     * Date only. It is shared statically too, so it uses the same synchronized subclass.
     */
    public static final DateFormat DATE_SHORT_FORMAT = new ConcurrentDateFormat("yyyy-MM-dd");

    private final OkHttpClient httpClient;
    private final OAuthManager oauthManager;
    private final Moshi moshi;
    private final EnvironmentManager environmentManager;
    /**
     * Bound to the main looper, so every callback runs on the UI thread.
     */
    private final Handler handler;
    /**
     * Guarded by synchronizing on the list itself. It holds each call between execute and either
     * delivery or cancellation.
     */
    private final List<Call> calls;

    public Api(OkHttpClient httpClient, OAuthManager oauthManager, Moshi moshi, EnvironmentManager environmentManager) {
        this.httpClient = httpClient;
        this.oauthManager = oauthManager;
        this.moshi = moshi;
        this.environmentManager = environmentManager;
        handler = new Handler(Looper.getMainLooper());
        calls = new ArrayList<>();
    }

    public Call.Builder newCallBuilder() {
        // Any environment other than DEV uses the production URL. The choice is made per builder,
        // so an environment switch only affects calls built afterward.
        String baseUrl = environmentManager.get() == EnvironmentManager.Environment.DEV ? BuildConfig.API_URL_DEV : BuildConfig.API_URL_PROD;
        return new Call.Builder(this, HttpUrl.get(baseUrl).newBuilder());
    }

    /**
     * Cancels every running call with this tag.
     */
    public void cancel(Object tag) {
        // Matching is by identity, so only the very same tag object cancels a call, and a null tag
        // matches every untagged call. Cancelling is done after the loop because Call.cancel
        // removes the call from this list, which would break the iteration.
        List<Call> tagged = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.tag == tag) {
                    tagged.add(call);
                }
            }
        }
        for (Call call : tagged) {
            call.cancel();
        }
    }

    public static class Call<T> {

        private final Api api;
        private final Request.Builder request;
        private final boolean authenticated;
        private final Object tag;
        private final int[] expectedStatusCodes;
        /**
         * Volatile because cancel may run on any thread while deliver reads the flag on the main
         * thread.
         */
        private volatile boolean cancelled;
        /**
         * Set under the Call's own lock, so either cancel sees it and aborts it, or execute sees
         * cancelled and never creates it.
         */
        private okhttp3.Call httpCall;

        private Call(Builder builder) {
            api = builder.api;
            // The URL is fixed here from the URL builder's current state; method and body still
            // come from the builder's request.
            request = builder.request.url(builder.url.build());
            authenticated = builder.authenticated;
            tag = builder.tag;
            expectedStatusCodes = builder.expectedStatusCodes;
        }

        /**
         * Sends the request and ignores the answer.
         */
        public void execute() {
            execute(null);
        }

        /**
         * T is the type argument of the callback's class; Void reads no body. A status outside the
         * expected ones sets result.exception. Bodies of other statuses stay in result.responseBody.
         */
        public void execute(final Callback<T> callback) {
            // Reads T from the callback's generic superclass, so the callback must be a subclass
            // naming a concrete type, such as new Callback<Offer>() {}. A callback whose
            // superclass carries no type argument fails this cast. With no callback, Void means
            // the body is never decoded.
            final Type type = callback != null ? ((ParameterizedType) callback.getClass().getGenericSuperclass()).getActualTypeArguments()[0] : Void.class;
            // An authenticated call without a token is sent with no Authorization header rather
            // than refused.
            String token = authenticated ? api.oauthManager.getAccessToken() : null;
            if (token != null) {
                request.header("Authorization", "Bearer " + token);
            }
            // Checked under the same lock that cancel uses, so a call cancelled before execute
            // never reaches the network.
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                httpCall = api.httpClient.newCall(request.build());
            }
            // Registered only after the HTTP call exists, so a cancel(tag) that finds the call
            // also has something to abort.
            synchronized (api.calls) {
                api.calls.add(this);
            }
            httpCall.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException exception) {
                    // No HTTP answer arrived, so response and responseBody stay null.
                    Result<T> result = new Result<>();
                    result.exception = exception;
                    deliver(callback, result);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    Result<T> result = new Result<>();
                    result.response = response;
                    try {
                        // The whole body is buffered, so callers can still read it for statuses
                        // that are not expected.
                        result.responseBody = response.body().bytes();
                        // Example: with expected codes {200, 204}, a 204 with an empty body leaves
                        // data null and no exception, while a 404 sets the exception. If 404 were
                        // expected, it is not decoded because it is not 2xx, so data stays null
                        // without an exception.
                        if (!isExpected(response.code())) {
                            result.exception = new IOException("Unexpected status code " + response.code() + " for " + call.request().url());
                        } else if (response.isSuccessful() && type != Void.class && result.responseBody.length > 0) {
                            // The body is decoded as UTF-8 JSON. Moshi's data errors are
                            // RuntimeExceptions and are caught below, like I/O errors.
                            result.data = api.moshi.<T>adapter(type).fromJson(new String(result.responseBody, "UTF-8"));
                        }
                    } catch (IOException | RuntimeException exception) {
                        result.exception = exception;
                    } finally {
                        // Closing releases the connection; the bytes have already been copied.
                        response.close();
                    }
                    // Posted even after a cancel; deliver decides on the main thread whether the
                    // callback runs.
                    deliver(callback, result);
                }
            });
        }

        /**
         * Harmless on a call that has finished or not started; a cancelled call delivers nothing.
         */
        public void cancel() {
            // httpCall is read under the lock, then cancelled outside it.
            okhttp3.Call running;
            synchronized (this) {
                cancelled = true;
                running = httpCall;
            }
            if (running != null) {
                running.cancel();
            }
            // Unregisters the call at once, so a later cancel(tag) no longer sees it.
            forget();
        }

        private boolean isExpected(int code) {
            for (int expected : expectedStatusCodes) {
                if (expected == code) {
                    return true;
                }
            }
            return false;
        }

        private void deliver(final Callback<T> callback, final Result<T> result) {
            api.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removal happens on the main thread whether or not the callback runs.
                    forget();
                    // Checked again here because a cancel can land between the response arriving
                    // and this posted runnable running.
                    if (!cancelled && callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }

        private void forget() {
            synchronized (api.calls) {
                api.calls.remove(this);
            }
        }

        public static class Builder {

            private final Api api;
            private final HttpUrl.Builder url;
            private final Request.Builder request;
            private boolean authenticated;
            private Object tag;
            private int[] expectedStatusCodes;

            private Builder(Api api, HttpUrl.Builder url) {
                this.api = api;
                this.url = url;
                request = new Request.Builder();
                // Defaults: calls are authenticated and only 200 counts as expected.
                authenticated = true;
                expectedStatusCodes = new int[] {200};
            }

            /**
             * Always the same builder, already holding the environment's base URL.
             */
            public HttpUrl.Builder url() {
                return url;
            }

            /**
             * Only the method and body are set here; the URL and headers are set by the call.
             */
            public Request.Builder request() {
                return request;
            }

            public Builder authenticated(boolean authenticated) {
                this.authenticated = authenticated;
                return this;
            }

            public Builder tag(Object tag) {
                this.tag = tag;
                return this;
            }

            /**
             * Replaces the defaults rather than adding to them, so pass 200 too if it is still
             * wanted. With no arguments, every status is unexpected.
             */
            public Builder expectedStatusCode(int... expectedStatusCodes) {
                this.expectedStatusCodes = expectedStatusCodes;
                return this;
            }

            /**
             * Returns a raw Call; its T comes from the callback passed to execute.
             */
            public Call build() {
                return new Call(this);
            }
        }
    }

    public static abstract class Callback<T> {
        /**
         * Called at most once per execute, on the main thread. Whenever exception is set, data is
         * null.
         */
        protected abstract void onResult(Result<T> result);
    }

    /**
     * response is null when no HTTP answer arrived.
     */
    public static class Result<T> {
        /**
         * Null for Void, empty bodies, expected statuses outside 2xx, and any failure.
         */
        public T data;
        public Throwable exception;
        public Response response;
        /**
         * Raw bytes of whatever status came back, when the body could be read.
         */
        public byte[] responseBody;
    }

    /**
     * A SimpleDateFormat that parallel parses and formats may share.
     */
    private static class ConcurrentDateFormat extends SimpleDateFormat {

        ConcurrentDateFormat(String pattern) {
            super(pattern, Locale.US);
        }

        @Override
        public synchronized StringBuffer format(Date date, StringBuffer buffer, FieldPosition position) {
            return super.format(date, buffer, position);
        }

        @Override
        public synchronized Date parse(String source, ParsePosition position) {
            return super.parse(source, position);
        }
    }
}
