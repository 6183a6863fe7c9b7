/*
 * Dialog that keeps its window full screen but drops the full-screen flag while the soft keyboard
 * appears to be open, so input resizes the layout. calculateSize registers a global layout
 * listener that compares the root view height with the visible display frame on each layout pass
 * and toggles the flags. It runs from onCreate and from onResume and onConfigurationChanged, which
 * the owner has to call itself.
 */
package com.zalvovan.uiview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.zalvovan.Configuration;
import com.zalvovan.Log;

@Deprecated
public class ZalvovanDialog extends Dialog {
    private String TAG = "ZalvovanDialog";
    public ZalvovanDialog(Context context) {
        super(context);
    }

    public ZalvovanDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Clearing full screen plus adjust-resize lets the window shrink above the keyboard.
     */
    private void keyboradOn() {
    Window w = getWindow();

        if(w == null) {
            Log.e(TAG, "window is null");
            return;
        }
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Clears and then sets full screen again, restoring the state used while no keyboard is shown.
     */
    private void keyboardOff() {
        Window w = getWindow();

        if(w == null) {
            Log.e(TAG, "window is null");
            return;
        }
        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void  calculateSize() {

        // The whole keyboard tracking is skipped unless this configuration switch is on.
        if(Configuration.IS_CLEAR_FULLSCREEN == false) {
            Log.e(TAG, "Configuration.IS_CLEAR_FULLSCREEN is changed : " + Configuration.IS_CLEAR_FULLSCREEN);
            return;
        }
        Window w = getWindow();

        if(w == null) {
            Log.e(TAG, "window is null");
            return;
        }
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final View decordView = w.getDecorView();

        if(decordView == null) {
            Log.e(TAG, "decordView is null");
            return;
        }
        final ViewTreeObserver vto = decordView.getViewTreeObserver();

        if(vto == null) {
            Log.e(TAG, "decordView is null");
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                decordView.getWindowVisibleDisplayFrame(r);
                int heightDiff = decordView.getRootView().getHeight()
                        - r.bottom;
                // A gap over 15% of root height counts as keyboard open: root 2000 px and visible
                // bottom 1600 px give a gap of 400, which is above 300, so keyboradOn runs.
                if (heightDiff > decordView.getRootView().getHeight() * 0.15) {
                    keyboradOn();
                } else {
                    keyboardOff();
                }
            }
        };
        try {
            vto.addOnGlobalLayoutListener(globalLayoutListener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        calculateSize();
    }

    public void onConfigurationChanged() {
        calculateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the dialog's content visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        calculateSize();
    }

}
