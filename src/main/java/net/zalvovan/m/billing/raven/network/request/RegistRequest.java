/*
 * Builds a POST request to a billing registration URL and returns the server's result code through
 * an OnRegistCallback. One of the setParameters overloads fills the form content first, from a
 * TransactionData or from a ready map. send then runs an HttpAsyncTask, and parseResult turns the
 * body into a code.
 */
package net.zalvovan.m.billing.raven.network.request;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.network.callback.OnRegistCallback;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistRequest {
  private final static String TAG = "REGIST";

  private final OnRegistCallback callback;
  private final String url;

  private Map<String, String> content;

  public RegistRequest(String url, OnRegistCallback callback) {
    // xxx/vX/regist
    this.url = url;
    this.callback = callback;
  }

  public void setParameters(TransactionData transactionData) {
    // A fresh map is made on each call, so a null TransactionData leaves it empty instead of
    // keeping earlier values. An exception partway through keeps only the keys put so far.
    content = new HashMap<>();

    try {
      if (transactionData != null) {

        content.put("storeType", transactionData.getStoreType());
        content.put("gameCode", transactionData.getGameCode());
        content.put("userType", transactionData.getPlatformCode());
        content.put("userKey", transactionData.getPlatformId());
        content.put("itemId", transactionData.getItemId());
        content.put("worldId", transactionData.getWorldId());
        content.put("modeFlag", transactionData.getModeFlag());

        Map<String, String> params = transactionData.getParams();
        if (params != null) {
          // Extra params go in after the fixed keys, so a param named like one of them, such as
          // "itemId", replaces it.
          content.putAll(params);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** The content as given, for a request of the billing server with other fields (verify). */
  public void setParameters(Map<String, String> content) {
    this.content = content;
  }

  protected int parseResult(String result) {
    Log.d(TAG, "server response : " + result);

    // -999 covers a null or empty body, a body that is not a JSON object, and an object without
    // resCode; {"resCode":0} gives 0.
    if (TextUtils.isEmpty(result)) {
      return -999;
    }

    try {
      JSONObject json = new JSONObject(result);
      return json.optInt("resCode", -999);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return -999;
  }

  public void send() {
    // The handler is built on the calling thread, using its looper or else the main looper, so
    // onRegist runs back on that thread and not on the network thread.
    Handler handler = new Handler(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
    HttpAsyncTask httpTask = new HttpAsyncTask(url, "POST");
    httpTask.execute(content, new HttpAsyncTask.HttpAsyncTaskListener() {
      @Override
      public void onReceive(Result result, final String data) {
        // On a transport failure the body is not parsed, and the Result's own code is reported in
        // place of resCode.
        final int resCode = result.isSuccess() ? parseResult(data) : result.getCode();
        handler.post(new Runnable() {

          @Override
          public void run() {
            if (callback != null) {
              callback.onRegist(resCode, data);
            }
          }
        });
      }
    });

  }
}
