// Stand-in for ExoPlayer's Cronet extension CronetDataSourceFactory, written from this app's calls
// (VideoUtil passes it to DefaultDataSourceFactory, DownloadManager and DownloadTracker as an
// HttpDataSource.Factory). Requests go through ExoPlayer's DefaultHttpDataSource instead of Cronet.
package com.google.android.exoplayer2.ext.cronet;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.Map;
import java.util.concurrent.Executor;

public final class CronetDataSourceFactory implements HttpDataSource.Factory {

  private final DefaultHttpDataSource.Factory upstream;

  /**
   * HttpURLConnection reads on the loader's own thread, so the executor that Cronet would post its
   * callbacks to is not used. Redirects between http and https are followed, as Cronet does.
   */
  public CronetDataSourceFactory(CronetEngineWrapper cronetEngineWrapper, Executor executor) {
    upstream = new DefaultHttpDataSource.Factory()
        .setUserAgent(cronetEngineWrapper.getUserAgent())
        .setAllowCrossProtocolRedirects(true);
  }

  @Override
  public HttpDataSource createDataSource() {
    return upstream.createDataSource();
  }

  @Deprecated
  @Override
  public HttpDataSource.RequestProperties getDefaultRequestProperties() {
    return upstream.getDefaultRequestProperties();
  }

  @Override
  public HttpDataSource.Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
    upstream.setDefaultRequestProperties(defaultRequestProperties);
    return this;
  }
}
