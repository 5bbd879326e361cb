/*
 * On launch, shows a bare TextView and starts a ping task over the domain string resource. When
 * the task calls back, the activity persists the base URL that App now holds and displays it.
 */
package com.tencent.game.main;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.game.App;
import com.tencent.game.R;
import com.tencent.game.entity.AppAdminBean;
import com.tencent.game.util.ConstantManager;
import com.tencent.game.util.PingTaskManager;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        setContentView(textView);

        AppAdminBean bean = new AppAdminBean();
        bean.domain = getString(R.string.domain);
        PingTaskManager.getInstance().newPingTask(bean, this, appAdminBean -> {
            // The callback reads App.getBaseUrl rather than the bean, so it relies on the task
            // storing the chosen URL in App before it calls back.
            ConstantManager.getInstance().setBaseUrl(this, App.getBaseUrl());
            textView.setText(App.getBaseUrl());
        });
    }
}
