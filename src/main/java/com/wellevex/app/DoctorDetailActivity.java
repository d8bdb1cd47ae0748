/*
 * Shows the full detail of one doctor catalog item, found through DoctorData.getItem using the
 * "item_id" extra that DoctorCategoryActivity sets. render stacks a summary card, an optional
 * detail card and an optional numbered topic list in detail_container. Below them come a holder
 * for a guide PDF button, an optional website button and a tip. For three item ids, a background
 * thread sends a HEAD request to check that the matching guide PDF is reachable, and only then
 * adds a button that opens it in PdfDetailActivity. The item is kept in a field so render and the
 * button builders can read it after onCreate loads it.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DoctorDetailActivity extends Activity {

    private LinearLayout container;
    /**
     * Set in onCreate before render runs. render dereferences it without a null check.
     */
    private DoctorData.DoctorItem item;

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(com.wellevex.app.LanguageManager.wrap(newBase));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        com.wellevex.app.ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        try {
            // Reuses the same layout as the category screen, filling its detail_container and
            // degree_title.
            setContentView(R.layout.activity_degree_detail);

            // Entrance animation
            View root = findViewById(android.R.id.content);
            root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));

            EdgeToEdgeFix.apply(this);
            // Ad on detail open
            AdManager.onDetailOpened(this);
            TapSparkle.install(this);

            findViewById(R.id.btn_back).setOnClickListener(v -> finish());
            container = findViewById(R.id.detail_container);

            String itemId = getIntent().getStringExtra("item_id");
            // A null extra skips the lookup. An unknown id also yields null from getItem.
            item = (itemId != null) ? DoctorData.getItem(this, itemId) : null;

            // With no item there is nothing to render, so a toast is shown and the activity
            // finishes before render could dereference it.
            if (item == null) {
                Toast.makeText(this, "जानकारी नहीं मिली", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            TextView title = findViewById(R.id.degree_title);
            title.setText(item.nameHindi);

            render();

        } catch (Exception e) {
            e.printStackTrace();
            try { finish(); } catch (Exception ex) {}
        }
    }

    private void render() {
        container.removeAllViews();

        // Details card
        LinearLayout card = card();
        addTitle(card, "🩺 " + item.nameHindi, 16);

        // When name_hindi was absent from the asset, the two names are equal and the second name
        // line is skipped.
        if (!item.name.equals(item.nameHindi)) {
            addLine(card, "📝 " + item.name);
        }

        if (!item.desc.isEmpty()) {
            TextView desc = new TextView(this);
            desc.setText(item.desc);
            desc.setTextColor(0xFFB0B0B8);
            desc.setTextSize(13);
            desc.setPadding(0, dp(6), 0, 0);
            card.addView(desc);
        }

        if (!item.org.isEmpty()) {
            addLine(card, "🏛️ संस्था: " + item.org);
        }

        // Extra details
        if (!item.eligibility.isEmpty() || !item.pattern.isEmpty() || !item.syllabus.isEmpty()) {
            // This card is built only when at least one of eligibility, pattern or syllabus is
            // non-empty, and each present field becomes one bullet line.
            LinearLayout infoCard = card();
            addTitle(infoCard, "📋 विवरण", 15);

            if (!item.eligibility.isEmpty()) {
                addDetailLine(infoCard, "योग्यता", item.eligibility);
            }
            if (!item.pattern.isEmpty()) {
                addDetailLine(infoCard, "परीक्षा पैटर्न", item.pattern);
            }
            if (!item.syllabus.isEmpty()) {
                addDetailLine(infoCard, "सिलेबस", item.syllabus);
            }
        }

        // Topics
        if (!item.topics.isEmpty()) {
            LinearLayout topicCard = card();
            addTitle(topicCard, "📚 टॉपिक (" + item.topics.size() + ")", 15);
            // Numbering starts at 1. A divider follows every topic except the last: with 3 topics,
            // dividers come after topics 1 and 2.
            int n = 1;
            for (String t : item.topics) {
                TextView topic = new TextView(this);
                topic.setText(n + ". " + t);
                topic.setTextSize(14);
                topic.setTextColor(0xFFE8E8E8);
                topic.setPadding(dp(4), dp(6), dp(4), dp(6));
                topicCard.addView(topic);
                if (n < item.topics.size()) {
                    View div = new View(this);
                    div.setBackgroundColor(0xFF2A2A35);
                    div.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(1)));
                    topicCard.addView(div);
                }
                n++;
            }
        }

        // Complete Guide PDF button (doctor full guides: NEET-UG, NEET-PG, UPSC CMS)
        final LinearLayout extraHolder = new LinearLayout(this);
        // The holder is added to the container now, before the website button and the tip. Views
        // that the thread adds later therefore appear in this slot above those views, even though
        // they arrive after render has returned.
        extraHolder.setOrientation(LinearLayout.VERTICAL);
        container.addView(extraHolder);
        // Only three ids map to a guide file, so every other item skips the network check
        // entirely.
        final String docSlug = doctorPdfFor(item.id);
        if (docSlug != null) {
            // The reachability check does network I/O, which Android does not allow on the main
            // thread, so it runs on a plain background thread.
            new Thread(() -> {
                try {
                    final String url = "https://guides.example/doctor-pdfs/" + docSlug;
                    // An unreachable or failed check returns silently and the holder stays empty.
                    if (!urlOk(url)) return;
                    // Skips adding views when the activity is already closing by the time the
                    // check finishes.
                    if (isFinishing()) return;
                    // View changes must happen on the UI thread, so the section title and button
                    // are posted back to it.
                    runOnUiThread(() -> {
                        try {
                            TextView sec = new TextView(this);
                            sec.setText("\uD83D\uDCDA इस परीक्षा की तैयारी");
                            sec.setTextSize(15);
                            sec.setTypeface(sec.getTypeface(), Typeface.BOLD);
                            sec.setTextColor(0xFFD4AF37);
                            sec.setPadding(0, dp(12), 0, dp(4));
                            extraHolder.addView(sec);
                            extraHolder.addView(doctorPdfButton("\uD83D\uDCD5 Complete Guide PDF", url));
                        } catch (Exception e) {}
                    });
                } catch (Exception e) {}
            }).start();
        }

        // Website button
        if (!item.website.isEmpty()) {
            Button btn = new Button(this);
            btn.setText("🌐 आधिकारिक वेबसाइट खोलें");
            btn.setTextSize(14);
            btn.setTextColor(0xFF0A0A0F);
            btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF7BC8FF));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(0, dp(8), 0, dp(4));
            btn.setLayoutParams(lp);
            // The website string is captured in a local variable for the click listener.
            String url = item.website;
            GlassAnim.pressScale(btn);
            btn.setOnClickListener(v -> {
                try {
                    // If no installed app can handle the URI, startActivity throws, and the catch
                    // shows a toast instead of crashing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(this, "वेबसाइट नहीं खुल पाई", Toast.LENGTH_SHORT).show();
                }
            });
            container.addView(btn);
        }

        // Tip
        TextView tip = new TextView(this);
        tip.setText("\n💡 टिप: आधिकारिक वेबसाइट से लेटेस्ट जानकारी जरूर देखें।");
        tip.setTextColor(0xFFB0B0B8);
        tip.setTextSize(12);
        tip.setPadding(dp(4), dp(8), dp(4), 0);
        container.addView(tip);

        // Staggered entrance for all cards just added
        GlassAnim.staggerEntrance(container);
    }

    /**
     * Same card as on the category screen, appended to the container immediately, but without the
     * press-scale effect because these cards are not clickable.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.glass_card_3d);
        int p = dp(14);
        c.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, 0, 0, dp(10));
        c.setLayoutParams(lp);
        container.addView(c);
        return c;
    }

    private void addTitle(LinearLayout p, String text, int size) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTypeface(t.getTypeface(), Typeface.BOLD);
        t.setTextColor(0xFFD4AF37);
        p.addView(t);
    }

    private void addLine(LinearLayout p, String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(13);
        t.setTextColor(0xFFB0B0B8);
        t.setPadding(0, dp(3), 0, 0);
        p.addView(t);
    }

    /**
     * Formats a labelled value as one bullet line, for example "• " + label + ": " + value.
     */
    private void addDetailLine(LinearLayout p, String label, String value) {
        TextView t = new TextView(this);
        t.setText("• " + label + ": " + value);
        t.setTextSize(13);
        t.setTextColor(0xFFE8E8E8);
        t.setPadding(0, dp(4), 0, dp(2));
        p.addView(t);
    }

    private int dp(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    // Doctor category PDF map (full guides)
    private String doctorPdfFor(String id) {
        // A null id returns null, so no PDF thread is started.
        if (id == null) return null;
        switch (id) {
            case "neet-ug": return "neet-ug-full-guide.pdf";
            case "neet-pg": return "neet-pg-full-guide.pdf";
            case "upsc-cms": return "upsc-cms-full-guide.pdf";
            default: return null;
        }
    }

    // Quick reachability check (background thread only)
    private boolean urlOk(String u) {
        // Sends a HEAD request with 5000 ms connect and read timeouts. Status codes 200 through
        // 399 count as reachable, so a redirect such as 302 passes and 404 fails. Any exception
        // also returns false, and the connection is disconnected in finally on every path.
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(HttpUtil.url(u)).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // Button that opens the PDF in PdfDetailActivity
    private Button doctorPdfButton(String title, final String link) {
        Button b = new Button(this);
        b.setText(title);
        b.setTextSize(14);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF7C3AED));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(8), 0, dp(4));
        b.setLayoutParams(lp);
        // Passes the button title, the checked link, and 0 for both pages and price as extras to
        // PdfDetailActivity. A failure to start it shows a toast.
        b.setOnClickListener(v -> {
            try {
                Intent i = new Intent(this, PdfDetailActivity.class);
                i.putExtra("title", title);
                i.putExtra("link", link);
                i.putExtra("pages", 0);
                i.putExtra("price", 0);
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(this, "PDF नहीं खुला", Toast.LENGTH_SHORT).show();
            }
        });
        return b;
    }
}
