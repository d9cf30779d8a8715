package com.taltanex.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * The rights holder, copyright notices, links and the bundled legal documents in full.
 */
public final class LegalInformationActivity extends Activity {
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        PlatformLegalInformation legal = PlatformLegalInformation.load(this);
        LinearLayout content = AppUi.screen(this, "法律信息");
        body = AppUi.scrollingColumn(this, content);

        body.addView(AppUi.title(this, legal.brandName, 18));
        addText(legal.companyNameZh + "\n" + legal.companyNameEn, AppUi.COLOR_INK);
        addText(legal.copyrightNoticeZh + "\n" + legal.copyrightNoticeEn, AppUi.COLOR_MUTED);
        addLink("官方网站：", legal.officialWebsiteUrl);
        if (!legal.privacyPolicyUrl.isEmpty()) addLink("隐私政策：", legal.privacyPolicyUrl);
        String copyright;
        String notices;
        try {
            copyright = legal.readCopyrightDocument(this);
        } catch (IOException error) {
            copyright = "无法读取版权声明";
        }
        try {
            notices = legal.readThirdPartyNotices(this);
        } catch (IOException error) {
            notices = "无法读取第三方声明";
        }
        addText(copyright, AppUi.COLOR_INK);
        addText(notices, AppUi.COLOR_INK);
        setContentView(content);
    }

    private TextView addText(String text, int color) {
        TextView view = AppUi.text(this, text, 14, color);
        body.addView(view, AppUi.margins(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, this, 0, 12, 0, 0));
        return view;
    }

    private void addLink(String label, final String url) {
        TextView link = addText(label + url, AppUi.COLOR_BRAND);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.openTrustedWebPage(LegalInformationActivity.this, url);
            }
        });
    }
}
