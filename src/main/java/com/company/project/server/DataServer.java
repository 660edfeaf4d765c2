/*
 * Sends HTTP requests through one shared OkHttp client and turns the JSON replies into result
 * objects with Gson. Most synchronous calls prefix a relative path with the base URL from
 * getAPIUrl, choose a body style in responseSync from the TYPE_ constants, and block on execute.
 * They then read the body as a string and pass it to getResultModel or getResultListModel, which
 * build a parameterized type so Gson fills the data with clazz instances. The asynchronous methods
 * take a full URL and report through an OkHttp Callback, and cancellation works on the same
 * client's dispatcher.
 */
package com.company.project.server;

import android.content.Context;
import android.util.Log;

import com.company.project.global.JiMiResult;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.interceptor.HttpInterceptor;
import com.company.project.model.jimimodel.UpFile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DataServer {
    private static final String TAG = "DataServer";

    private OkHttpClient mOkHttpClient;

    /**
     * Exposes the shared client so other code can issue calls that share its timeouts, interceptor
     * and dispatcher.
     */
    public OkHttpClient getmOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Request styles read by responseSync; any value other than 0, 1 or 3 falls through to the
     * JSON post with no media type.
     */
    public static final int TYPE_GET = 0;
    public static final int TYPE_POST_JSON = 1;
    public static final int TYPE_POST_JSON_NO_HEAD = 2;
    public static final int TYPE_POST_FORM = 3;

    public final static MediaType MEDIA_URLENCODED = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    public final static MediaType MEDIA_JSON = MediaType.parse("application/json;charset=utf-8");

    private Context mContext;

    /**
     * Volatile so a thread that reads a non-null reference also sees the fully built instance
     * during double-checked locking.
     */
    private static volatile DataServer mInstance;

    /**
     * Each instance owns its own client with 60-second connect, read and write timeouts and the
     * HttpInterceptor on every call; the constructor is public, so instances made directly do not
     * share getInstance's client or dispatcher.
     */
    public DataServer(Context context) {
        Log.d("初始化" + TAG, context.getPackageName());
        mContext = context;
        mOkHttpClient = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new HttpInterceptor())
                .build();
    }

    /**
     * The unlocked read skips the lock once the instance exists, and the second read under the
     * lock stops two threads from both creating it. The application context is stored so the
     * singleton does not hold the caller's Context; context arguments on later calls are ignored.
     */
    public static DataServer getInstance(Context context) {
        DataServer inst = mInstance;
        if (inst == null) {
            synchronized (DataServer.class) {
                inst = mInstance;
                if (inst == null) {
                    inst = new DataServer(context.getApplicationContext());
                    mInstance = inst;
                }
            }
        }
        return inst;
    }

    /**
     * Blocks until the whole reply is read, so on Android it must run off the main thread;
     * ResponseBody.string() reads and closes the body, so the response cannot be read again.
     */
    public String requestSync(String url, int type, String json, Map<String, String> map) throws Exception {
        Response response = responseSync(url, type, json, map);
        return response.body().string();
    }

    private String getAPIUrl() {
        // The base URL can be overridden with the system property api.url; paths are joined by
        // plain concatenation, so "user/list" is appended directly after the default base, and a
        // path with a leading slash would give a double slash.
        return System.getProperty("api.url", "https://api.fleet-portal.example/");
    }

    /**
     * Only TYPE_POST_FORM uses map and only the JSON types use json; GET ignores both.
     */
    private Response responseSync(String url, int type, String json, Map<String, String> map) throws Exception {
        Response response = null;
        if (type == TYPE_GET) {
            response = getSync(getAPIUrl() + url);
        } else if (type == TYPE_POST_JSON) {
            response = postSync(getAPIUrl() + url, json);
        } else if (type == TYPE_POST_FORM) {
            response = postFormBody(getAPIUrl() + url, map);
        } else {
            response = postSyncNoHead(getAPIUrl() + url, json);
        }
        return response;
    }

    /**
     * The map is null here, so TYPE_POST_FORM sends the placeholder form field; the cast to T is
     * unchecked, so a wrong clazz shows up only where the caller uses the value.
     */
    public <T> T resultModelSync(String url, int type, String json, Class<?> clazz) throws Exception {
        String body = responseSync(url, type, json, null).body().string();
        return (T) getResultModel(body, clazz).getData();
    }

    public <T> List<T> resultModelListSync(String url, int type, String json, Class<?> clazz) throws Exception {
        String body = responseSync(url, type, json, null).body().string();
        return getResultListModel(body, clazz).getData();
    }

    //同步请求服务器
    private Response postSync(String url, String json) throws IOException {
        // Unlike postSyncNoHead, the body carries the JSON media type, so OkHttp sends a
        // Content-Type header for it.
        RequestBody requestBody = RequestBody.create(MEDIA_JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        return mOkHttpClient.newCall(request).execute();
    }

    //同步请求服务器
    private Response postSyncNoHead(String url, String json) throws IOException {
        // A null media type means the body is sent with no Content-Type header.
        RequestBody requestBody = RequestBody.create(null, json);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        return mOkHttpClient.newCall(request).execute();
    }

    private Response postFormBody(String url, Map<String, String> map) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();   //创建表单请求体
        // A null or empty map still produces a non-empty form holding the single field 1=1.
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        } else {
            formBuilder.add("1", "1");
        }
        RequestBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();
        return mOkHttpClient.newCall(request).execute();
    }

    private Response getSync(String url) throws IOException {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        return mOkHttpClient.newCall(request).execute();
    }

    /**
     * Cancels the queued and running calls of every caller that shares this client, not only calls
     * started from this class.
     */
    public void cancelAll() {
        mOkHttpClient.dispatcher().cancelAll();
    }

    /**
     * Holds the dispatcher's lock while both lists are walked, so calls do not move between queued
     * and running mid-scan; tag must be non-null because equals is called on it.
     */
    public void cancelByTag(Object tag) {
        Dispatcher dispatcher = mOkHttpClient.dispatcher();
        synchronized (dispatcher) {
            for (Call call : dispatcher.queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : dispatcher.runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * 异步的POST请求，结果交给callback处理
     */
    public void postAsync(String url, String jsonString, final Callback callback) throws Exception {
        // The url is used as given, without getAPIUrl, and the callback runs on an OkHttp worker
        // thread rather than the caller's thread.
        RequestBody requestBody = RequestBody.create(MEDIA_JSON, jsonString);
        final Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * 异步的GET请求
     */
    public void getAsync(String url, final Callback callback) throws Exception {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        mOkHttpClient.newCall(request).enqueue(callback);
    }

    //上传文件
    public ResultJson uploadFile(String url, String path, Class clazz) throws Exception {
        // The file goes under the part name file1 with its own file name; after parsing, the data
        // is replaced with an empty string, so callers get only the rest of the result.
        File file = new File(path);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM)
                .addFormDataPart("file1", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder()
                .post(builder.build())
                .url(getAPIUrl() + url)
                .build();
        String body = mOkHttpClient.newCall(request).execute().body().string();
        ResultJson result = getResultModel(body, clazz);
        result.setData("");
        return result;
    }

    //上传多个文件
    public ResultJson uploadFile(String url, String id, List<String> pathes, Class clazz) throws Exception {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM).addFormDataPart("id", id);

        if (pathes != null && pathes.size() > 0) {
            // Parts are numbered from 1 in list order, so two paths give the parts file1 and
            // file2; a null or empty list sends only the id field.
            int index = 1;
            for (String path : pathes) {
                File file = new File(path);
                builder.addFormDataPart("file" + index, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                index++;
            }
        }
        Request request = new Request.Builder()
                .post(builder.build())
                .url(getAPIUrl() + url)
                .build();
        String body = mOkHttpClient.newCall(request).execute().body().string();
        return getResultModel(body, clazz);
    }

    //上传多个文件
    public ResultJson uploadDeviceInstallFile(String url, String shipNo, List<UpFile> upFiles, Class clazz) throws Exception {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM).addFormDataPart("shipNo", shipNo);

        if (upFiles != null && upFiles.size() > 0) {
            int index = 1;
            for (UpFile upFile : upFiles) {
                File file = new File(upFile.getPath());
                // The uploaded file name is the UpFile name followed directly by the on-disk name,
                // so "front" and "a.jpg" give "fronta.jpg".
                builder.addFormDataPart("file" + index, upFile.getName() + file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                index++;
            }
        }
        Request request = new Request.Builder()
                .post(builder.build())
                .url(getAPIUrl() + url)
                .build();
        String body = mOkHttpClient.newCall(request).execute().body().string();
        return getResultModel(body, clazz);
    }

    public ResultJson postResultSync(String url, String jsonString, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_POST_JSON, jsonString, null);
        return getResultModel(json, clazz);
    }

    public ResultJson postResultSyncNoHead(String url, String jsonString, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_POST_JSON_NO_HEAD, jsonString, null);
        return getResultModel(json, clazz);
    }

    public ResultJson postResultSyncForm(String url, Map<String, String> params, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_POST_FORM, "", params);
        return getResultModel(json, clazz);
    }

    /**
     * encodedForm is sent as the raw body with the URL-encoded media type, so it must already be
     * encoded, for example "a=1&b=2".
     */
    public ResultJson postResultSyncKeyValue(String url, String encodedForm, Class<?> clazz) throws Exception {
        // Skips responseSync and calls postSyncKeyValue directly, which still prefixes getAPIUrl.
        String body = postSyncKeyValue(url, encodedForm).body().string();
        return getResultModel(body, clazz);
    }

    public ResultListJson postResultListSyncKeyValue(String url, String encodedForm, Class<?> clazz) throws Exception {
        String body = postSyncKeyValue(url, encodedForm).body().string();
        return getResultListModel(body, clazz);
    }

    public ResultListJson postResultListSync(String url, String jsonString, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_POST_JSON, jsonString, null);
        return getResultListModel(json, clazz);
    }

    public ResultListJson postResultListSyncNoHead(String url, String jsonString, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_POST_JSON_NO_HEAD, jsonString, null);
        return getResultListModel(json, clazz);
    }

    public ResultJson getResultSync(String url, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_GET, "", null);
        return getResultModel(json, clazz);
    }

    public ResultListJson getResultListSync(String url, Class<?> clazz) throws Exception {
        String json = requestSync(url, TYPE_GET, "", null);
        return getResultListModel(json, clazz);
    }

    /**
     * A new Gson is built on each call with the date pattern yyyy-MM-dd HH:mm:ss, so dates in
     * other formats fail to parse.
     */
    public static ResultListJson getResultListModel(String json, Class<?> clazz) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Type type = type(ResultListJson.class, clazz);
        return gson.fromJson(json, type);
    }

    public static ResultJson getResultModel(String json, Class<?> clazz) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Type type = type(ResultJson.class, clazz);
        return gson.fromJson(json, type);
    }

    public static JiMiResult getJiMiResultModel(String json, Class<?> clazz) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        Type type = type(JiMiResult.class, clazz);
        return gson.fromJson(json, type);
    }

    /**
     * Builds the ParameterizedType raw<args>, so type(ResultJson.class, User.class) stands for
     * ResultJson<User> and lets Gson bind the generic data to the given class; a null owner marks
     * a top-level type.
     */
    static ParameterizedType type(final Class raw, final Type... args) {
        return new ParameterizedType() {
            public Type getRawType() {
                return raw;
            }

            public Type[] getActualTypeArguments() {
                return args;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }

    public Response postSyncKeyValue(String url, String encodedForm) throws Exception {
        // The string is sent unchanged, so it must already be URL-encoded.
        RequestBody requestBody = RequestBody.create(MEDIA_URLENCODED, encodedForm);
        Request request = new Request.Builder().url(getAPIUrl() + url).post(requestBody).build();
        return mOkHttpClient.newCall(request).execute();
    }

}
