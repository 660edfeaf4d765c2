/*
 * Shows a document inside SuperFileView2, reading it from a cache on external storage or
 * downloading it there first. Callers start it through show(), whose extras init reads back. init
 * stores the url in the filePath field and asks the view to show, and the view's path callback
 * runs getFilePathAndShowFile. A cache hit goes straight to displayFile; a miss starts
 * downLoadFromNet, whose OkHttp callbacks write the file and then move to the UI thread to close
 * the loading dialog and either display the file or toast an error. The cache file name is built
 * from the url alone.
 */
package com.company.project.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ProjectApplication;
import com.company.project.server.DataServer;
import com.company.project.utils.Md5Tool;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.SuperFileView2;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class TBSActivity extends BaseActivity {

    private String TAG = "TBSActivity";
    SuperFileView2 mSuperFileView;
    String noticeId;
    /**
     * Remote url of the document, set by setFilePath from the path extra; it serves both as the
     * download url and as the input for the cache file name.
     */
    String filePath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t_b_s);
        // 初始化 X5 环境
        if (!QbSdk.isTbsCoreInited()|| !QbSdk.getIsInitX5Environment()){
            // Passing a null callback means nothing here waits for initialisation to finish, so
            // displayFile checks readiness again before showing.
            QbSdk.initX5Environment(getApplicationContext(), null);
        }

        init();
    }

    public void init(){
        mSuperFileView = (SuperFileView2)findViewById(R.id.mSuperFileView);
        // The view calls this listener when it needs the file; getFilePathAndShowFile then reads
        // the url from the field, not from the view.
        mSuperFileView.setOnGetFilePathListener(new SuperFileView2.OnGetFilePathListener() {
            @Override
            public void onGetFilePath(SuperFileView2 mSuperFileView2) {
                getFilePathAndShowFile(mSuperFileView2);
            }
        });

        Intent intent = getIntent();
        // This local shadows the field. Only setFilePath writes the field, and it is skipped for
        // an empty extra, which leaves the field null.
        String filePath = intent.getStringExtra("path");
        String title = intent.getStringExtra("title");
        noticeId = intent.getStringExtra("noticeId");
        setTitle(title);
        if (!TextUtils.isEmpty(filePath)){
            setFilePath(filePath);
        }
        // A missing or empty noticeId is replaced with TEST.
        if (TextUtils.isEmpty(noticeId)) {
            noticeId = "TEST";
        }
        //加载显示文件，会自动判断本地是否有缓存文件
        mSuperFileView.show();
    }
    /**
     * 优先判断本地是否有文件缓存，若有则直接展示，否则加载网络文件并显示
     * @param mSuperFileView2
     */
    private void getFilePathAndShowFile(final SuperFileView2 mSuperFileView2){
        // The cache lookup and the download both read the filePath field, so the same url yields
        // the same cache file in both steps.
        String filePath=getFilePath();
        File file=getCacheFile(filePath);
        if(file.exists()){
//            已有缓存就直接显示
            displayFile(file);
        }else{
            // The dialog opened here is closed in the download callbacks on success, failure or
            // exception; each close is skipped if the activity is finishing.
            LoadDialog.show(this);
            //不存在就下载
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downLoadFromNet(getFilePath(), mSuperFileView2);
                }
            }).start();
        }
    }

    private void displayFile(File mFile){
        // X5 内核就绪时加载显示文件，否则提示预览失败
        if(QbSdk.isTbsCoreInited()&& QbSdk.getIsInitX5Environment()){
            mSuperFileView.displayFile(mFile);
        }else {
            NToast.shortToast(this, "文件预览失败");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "FileDisplayActivity-->onDestroy");
        // The null check covers destruction before init assigned the view.
        if(mSuperFileView!=null){
            mSuperFileView.onStopDisplay();
        }
    }

    /**
     * Builds the launch intent. The keys noticeId, path and title must match the ones init reads.
     */
    public static void show(Context con,String noticeId,String title,String filePath){
        Intent intent = new Intent(con,TBSActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("noticeId",noticeId);
        bundle.putString("path",filePath);
        bundle.putString("title",title);
        intent.putExtras(bundle);
        con.startActivity(intent);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    private String getFilePath() {
        return filePath;
    }
    /**
     * 下载文件
     * @param url
     * @param superFileView
     */
    private void downLoadFromNet(final String url, final SuperFileView2 superFileView){
        // An existing zero-length file is deleted and the method returns without starting a
        // request.
        File cacheFile = getCacheFile(url);
        //删除空文件
        if (cacheFile.exists()) {
            if (cacheFile.length() <= 0) {
                Log.d(TAG, "删除空文件！！");
                cacheFile.delete();
                return;
            }
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        // The request goes through the OkHttp client held by the DataServer instance.
        DataServer.getInstance(ProjectApplication.getInstance()).getmOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.d(TAG, "文件下载失败");
                // The path is rebuilt from the url, so any file left there by this attempt is
                // removed and is not later taken as a cache hit.
                File cacheFile = getCacheFile(url);
                //下载失败删除原文件
                if (cacheFile.exists()) {
                    Log.d(TAG, "删除下载失败文件");
                    cacheFile.delete();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isFinishing keeps the dialog and toast from being touched for an
                        // activity that is closing.
                        if (!isFinishing()) {
                            LoadDialog.dismiss(TBSActivity.this);
                            NToast.shortToast(TBSActivity.this, "文件下载失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //将响应数据转化为输入流数据
                Log.d(TAG, "下载文件-->onResponse");
                InputStream inputStream = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                // 下载的缓存文件
                File file = null;
                try {
                    // The stream is read in 2048-byte chunks and written straight to the cache
                    // file. A stream that fails midway leaves a partial file, which is deleted below
                    // so it never counts as a cache hit.
                    inputStream = response.body().byteStream();
                    // An error status is a failed download: nothing is cached or shown.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength feeds only the logged progress. For example, 4096 bytes read
                    // of 8192 gives (int)(4096 * 1.0f / 8192 * 100) = 50.
                    long total = response.body().contentLength();
                    // The directory is created before the file because createNewFile needs the
                    // parent to exist.
                    File cacheDir = getCacheDir(url);
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                        Log.d(TAG, "创建缓存目录： " + cacheDir.toString());
                    }
                    file = getCacheFile(url);
                    Log.d(TAG, "创建缓存文件： " + file.toString());
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    long sum = 0;
                    // A new FileOutputStream truncates any existing content, so each write starts
                    // from an empty file.
                    fos = new FileOutputStream(file);
                    while ((len = inputStream.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        Log.d(TAG, "写入缓存文件" + file.getName() + "进度: " + progress);
                    }
                    fos.flush();
                    // 下载完成
                    Log.d(TAG, "文件下载成功,准备展示文件。");
                    final File finalFile = file;
                    //在主线程里展示文件
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                LoadDialog.dismiss(TBSActivity.this);
                                if (superFileView != null) {
                                    displayFile(finalFile);
                                }

                            }
                        }
                    });

                } catch (final Exception e) {
                    // file is still null if the failure came before getCacheFile ran, as with an
                    // error status, and then nothing is deleted.
                    if (file != null) {
                        file.delete();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                LoadDialog.dismiss(TBSActivity.this);
                                NToast.shortToast(TBSActivity.this, "文件异常");
                            }
                        }
                    });
                    Log.d(TAG, "文件下载异常 = " + e.toString());
                } finally {
                    // Both streams are closed whatever happened. Close errors are swallowed so
                    // they cannot change the outcome already reported.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取文件缓存目录
     * @param url
     * @return
     */
    private File getCacheDir(String url){
        // Every url maps to the same directory, the external storage root plus /notice/, which
        // getCacheFile also builds for itself.
        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/notice/";
        return  new File(dirName);
    }

    /**
     * 获取缓存文件
     * @param url
     * @return
     */
    private File getCacheFile(String url){
        String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/notice/";
        // Example: for a url ending in /docs/report.pdf, the file is /notice/ followed by the
        // hashKey result for the whole url and then .pdf.
        File cacheFile = new File(dirName + getFileName(url));
        Log.d(TAG, "缓存文件 = " + cacheFile.toString());
        return cacheFile;
    }

    private  String getFileName(String url) {
        // When getFileType returns an empty string, the name still ends with a dot.
        return Md5Tool.hashKey(url) + "." + getFileType(url);
    }

    private  String getFileType(String url) {
        if(TextUtils.isEmpty(url)){
            Log.d(TAG, "url---->null");
            return "";
        }
        Log.d(TAG, "url:" + url);
        // Only a dot in the last path segment starts an extension; a dot in the host or a
        // directory does not.
        int i = url.lastIndexOf('.');
        if (i <= -1 || i < url.lastIndexOf('/')) {
            Log.d(TAG, "i <= -1");
            return "";
        }
        Log.d(TAG, "url.substring(i + 1)------>" + url.substring(i + 1));
        return url.substring(i + 1);
    }

}
