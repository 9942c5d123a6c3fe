package com.seltetor.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.seltetor.config.AppConfig;
import com.seltetor.managers.CacheManager;
import com.seltetor.utils.SharePersistent;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common ground of the *API classes: one BaseApiHttpClient per application (each client owns a
 * Volley queue and its threads), URLs under AppConfig's base URL, the headers that name the
 * client (property) and this device, and the Gson parsing of each answer into a ModelResult.
 * Error answers reach the callback as their status and body text.
 */
abstract class BaseAPI {

    /**
     * Compared by identity with the application context; a different context gets a new client and
     * its own queue.
     */
    private static BaseApiHttpClient sharedClient;
    private static Context sharedClientContext;

    protected final Context context;
    protected final BaseApiHttpClient client;
    protected final Gson gson = new Gson();

    BaseAPI(Context context) {
        // Kept as the application context, so passing an Activity still reuses the shared client
        // and holds no Activity.
        this.context = context.getApplicationContext();
        client = sharedClient(this.context);
        String clientName = AppConfig.getInstance().getClientName();
        // Set on the shared client, so the latest construction's client name applies to every
        // later request, from older instances too.
        client.addHeader("ClientName", clientName == null ? "" : clientName);
        // Read at construction only; a token saved later is sent only after another *API object is
        // built.
        client.addHeader("DeviceToken", SharePersistent.getInstance().get(this.context, SharePersistent.DEVICE_TOKEN));
    }

    /**
     * Synchronized so two threads building their first API objects cannot create two clients.
     */
    private static synchronized BaseApiHttpClient sharedClient(Context appContext) {
        if (sharedClient == null || sharedClientContext != appContext) {
            sharedClient = new BaseApiHttpClient(appContext);
            sharedClientContext = appContext;
        }
        return sharedClient;
    }

    protected String url(String path) {
        // The path is appended as is, so the base URL must end with "/".
        return AppConfig.getInstance().getBaseUrl() + path;
    }

    /** A mutable map of the given name/value pairs; null values are sent as empty text. */
    protected static HashMap<String, String> params(Object... namesAndValues) {
        // An odd trailing name is dropped: params("A", 1, "B") gives {A=1}. A repeated name keeps
        // its last value. Booleans become "true" or "false".
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            map.put(String.valueOf(namesAndValues[i]), value == null ? "" : String.valueOf(value));
        }
        return map;
    }

    /** The fields of a model, by their JSON names, as a JSON request body. */
    protected HashMap modelToMap(Object model) {
        // Gson drops null fields and reads numbers back as Double, so an int field 5 is sent as
        // 5.0.
        return gson.fromJson(gson.toJson(model), HashMap.class);
    }

    /**
     * GET answered from the cache when the same request (for the same client) was answered
     * before; otherwise from the server, whose answer is then stored. CacheManager.clearCache
     * forgets them all.
     */
    protected void getWithCache(String path, HashMap<String, String> params, final GDHttpResponseHandler handler) {
        // Client name, path and the params' text, e.g. "demo Property null"; a null client name
        // makes the key start with "null".
        final String key = AppConfig.getInstance().getClientName() + " " + path + " " + params;
        final String cached = CacheManager.get(context, key);
        if (cached != null) {
            // Delivered on the main looper, as Volley delivers a fetched answer.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(cached);
                }
            });
            return;
        }
        // Only successful answers are stored; a failure is passed on uncached, so the next call
        // asks the server again.
        client.get(url(path), params, new GDHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                CacheManager.put(context, key, response);
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, byte[] responseBody) {
                handler.onFailure(statusCode, responseBody);
            }
        });
    }

    /** Answers parsed into one model of the given class, delivered through getObj. */
    protected GDHttpResponseHandler objectAnswer(final HttpCallback callback, final Class<?> type) {
        return new Answer(callback) {
            @Override
            ModelResult parse(String text) {
                // Empty text gives a null obj. Malformed text makes Gson throw from onSuccess; it
                // is not turned into onFailure.
                return new ModelResult(gson.fromJson(text, type), null, null);
            }
        };
    }

    /** Answers parsed into a list of models of the given class, delivered through getList. */
    protected GDHttpResponseHandler listAnswer(final HttpCallback callback, final Class<?> elementType) {
        // The parameterized type keeps the element class; a plain List would yield Gson's map
        // objects instead of models.
        final Type listType = TypeToken.getParameterized(List.class, elementType).getType();
        return new Answer(callback) {
            @Override
            ModelResult parse(String text) {
                return new ModelResult(null, (List) gson.fromJson(text, listType), null);
            }
        };
    }

    /** Answers parsed into a map of models keyed by name, delivered through getMap. */
    protected GDHttpResponseHandler mapAnswer(final HttpCallback callback, final Class<?> valueType) {
        // Keys are the JSON object's names; the values are parsed as valueType.
        final Type mapType = TypeToken.getParameterized(Map.class, String.class, valueType).getType();
        return new Answer(callback) {
            @Override
            ModelResult parse(String text) {
                return new ModelResult(null, null, (Map) gson.fromJson(text, mapType));
            }
        };
    }

    private abstract static class Answer implements GDHttpResponseHandler {
        private final HttpCallback callback;

        Answer(HttpCallback callback) {
            this.callback = callback;
        }

        abstract ModelResult parse(String text);

        @Override
        public void onSuccess(String response) {
            // Some callers pass no callback (they do not use the answer).
            if (callback != null) {
                // With no callback the answer is not parsed either.
                callback.onSuccess(parse(response));
            }
        }

        @Override
        public void onFailure(int statusCode, byte[] responseBody) {
            if (callback != null) {
                // A missing body (no answer) becomes empty text; the body is read as UTF-8.
                callback.onFailure(statusCode, responseBody == null ? "" : new String(responseBody, StandardCharsets.UTF_8));
            }
        }
    }
}
