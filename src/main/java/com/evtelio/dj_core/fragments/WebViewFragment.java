/*
 * Shows a web page in a WebView. newInstance(String) stores the URL in the arguments. The
 * FragmentManager overload also puts the fragment into content_frame and adds it to the back
 * stack, so Back returns to the previous screen. Once the view exists, the URL is loaded with
 * JavaScript on.
 */
package com.evtelio.dj_core.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evtelio.dj_core.R;

public class WebViewFragment extends Fragment {

  public static final String URL = "url";

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    return inflater.inflate(R.layout.fragment_webview, container, false);
  }

  public static void newInstance(FragmentManager fragmentManager, String url) {
    WebViewFragment fragment = newInstance(url);
    fragmentManager.beginTransaction()
        .replace(R.id.content_frame, fragment)
        .addToBackStack(WebViewFragment.class.getName())
        .commit();
  }

  public static WebViewFragment newInstance(String url) {
    WebViewFragment fragment = new WebViewFragment();
    Bundle args = new Bundle();
    args.putString(URL, url);
    fragment.setArguments(args);
    return fragment;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String url = getArguments().getString(URL);
    WebView webview = (WebView) getView().findViewById(R.id.browser);
    // With a WebViewClient set, links the user follows load inside this WebView instead of being
    // handed to another app.
    webview.setWebViewClient(new WebViewClient());
    webview.getSettings().setJavaScriptEnabled(true);
    webview.loadUrl(url);
  }
}
