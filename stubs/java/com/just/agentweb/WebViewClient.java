// Stand-in for AgentWeb (com.just.agentweb): the page client the app subclasses; not the library's code.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
