/*
 * OkHttp interceptor that times each call around chain.proceed and logs its method, URL, status
 * and elapsed milliseconds at debug level.
 */
package com.company.project.interceptor;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 打印每个请求的地址、耗时和返回码
 */
public class HttpInterceptor implements Interceptor {
    private static final String TAG = "HttpInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long start = System.currentTimeMillis();
        Response response = chain.proceed(request);
        // This runs only after proceed returns, so a call that throws is never logged.
        Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " (" + (System.currentTimeMillis() - start) + "ms)");
        return response;
    }
}
