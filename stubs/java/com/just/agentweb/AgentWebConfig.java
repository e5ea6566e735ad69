// Stand-in for AgentWeb (com.just.agentweb): clears the WebView cache; not the library's code.
package com.just.agentweb;

import android.content.Context;
import android.webkit.WebView;

public class AgentWebConfig {
    public static void clearDiskCache(Context context) {
        WebView w = new WebView(context);
        w.clearCache(true);
        w.destroy();
    }
}
