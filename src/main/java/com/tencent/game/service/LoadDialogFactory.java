/*
 * Keeps at most one non-cancelable ProgressDialog per Context in a shared singleton map. A caller
 * shows a loading box with build and later dismisses it by passing the same Context to destroy.
 */
package com.tencent.game.service;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class LoadDialogFactory {

    private static final LoadDialogFactory sInstance = new LoadDialogFactory();

    /**
     * Keyed by the Context itself, so the map keeps each activity referenced until destroy is
     * called for it.
     */
    private final Map<Context, Dialog> mDialogs = new HashMap<>();   //每个context一个加载框

    public static LoadDialogFactory getInstance() {
        return sInstance;
    }

    //显示不能取消的加载框
    public void build(Context context, String message) {
        // Clears any earlier dialog for this context first, so calling build twice replaces the
        // dialog instead of stacking a second one.
        destroy(context);
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        mDialogs.put(context, dialog);
    }

    public void destroy(Context context) {
        // An unknown context finds nothing here and makes no change.
        Dialog dialog = mDialogs.remove(context);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
