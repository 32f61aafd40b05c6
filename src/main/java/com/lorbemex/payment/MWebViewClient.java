/*
 * A WebViewClient subclass that overrides nothing, so every callback keeps the platform behaviour.
 */
package com.lorbemex.payment;

import android.webkit.WebViewClient;

public class MWebViewClient extends WebViewClient {
}
