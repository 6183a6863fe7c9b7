package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvovan.util.Utils;

import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * The self-pay view: shows the environment's front page (with a close control only when the
 * environment is closable) while PayTransaction runs the flow (regist, purchase, verify, consume)
 * against the environment's billing server, and closes when the flow answers. Without a front page
 * only the flow runs.
 */
public class PayView {
    /**
     * remainPrefix is passed unchanged to PayTransaction.
     */
    public static void startSelfPay(final Activity activity, final PayEnvironment environment, final TransactionData transactionData,
                                    final char remainPrefix, final OnPayCallback callback) {
        // Without an activity or a front URL nothing is shown. The flow runs from the calling
        // thread, and its answer reaches the callback unchanged and not moved to the UI thread.
        if (activity == null || TextUtils.isEmpty(environment.getFrontUrl())) {
            new PayTransaction(environment).startPayFlow(activity, transactionData, remainPrefix, callback);
            return;
        }
        // The Dialog and the WebView have to be built on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog view = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // The close button only dismisses the view. The flow keeps running, and its answer
                // still reaches the callback.
                if (environment.isClosable()) {
                    Button close = new Button(activity);
                    close.setText(Utils.getResourceId(activity, "string", "nm_webview_close"));
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.dismiss();
                        }
                    });
                    layout.addView(close);
                }
                WebView page = new WebView(activity);
                // A height of 0 with weight 1 lets the page fill whatever the close button leaves.
                layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                view.setContentView(layout);
                page.loadUrl(environment.getFrontUrl());
                view.show();
                // The flow starts only after the view is shown, from the UI thread.
                new PayTransaction(environment).startPayFlow(activity, transactionData, remainPrefix, new OnPayCallback() {
                    @Override
                    public void onPay(final IAPResult result, final int sType, final String messages) {
                        // The answer may come on any thread. The view is dismissed before the
                        // game's callback runs, both on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.dismiss();
                                // The game may pass no callback.
                                if (callback != null) {
                                    callback.onPay(result, sType, messages);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
}
