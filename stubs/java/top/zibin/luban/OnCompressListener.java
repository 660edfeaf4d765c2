// Stand-in for Luban's (top.zibin.luban) OnCompressListener: no registry serves the library.
package top.zibin.luban;

import java.io.File;

/** Told on the main thread when compression starts, each result file, or a failure. */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
