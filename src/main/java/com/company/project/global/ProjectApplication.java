/*
 * Application subclass that on startup records itself as a static instance and then initializes
 * the Bluetooth managers and the global ImageLoader. Extending SugarApp ties the Sugar ORM setup
 * used by JiMiUserManager to the app's lifecycle. It also provides two static helpers: one lists
 * the live activities by reading framework internals through reflection, and the other finds the
 * name of the current process.
 */
package com.company.project.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.clj.fastble.BleManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.orm.SugarApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* @ClassName: ProjectApplication
* @PackageName: com.company.project
*/
public class ProjectApplication extends SugarApp{

    /**
     * Set in onCreate and null before then. Callers such as JiMiUserManager.getRegistrationID rely
     * on it.
     */
    private static ProjectApplication instance;

    public static ProjectApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // super.onCreate runs SugarApp's own setup before the managers below are initialized.
        super.onCreate();
        // Assigned before the managers are initialized, so code they run can already use
        // getInstance.
        instance = this;

        /**
         * 初始化蓝牙通信信息
         */
        StartBlueToothManager.getInstance().init(this);
        // Initializes the fastble library's singleton with the application context.
        BleManager.getInstance().init(this);


        /**
         * 初始化ImageLoad
         */
        initImageLoader();
    }

    /**
     * Follows hidden framework fields through reflection: the application's mLoadedApk, then its
     * mActivityThread, then that object's mActivities map. From each map entry it reads the
     * activity field.
     */
    public static List<Activity> getActivitiesByApplication(Application application) {
        List<Activity> list = new ArrayList<>();
        try {
            Field mLoadedApkField = Application.class.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mLoadedApk = mLoadedApkField.get(application);
            Field mActivityThreadField = mLoadedApk.getClass().getDeclaredField("mActivityThread");
            mActivityThreadField.setAccessible(true);
            Object mActivityThread = mActivityThreadField.get(mLoadedApk);
            Field mActivitiesField = mActivityThread.getClass().getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Object mActivities = mActivitiesField.get(mActivityThread);
            // If the map field holds some other type, the result is an empty list rather than
            // null.
            if (mActivities instanceof Map) {
                Map<Object, Object> arrayMap = (Map<Object, Object>) mActivities;
                for (Map.Entry<Object, Object> entry : arrayMap.entrySet()) {
                    Object value = entry.getValue();
                    Field activityField = value.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(value);
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // null tells the caller that a field lookup or access failed, which is different from
            // an empty list meaning no activities were found.
            list = null;
        }
        return list;
    }

    /**
     * 初始化ImageLoader单例
     */
    private void initImageLoader() {
        // Builds the global ImageLoader configuration, which must be in place before any display
        // call. Memory caching is capped at 2 MB through LruMemoryCache, and the disk cache is
        // limited to 50 MB and 100 files with MD5 file names (no diskCache() of its own is set, as
        // one would make ImageLoader ignore these limits).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .diskCacheExtraOptions(480, 800, null)
                // 线程池内加载的数量
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                // default
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                // 缓存到内存的最大数
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                // 缓存到sd卡上的最大文件数量
                .diskCacheFileCount(100)
                // 使用MD5作为文件名称
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new BaseImageDownloader(this))
                /* 默认显示图片配置 */
                .defaultDisplayImageOptions(getDisplayOptions())
                .writeDebugLogs() // Remove for release app
                .build();// 开始构建
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * 加载图片的显示配置
     */
    private DisplayImageOptions getDisplayOptions() {
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. A 480x800 bitmap then
        // takes 768,000 bytes instead of 1,536,000. considerExifParams rotates or flips images by
        // their EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true) // 缓存内存
                .cacheOnDisk(true) // 缓存硬盘
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                // 图片的解码类型
                .build();
        return options;
    }

    //获取当前进程的名称
    public static String getCurProcessName(Context context) {
        // The pid is matched against the running app processes. Returns null when there is no
        // ActivityManager or no process matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager!=null){
            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }
}
