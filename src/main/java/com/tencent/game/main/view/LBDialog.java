/*
 * Groups the app's dialog builders. GoToNetCheckDialog comes preset with a title, a message and
 * two buttons, and the caller still has to show it.
 */
package com.tencent.game.main.view;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

public class LBDialog {

    //所有线路都连不上时，引导用户去检测网络
    public static class GoToNetCheckDialog extends AlertDialog.Builder {

        public GoToNetCheckDialog(Context context) {
            super(context);
            setTitle("网络异常");
            setMessage("无法连接到任何线路，请检查网络设置");
            // The positive button opens the wireless settings screen through the dialog's own
            // context. The negative button has no listener, so it only dismisses the dialog.
            setPositiveButton("去设置", (dialog, which) ->
                    context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)));
            setNegativeButton("关闭", null);
        }
    }
}
