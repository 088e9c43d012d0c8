// Stand-in for ExoPlayer's Cronet extension CronetEngineWrapper, written from this app's calls
// (VideoUtil builds one from the application context). No Cronet engine exists here: the wrapper
// carries the user agent that CronetDataSourceFactory hands to ExoPlayer's HttpURLConnection source.
package com.google.android.exoplayer2.ext.cronet;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;

public final class CronetEngineWrapper {

  private final String userAgent;

  public CronetEngineWrapper(Context context) {
    Context app = context.getApplicationContext();
    userAgent = Util.getUserAgent(app, String.valueOf(app.getApplicationInfo().loadLabel(app.getPackageManager())));
  }

  String getUserAgent() {
    return userAgent;
  }
}
