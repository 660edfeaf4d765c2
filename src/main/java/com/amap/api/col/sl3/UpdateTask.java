/*
 * Decides, through a chain of checks on the configs and app info given to the constructor, whether
 * to run an update, and if so starts it through updater with this object as its listener. start is
 * the entry point: it calls shouldUpdate, then ld.d on what fileStore.a returns for appInfo.a(),
 * then updater.a(this). The ma.a callbacks that follow are forwarded to callback, except onStop,
 * which does nothing. Every Throwable in the constructor, shouldUpdate and start is caught and
 * dropped, so a failure there means no update rather than a crash.
 */
package com.amap.api.col.sl3;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

public final class UpdateTask implements ma.a {
    /**
     * Application context rather than the caller's Context; stays null if the try block below
     * fails before setting it.
     */
    private Context appContext;
    private lp mainConfig;
    private lp subConfigA;
    private lp subConfigB;
    private jq appInfo;
    private lh callback;
    private ld fileStore;
    private md loader;


    private ma updater;

    public UpdateTask(Context context, lh updateHandler, jq appinfo, lp o, lp configA, lp configB, ld storage) {
        mainConfig = o;
        subConfigA = configA;
        subConfigB = configB;
        this.fileStore = storage;

        // The three configs and fileStore above are already set if this block fails. With a null
        // context, appInfo, callback, loader and updater also stay null, and start then does no
        // update because shouldUpdate returns false.
        try {

            appContext = context.getApplicationContext();
            appInfo = appinfo;
            callback = updateHandler;

            loader = new lk(updateHandler);
            updater = new ma(loader);
        } catch (Throwable e) {

        }
    }

    /**
     * Returns true only if every gate passes in order: match with appInfo, no module already
     * accepted, the sub-config rule, the network rule and the SDK range. Any Throwable, such as
     * one from a null appInfo, gives false.
     */
    private boolean shouldUpdate() {
        try {
            if (mainConfig == null)
                return false;

            boolean checkApp = false;
            // mainConfig.a() and b() must equal appInfo.a() and b(), and mainConfig.d() must be
            // non-null, or the update is skipped.
            if (mainConfig != null
                    && mainConfig.a()
                    .equals(appInfo.a()) && mainConfig.b()
                    .equals(appInfo.b())) {
                if (mainConfig != null && mainConfig.d() != null) {
                    checkApp = true;
                }
            }
            if (!checkApp) {
                return false;
            }
            // Any module already accepted by lo.b blocks the update
            boolean noneLoaded = true;
            if (mainConfig != null && mainConfig.d() != null) {
                for (ln so : mainConfig.d()) {
                    if (lo.b(appContext, so)) {
                        noneLoaded = false;
                        break;
                    }
                }
            }
            // Starts true and is cleared only when noneLoaded holds and the sub-config rule
            // passes.
            boolean exceptionModules = true;
            if (noneLoaded) {
                // With only one sub config null the second branch is taken, and checkConfig(null,
                // mainConfig) is true whenever mainConfig has a list and a non-empty c().
                if ((subConfigA == null && subConfigB == null)
                        || (lj.a(appInfo.b(), mainConfig.c()) < 0
                        && checkConfig(subConfigA, mainConfig)
                        && checkConfig(subConfigB, mainConfig))) {
                    exceptionModules = false;
                }
            }
            if (exceptionModules) {
                return false;
            }

            boolean networkMatch = true;
            // mainConfig.f allows any network; otherwise jk.r(appContext) must return exactly 1.
            boolean allowed = mainConfig.f || jk.r(appContext) == 1;
            if (!allowed) {
                networkMatch = false;
            }
            if (!networkMatch) {
                return false;
            }

            boolean sdkMatch = false;
            // Both bounds are inclusive: with b = 21 and a = 30, SDK 21 and 30 pass, while 20 and
            // 31 fail.
            if (mainConfig != null && Build.VERSION.SDK_INT >= mainConfig.b
                    && Build.VERSION.SDK_INT <= mainConfig.a
                    && mainConfig.d() != null) {
                sdkMatch = true;
            }
            return sdkMatch;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * False when o2 has no list or an empty c(); true when o2 is usable and o is null or lacks
     * either. Otherwise false if lj.a(o.c(), o2.c()) is positive.
     */
    private static boolean checkConfig(lp o, lp o2) {
        boolean result = false;
        if (o2 != null
                && o2.d() != null && !TextUtils.isEmpty(o2.c())) {
            result = true;
            if (o != null && o.d() != null && !TextUtils.isEmpty(o.c())) {
                if (lj.a(o.c(), o2.c()) > 0) {
                    result = false;
                } else {
                    List<ln> oes = o.d();
                    List<ln> oes2 = o2.d();
                    for (int j = 0; j < oes2.size(); ++j) {
                        ln so = oes2.get(j);

                        // 找到对应的so版本并判断是否相等
                        for (int k = 0; k < oes.size(); ++k) {
                            ln so2 = oes.get(k);
                            // Elements are paired by equal f(); an element of o2 with no partner
                            // in o leaves result unchanged.
                            if (so.f().equals(so2.f())) {
                                if (lj.a(so.e(),
                                        so2.e()) <= 0) {
                                    result = false;
                                    break;
                                }
                            }
                        }
                        // One failing pair ends the outer loop too, so later elements are not
                        // checked.
                        if (!result) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
    @Override
    public final void onDownload(byte[] data, long progress) {
        callback.a(data, progress);
    }

    @Override
    public final void onException(Throwable throwable) {
        // The throwable is not passed on, since callback.b() takes no arguments.
        callback.b();
    }

    @Override
    public final void onFinish() {
        callback.a(appContext);
    }

    @Override
    public final void onStop() {
    }

    public final void start() {
        try {
            if (shouldUpdate()) {
                // Runs only after shouldUpdate passes, and always before updater.a(this).
                ld
                        .d(fileStore.a(appInfo.a()));
                // 执行更新操作
                updater.a(this);
            }
        } catch (Throwable e) {
        }
    }
}
