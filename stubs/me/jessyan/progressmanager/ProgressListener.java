// Stand-in for JessYan's ProgressManager ProgressListener: progress and errors of one URL's
// downloads, called on the main thread.
package me.jessyan.progressmanager;

import me.jessyan.progressmanager.body.ProgressInfo;

public interface ProgressListener {

    void onProgress(ProgressInfo progressInfo);

    void onError(long id, Exception e);
}
