/*
 * A WebChromeClient subclass that overrides nothing, so every callback keeps the platform
 * behaviour.
 */
package com.lorbemex.payment;

import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
}
