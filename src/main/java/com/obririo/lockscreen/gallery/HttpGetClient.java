/*
 * Runs HTTP GET requests on background threads, returning the body as text or streaming it to a
 * file, with blocking wrappers over both. Each async method wraps a Callable in a FutureTask whose
 * done() hook reports the outcome to a consumer on the thread that finished the task. Text
 * requests and downloads have separate single-thread pools, so requests of one kind run in
 * submission order while the two kinds can overlap. The blocking forms wait on a CountDownLatch
 * that each consumer callback counts down once.
 */
package com.obririo.lockscreen.gallery;

import android.text.TextUtils;

import com.obririo.lockscreen.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

final class HttpGetClient {
  static final String TAG = HttpGetClient.class.getSimpleName();

  /**
   * With one worker per pool, code on that worker that blocks on another request to the same pool
   * waits forever, since that request can't start.
   */
  private static ExecutorService sGetThreadPool = Executors.newFixedThreadPool(1);
  private static ExecutorService sDownloadThreadPool = Executors.newFixedThreadPool(1);

  interface IResponseConsumer {
    void onResponse(final String rsp);

    void onException(final Exception e);

    void onCancel();
  }

  interface IDownloadConsumer {
    void onResult(final boolean sucess);

    void onException(final Exception e);

    void onCancel();
  }

  public static void asyncGetResponse(final String url, final IResponseConsumer consumer) {
    GetResponse getter = new GetResponse(url);
    FutureTask<String> task = new FutureTask<String>(getter) {
      @Override
      protected void done() {
        try {
          // get() does not block, because done() runs only after the task has finished. An
          // exception thrown by call() arrives wrapped in ExecutionException.
          if (!isCancelled()) {
            String rsp = get();
            consumer.onResponse(rsp);
          } else {
            consumer.onCancel();
          }
        } catch (ExecutionException e) {
          consumer.onException(e);
        } catch (InterruptedException e) {
          // A finished task's get() returns without waiting, so this interrupt is not expected
          // here.
          throw new AssertionError(e);
        }
      }
    };
    sGetThreadPool.submit(task);
  }

  /**
   * Returns null when the body is empty, a non-200 status yields "", the task fails or is
   * cancelled, or the wait is interrupted, in which case the interrupt flag is restored.
   */
  public static String getResponse(final String url) {
    // Filled on the worker thread and read after await(); the countdown happens-before await
    // returns, so the read sees the write.
    final List<String> container = new ArrayList<String>(0);
    final CountDownLatch latch = new CountDownLatch(1);
    asyncGetResponse(url, new IResponseConsumer() {

      @Override
      public void onResponse(final String rsp) {
        if (!TextUtils.isEmpty(rsp)) {
          container.add(rsp);
        }
        latch.countDown();
      }

      @Override
      public void onCancel() {
        latch.countDown();
      }

      @Override
      public void onException(final Exception e) {
        latch.countDown();
      }
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return container.isEmpty() ? null : container.get(0);
  }

  public static void asyncDownloadFile(final String url, final File saveTarget,
                                       final IDownloadConsumer consumer) {
    DebugLog.i(TAG, "URL : " + url);
    DownloadFile getter = new DownloadFile(url, saveTarget);
    FutureTask<Boolean> task = new FutureTask<Boolean>(getter) {
      @Override
      protected void done() {
        try {
          if (!isCancelled()) {
            boolean result = get();
            consumer.onResult(result);
          } else {
            consumer.onCancel();
          }
        } catch (ExecutionException e) {
          consumer.onException(e);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
    };
    sDownloadThreadPool.submit(task);
  }

  /**
   * Returns true only when the server answered 200 and the whole body was written to saveTarget.
   */
  public static boolean downloadFile(final String url, final File saveTarget) {
    final List<Boolean> container = new ArrayList<Boolean>(0);
    final CountDownLatch latch = new CountDownLatch(1);
    asyncDownloadFile(url, saveTarget, new IDownloadConsumer() {

      @Override
      public void onResult(final boolean sucess) {
        container.add(sucess);
        latch.countDown();
      }

      @Override
      public void onCancel() {
        latch.countDown();
      }

      @Override
      public void onException(final Exception e) {
        latch.countDown();
      }
    });
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    // false stands for a non-200 status, an exception, cancellation or an interrupted wait alike.
    return !container.isEmpty() ? container.get(0) : false;
  }

  private static class GetResponse implements Callable<String> {
    private String mUrl;

    public GetResponse(final String url) {
      mUrl = url;
    }

    /**
     * Connect timeout and read timeout are 10000 ms each. URL, connection and read errors
     * propagate and reach the consumer through ExecutionException.
     */
    @Override
    public String call() throws Exception {
      URL httpUrl = new URL(mUrl);
      HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
      /* 设定10秒超时 */
      urlConnection.setConnectTimeout(10000);
      urlConnection.setReadTimeout(10000);

      urlConnection.setDoOutput(false);
      urlConnection.setDoInput(true);
      urlConnection.setUseCaches(false);
      urlConnection.setRequestMethod("GET");
      urlConnection.connect();
      int respCode = urlConnection.getResponseCode();
      if (respCode == HttpURLConnection.HTTP_OK) {
        InputStream is = urlConnection.getInputStream();
        if (is != null) {
          try {
            return convertStreamToString(is);
          } finally {
            is.close();
          }
        }
      }
      return "";
    }

    /**
     * Reads the whole body as one token; the platform default charset is used. A read error is
     * thrown, not taken for the end of the body.
     */
    private String convertStreamToString(final InputStream is) throws IOException {
      Scanner s = new Scanner(is);
      s.useDelimiter("\\A");
      String result = s.hasNext() ? s.next() : "";
      // Scanner records read failures instead of throwing them, so the failure is fetched here and
      // rethrown after closing.
      IOException readError = s.ioException();
      s.close();
      if (readError != null) {
        throw readError;
      }
      return result;
    }
  }

  private static class DownloadFile implements Callable<Boolean> {
    private String mUrl;
    private File mSaveTarget;

    public DownloadFile(final String url, final File saveTarget) {
      mUrl = url;
      mSaveTarget = saveTarget;
    }

    @Override
    public Boolean call() throws Exception {
      URL httpUrl = new URL(mUrl);
      HttpURLConnection urlConnection = (HttpURLConnection) httpUrl.openConnection();
      urlConnection.setRequestProperty("User-Agent",
          "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
      /* 设定10秒超时 */
      urlConnection.setConnectTimeout(10000);
      urlConnection.setReadTimeout(10000);

      urlConnection.setDoOutput(false);
      urlConnection.setDoInput(true);
      urlConnection.setUseCaches(false);
      urlConnection.setRequestMethod("GET");
      urlConnection.connect();
      int respCode = urlConnection.getResponseCode();
      if (respCode == HttpURLConnection.HTTP_OK) {
        InputStream is = urlConnection.getInputStream();
        if (is != null) {
          try {
            saveFileToStorage(mSaveTarget, is);
            // An IOException while copying skips this return and propagates, so the consumer's
            // onException runs instead of onResult.
            return true;
          } finally {
            is.close();
          }
        }
      }
      return false;
    }

    /**
     * Truncates the target and copies in 8 KB chunks; call() closes the input stream, not this
     * method.
     */
    private void saveFileToStorage(final File target,
                                   final InputStream is) throws IOException {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(target, false);
        byte[] buffer = new byte[8192];
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
          fos.write(buffer, 0, len);
        }
        fos.flush();
      } finally {
        if (fos != null) {
          try {
            fos.close();
          } catch (IOException e) {
            DebugLog.w(TAG, "saveFileToStorage:" + e.getMessage(), e);
          }
        }
      }
    }
  }
}
