/*
 * Callbacks for one asynchronous request, told apart by request code: a background step builds a
 * result, then success or failure reports it.
 */
package com.company.project.server.network.async;

/**
 * 异步请求的回调：doInBackground 在工作线程执行，onSuccess / onFailure 回到主线程
 */
public interface OnDataListener {

    Object doInBackground(int requestCode, String parameter) throws Exception;

    void onSuccess(int requestCode, Object result);

    void onFailure(int requestCode, int state, Object result);
}
