package com.taltanex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Data and privacy: the service status, the two consent switches and the support mail.
 */
public final class PlatformServicesActivity extends Activity {
    private PlatformTelemetryManager telemetry;
    private TextView status;
    private Switch telemetrySwitch;
    private Switch diagnosticsSwitch;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        telemetry = PlatformTelemetryManager.get(this);
        LinearLayout content = AppUi.screen(this, "数据与隐私");

        status = AppUi.text(this, "", 14, AppUi.COLOR_INK);
        content.addView(status, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, this, 16, 8, 16, 4));
        content.addView(AppUi.text(this, "隐私政策版本：" + telemetry.policyVersion(), 13,
                AppUi.COLOR_MUTED), AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, this, 16, 0, 16, 8));

        View.OnClickListener consentListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telemetry.updateConsent(telemetrySwitch.isChecked(), diagnosticsSwitch.isChecked(),
                        new PlatformTelemetryManager.ConsentCallback() {
                            @Override
                            public void onComplete(boolean synchronizedWithServer, String message) {
                                Toast.makeText(PlatformServicesActivity.this, message,
                                        Toast.LENGTH_SHORT).show();
                                refresh();
                            }
                        });
                refresh();
            }
        };
        telemetrySwitch = consentSwitch(content, "匿名统计：功能使用次数与运行时长", consentListener);
        diagnosticsSwitch = consentSwitch(content, "诊断：崩溃与错误报告（已去除个人信息）",
                consentListener);

        Button support = AppUi.commandButton(this, "联系支持", false);
        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactSupport();
            }
        });
        content.addView(support, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 52), this, 16, 16, 16, 0));
        setContentView(content);
        refresh();
    }

    private Switch consentSwitch(LinearLayout content, String label,
            View.OnClickListener listener) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextSize(15);
        view.setTextColor(AppUi.COLOR_INK);
        view.setOnClickListener(listener);
        content.addView(view, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUi.dp(this, 56), this, 16, 0, 16, 0));
        return view;
    }

    private void refresh() {
        status.setText(telemetry.serviceStatusText());
        telemetrySwitch.setChecked(telemetry.telemetryConsent());
        diagnosticsSwitch.setChecked(telemetry.diagnosticsConsent());
    }

    private void contactSupport() {
        PlatformSupportEmailDraft draft = telemetry.composeSupportEmail("", "", "");
        if (!draft.available) {
            Toast.makeText(this, draft.unavailableReason, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, draft.mailtoUri());
        intent.putExtra(Intent.EXTRA_SUBJECT, draft.subject);
        intent.putExtra(Intent.EXTRA_TEXT, draft.body);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "没有可用的邮件应用", Toast.LENGTH_LONG).show();
        }
    }
}
