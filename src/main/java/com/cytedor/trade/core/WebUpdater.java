/*
 * Fetches the page at pageUrlBase each time start is called and stores it as web/index.html in the
 * app's files directory. The body is first written to a .part file next to the target and only
 * then renamed onto it. So getIndexFile only ever points at a fully written download. Failed
 * statuses and IO errors are only logged, and any earlier copy stays in place.
 */
package com.cytedor.trade.core;

import android.content.Context;

import com.app.net.HttpService;
import com.app.notify.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Downloads the charge page, so that page requests can open the local copy
final class WebUpdater {
    private final HttpService http;
    private final String pageUrlBase;
    private final File indexFile;

    WebUpdater(Context context, HttpService http, String pageUrlBase) {
        this.http = http;
        this.pageUrlBase = pageUrlBase;
        this.indexFile = new File(new File(context.getFilesDir(), "web"), "index.html");
    }

    // Exists once a download has completed
    File getIndexFile() {
        return indexFile;
    }

    void start() {
        http.request(pageUrlBase, null, new HttpService.Callback() {
            @Override
            public void onResponse(int status, String body) {
                if (status != 200 || body == null) {
                    ErrorLogger.warn("Page update failed : " + status);
                    return;
                }
                File part = new File(indexFile.getPath() + ".part");
                try {
                    // Creates the web directory on the first download. The result is not checked;
                    // a failure shows up as the FileOutputStream's IOException.
                    indexFile.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(part);
                    try {
                        out.write(body.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    // renameTo reports failure by returning false, so it is turned into an
                    // IOException to reach the same logging path.
                    if (!part.renameTo(indexFile)) {
                        throw new IOException("Cannot rename " + part);
                    }
                    ErrorLogger.log("Page updated : " + indexFile);
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
}
