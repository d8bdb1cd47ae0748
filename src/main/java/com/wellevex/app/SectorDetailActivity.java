/*
 * Builds a detail screen in code for one item of a sector asset. It reads the asset name and item
 * id from the launching Intent, loads SectorData, and closes at once if either extra is missing or
 * the id is unknown. The header, topic and detail cards are built synchronously. PDF buttons are
 * added later by a background thread, which probes each candidate URL with a HEAD request and
 * posts only the reachable ones to the UI thread. Candidates come from the sector JSON for the
 * item's category, or else from a built-in per-sector list keyed by the asset file name.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Shows one sector item's details, topics, PDFs and action buttons. */
public class SectorDetailActivity extends Activity {
    /**
     * Every resource lookup in this activity goes through the context returned by
     * LanguageManager.wrap.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    public static final String EXTRA_ASSET = "asset";
    public static final String EXTRA_ITEM_ID = "item_id";

    @Override
    protected void onCreate(Bundle save) {
		ThemeHelper.apply(this);
        super.onCreate(save);
        String asset = getIntent().getStringExtra(EXTRA_ASSET);
        String itemId = getIntent().getStringExtra(EXTRA_ITEM_ID);
        // Both extras are required; without them the activity ends instead of rendering an empty
        // page.
        if (asset == null || itemId == null) { finish(); return; }

        // The asset is parsed again on every open. An unreadable asset gives an empty model, so
        // getItem returns null and the screen finishes.
        SectorData data = SectorData.load(this, asset);
        SectorData.Item it = data.getItem(itemId);
        if (it == null) { finish(); return; }

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundResource(R.drawable.glass_bg_navy);
		int pad = dp(16);
		root.setPadding(pad, pad, pad, pad);
		scroll.addView(root);
		// ── Glowy header with back button ──
		android.widget.LinearLayout header = new android.widget.LinearLayout(this);
		header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
		header.setBackgroundColor(Color.parseColor("#0D1442"));
		header.setPadding(dp(8), dp(12), dp(8), dp(12));
		header.setGravity(android.view.Gravity.CENTER_VERTICAL);
		TextView backBtn = new TextView(this);
		backBtn.setText("← ");
		backBtn.setTextSize(22);
		backBtn.setTextColor(Color.parseColor("#F5F7FF"));
		backBtn.setPadding(dp(8), 0, dp(8), 0);
		backBtn.setOnClickListener(v -> finish());
		header.addView(backBtn);
		TextView headerTitle = new TextView(this);
		headerTitle.setText(it.nameHindi);
		headerTitle.setTextSize(16);
		headerTitle.setTextColor(Color.parseColor("#F5F7FF"));
		headerTitle.setTypeface(null, Typeface.BOLD);
		header.addView(headerTitle);
		root.addView(header);
		// ── Glowy header card ──
        LinearLayout head = card("#1E3A8A");
        TextView title = new TextView(this);
		title.setText(it.nameHindi);
        title.setTextSize(20);
        title.setTextColor(Color.parseColor("#F5F7FF"));
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title);
		// The English line appears only when it differs from nameHindi, and load makes the two
		// equal when name_hindi is absent.
		if (!it.name.isEmpty() && !it.name.equals(it.nameHindi)) {
			TextView en = new TextView(this);
			en.setText(it.name);
			en.setTextSize(13);
			en.setTextColor(Color.parseColor("#93C5FD"));
			head.addView(en);
		}
		if (!it.org.isEmpty()) {
			TextView org = new TextView(this);
			org.setText("🏛 " + it.org);
			org.setTextSize(14);
			org.setTextColor(Color.parseColor("#F5B83D"));
			org.setPadding(0, dp(8), 0, 0);
			head.addView(org);
		}
		if (!it.desc.isEmpty()) {
			TextView desc = new TextView(this);
			desc.setText(it.desc);
			desc.setTextSize(14);
			desc.setTextColor(Color.parseColor("#F5F7FF"));
			desc.setPadding(0, dp(8), 0, 0);
			head.addView(desc);
		}
		root.addView(head);

		// ── Topics section ──
		if (!it.topics.isEmpty()) {
			root.addView(sectionLabel("📚 मुख्य विषय (Topics)"));
			LinearLayout topicsCard = card("#1E293B");
			for (int ti = 0; ti < it.topics.size(); ti++) {
				TextView t = new TextView(this);
				t.setText((ti+1) + ". " + it.topics.get(ti));
				t.setTextSize(14);
				t.setTextColor(Color.parseColor("#F5F7FF"));
				t.setPadding(0, dp(4), 0, dp(4));
				topicsCard.addView(t);
			}
			root.addView(topicsCard);
		}

		// ── Details sections ──
		for (Map.Entry<String, String> e : it.details.entrySet()) {
			root.addView(sectionLabel("📋 " + e.getKey()));
			TextView body = new TextView(this);
			body.setText(e.getValue());
			body.setTextSize(14);
			body.setTextColor(Color.parseColor("#F5F7FF"));
			LinearLayout bc = card("#1E293B");
			bc.addView(body);
			root.addView(bc);
		}
		// ── PDF container ──
		LinearLayout pdfContainer = new LinearLayout(this);
		pdfContainer.setOrientation(LinearLayout.VERTICAL);
		root.addView(pdfContainer);
		// For example, sector_banking.json gives banking. A null key skips the PDF section
		// entirely.
		String sector = sectorKeyFromAsset(asset);
		if (sector != null) {
			// The URL probes are network calls, so the whole check runs on a separate thread. Any
			// exception simply leaves the section empty.
			new Thread(() -> {
				try {
					List<String[]> p = new ArrayList<>();
					// Pehle sector data ki PDFs lo
					List<SectorData.Pdf> dbPdfs = data.getPdfs(it.category);
					// The built-in list is used only when the JSON has no PDFs for this category.
					// If JSON PDFs exist but all fail the probe, there is no fallback.
					if (!dbPdfs.isEmpty()) {
						for (SectorData.Pdf pd : dbPdfs) {
							if (pd.url != null && !pd.url.isEmpty()) {
								if (urlOk(pd.url))
									p.add(new String[]{pd.title, pd.url, String.valueOf(pd.pages)});
							}
						}
					} else {
						// Fallback: hardcoded candidates
						for (String[] pr : pdfCandidates(sector)) {
							// For sector banking, the guide row gives PDF_BASE followed by
							// banking.pdf.
							String fullUrl = PDF_BASE + pr[1];
							if (urlOk(fullUrl))
								p.add(new String[]{pr[0], fullUrl, pr[2]});
						}
					}
					// Nothing is posted if no URL passed the probe or the activity is already
					// finishing.
					if (p.isEmpty() || isFinishing()) return;
					runOnUiThread(() -> {
						try {
							pdfContainer.addView(sectionLabel("📚 इस परीक्षा की तैयारी"));
							for (String[] pr : p) {
								int pages = 0;
								// Page counts travel as strings in the String[] rows; a value that
								// does not parse becomes 0.
								try { pages = Integer.parseInt(pr[2]); } catch (Exception ex) {}
								pdfContainer.addView(pdfButton(pr[0], pr[1], pages));
							}
						} catch (Exception ex) {}
					});
				} catch (Exception ex) {}
			}).start();
		}
		if (!it.website.isEmpty()) {
			Button web = new Button(this);
			web.setText("🌐 Official Website खोलें");
			web.setTextColor(Color.parseColor("#F5F7FF"));
			web.setBackgroundResource(R.drawable.glow_button_selector);
			web.setAllCaps(false);
			GlassAnim.pressScale(web);
			LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, dp(52));
			wlp.setMargins(0, dp(16), 0, 0);
			web.setLayoutParams(wlp);
			web.setOnClickListener(v -> {
				// it.website goes straight to ACTION_VIEW. A failure, such as no app to handle the
				// link, shows a toast instead of crashing.
				try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(it.website))); }
				catch (Exception e) { Toast.makeText(this, "Link नहीं खुला", Toast.LENGTH_SHORT).show(); }
			});
			root.addView(web);
		}
		// ── Mock test button ──
		Button mt = new Button(this);
		mt.setText("🎯 इसका Mock Test दो");
		mt.setTextColor(Color.parseColor("#F5F7FF"));
		mt.setBackgroundResource(R.drawable.glow_button_selector);
		mt.setAllCaps(false);
		GlassAnim.pressScale(mt);
		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, dp(52));
		mlp.setMargins(0, dp(8), 0, 0);
		mt.setLayoutParams(mlp);
		// Starts MockTestActivity with no extras, so the test it opens does not depend on this
		// item.
		mt.setOnClickListener(v -> startActivity(new Intent(SectorDetailActivity.this, MockTestActivity.class)));
		root.addView(mt);

		setContentView(scroll);
		// These calls come after setContentView so the content view exists when the animation
		// targets it. Animation failures are ignored, so they never stop the screen from showing.
		EdgeToEdgeFix.apply(this);
		AdManager.onDetailOpened(this);
		try {
			View cont = findViewById(android.R.id.content);
			if (cont != null) cont.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
		} catch (Exception e) {}
		try { GlassAnim.staggerEntrance(root); } catch (Exception ignored) {}
	}

	private TextView sectionLabel(String text) {
		TextView t = new TextView(this);
		t.setText(text);
		t.setTextSize(16);
		t.setTextColor(Color.parseColor("#F5B83D"));
		t.setTypeface(null, Typeface.BOLD);
		t.setPadding(0, dp(16), 0, dp(8));
		return t;
	}

	private LinearLayout card(String bg) {
		LinearLayout c = new LinearLayout(this);
		c.setOrientation(LinearLayout.VERTICAL);
		// The bg argument is ignored; every card uses the glass card drawable.
		c.setBackgroundResource(R.drawable.glass_card_3d);
		c.setPadding(dp(16), dp(14), dp(16), dp(14));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.setMargins(0, dp(6), 0, dp(6));
		c.setLayoutParams(lp);
		return c;
	}

	/**
	 * Rounds to the nearest pixel. At density 2.75, dp(16) = 16 × 2.75 + 0.5 = 44.5, and the int
	 * cast gives 44.
	 */
	private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

	/** sector_banking.json -> "banking" */
	private String sectorKeyFromAsset(String asset) {
		// Strips an optional sector_ prefix and .json suffix. A name like sector_.json leaves "",
		// which returns null.
		try {
			String s = asset;
			if (s.startsWith("sector_")) s = s.substring("sector_".length());
			if (s.endsWith(".json")) s = s.substring(0, s.length() - ".json".length());
			return s.isEmpty() ? null : s;
		} catch (Exception e) { return null; }
	}

	/**
	 * Built-in candidate file names are appended to this base to form their URLs.
	 */
	private static final String PDF_BASE =
			"https://study-center.example/sector-pdfs/";

	/** Sector ki complete guide aur supplementary PDFs; unknown sector par khaali. */
	private String[][] pdfCandidates(String sector) {
		// Pehle complete guide, phir supplementary files.
		String guide;
		// Each returned row is {title, file name, pages as a string}. An unknown sector returns an
		// empty array, so the thread finds no candidates.
		switch (sector) {
			case "upsc":        guide = "upsc-complete-guide.pdf"; break;
			case "ssc":         guide = "ssc-complete-guide.pdf"; break;
			case "banking":     guide = "banking.pdf"; break;
			case "railway":     guide = "railway-complete-guide.pdf"; break;
			case "defence":     guide = "defence-complete-guide.pdf"; break;
			case "teacher":     guide = "teacher-complete-guide.pdf"; break;
			case "police":      guide = "police-complete-guide.pdf"; break;
			case "commerce":    guide = "commerce-complete-guide.pdf"; break;
			case "engineering": guide = "engineering-complete-guide.pdf"; break;
			case "statepsc":    guide = "statepsc-complete-guide.pdf"; break;
			default: return new String[][]{};
		}
		List<String[]> l = new ArrayList<>();
		// The complete guide always comes first, followed by the supplementary rows in their
		// listed order.
		l.add(new String[]{"📕 Complete Guide PDF", guide, guidePages(sector)});
		for (String[] s : supplementary(sector)) l.add(s);
		return l.toArray(new String[][]{});
	}

	/** Har sector ki complete guide ke pages. */
	private String guidePages(String sector) {
		// Returned as strings to match the row format. pdfCandidates calls this only for sectors
		// it already recognised, so the "0" default is not reached from there.
		switch (sector) {
			case "upsc":        return "229";
			case "ssc":         return "238";
			case "banking":     return "176";
			case "railway":     return "65";
			case "defence":     return "222";
			case "teacher":     return "324";
			case "police":      return "89";
			case "commerce":    return "192";
			case "engineering": return "347";
			case "statepsc":    return "128";
			default:            return "0";
		}
	}

	/** Sector-wise extra PDFs. */
	private String[][] supplementary(String sector) {
		// statepsc has a guide but no case here, so it gets the guide alone. Every supplementary
		// row carries "0" pages, which pdfButton receives as 0.
		switch (sector) {
			case "upsc": return new String[][]{
				{"🏛️ Polity Notes", "upsc-polity-notes.pdf","0"},
				{"📜 Modern History", "upsc-modern-history.pdf","0"},
				{"⚖️ Ethics GS-4", "upsc-ethics-gs4.pdf","0"},
			};
			case "ssc": return new String[][]{
				{"⚡ 1000 GK One-Liners", "ssc-gk-one-liners-1000.pdf","0"},
				{"⚡ Quant Shortcuts", "ssc-quant-shortcuts.pdf","0"},
				{"📝 English 500", "ssc-english-500.pdf","0"},
			};
			case "banking": return new String[][]{
				{"📝 Quant 500 Questions", "banking-quant-500.pdf","0"},
				{"📰 Banking GA 2026", "banking-ga-2026.pdf","0"},
				{"✍️ Descriptive Guide", "banking-descriptive-guide.pdf","0"},
			};
			case "railway": return new String[][]{
				{"📝 Maths 500 Questions", "railway-maths-500.pdf","0"},
				{"📝 Railway GK Notes", "railway-gk-notes.pdf","0"},
				{"🧩 Reasoning 300", "railway-reasoning-300.pdf","0"},
			};
			case "defence": return new String[][]{
				{"📝 NDA Maths 500", "defence-nda-maths-500.pdf","0"},
				{"📰 Defence Current Affairs", "defence-current-affairs-2026.pdf","0"},
				{"🎖️ SSB Interview Guide", "defence-ssb-guide.pdf","0"},
			};
			case "teacher": return new String[][]{
				{"📝 CTET Practice 500", "teacher-ctet-practice-500.pdf","0"},
				{"📝 REET GK Notes", "teacher-reet-gk-notes.pdf","0"},
				{"📝 Teaching Aptitude", "teacher-teaching-aptitude.pdf","0"},
			};
			case "police": return new String[][]{
				{"📝 Police GK 500", "police-gk-500.pdf","0"},
				{"🏃 Physical Test Guide", "police-physical-guide.pdf","0"},
				{"📝 Hindi 300", "police-hindi-300.pdf","0"},
			};
			case "commerce": return new String[][]{
				{"📝 Accounting 300", "commerce-accounting-300.pdf","0"},
				{"📝 CA Foundation MCQs", "commerce-ca-foundation-mcqs.pdf","0"},
				{"⚖️ CLAT Legal GK", "commerce-clat-legal-gk.pdf","0"},
			};
			case "engineering": return new String[][]{
				{"⚛️ JEE Physics", "engineering-jee-physics.pdf","0"},
				{"💻 GATE CS Notes", "engineering-gate-cs.pdf","0"},
				{"📐 Maths Formula Book", "engineering-maths-formulas.pdf","0"},
			};
			default: return new String[][]{};
		}
	}

	/** HEAD request → true sirf 2xx/3xx milne par (404/timeout = false). */
	private boolean urlOk(String u) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(HttpUtil.url(u)).openConnection();
			// HEAD fetches only the status line and headers, not the PDF body.
			c.setRequestMethod("HEAD");
			// Each probe may wait up to 5 s to connect and 5 s to read. Probes run one after
			// another, so several unreachable URLs delay the whole section.
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			// Codes from 200 to 399 count as reachable: 200 passes, 302 passes, 404 fails.
			int code = c.getResponseCode();
			// 2xx = file hai; 3xx redirect bhi ok.
			// 4xx/5xx = file missing ya server error → dead.
			return code >= 200 && code < 400;
		} catch (Exception e) {
			return false; // network/timeout → not ok
		} finally {
			// Runs in finally so the connection is released whether the probe succeeded, failed or
			// threw.
			if (c != null) c.disconnect();
		}
	}

	private Button pdfButton(String title, String link, int pages) {
		Button b = new Button(this);
		b.setText(title);
		b.setTextColor(Color.parseColor("#F5F7FF"));
		b.setBackgroundResource(R.drawable.glow_button_selector);
		b.setAllCaps(false);
		GlassAnim.pressScale(b);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
		lp.setMargins(0, dp(8), 0, 0);
		b.setLayoutParams(lp);
		b.setOnClickListener(v -> {
			// Opens the PDF detail screen as a free PDF.
			try {
				// The extras title, link, pages and price form the contract with
				// PdfDetailActivity. Price is always 0 for these buttons.
				Intent i = new Intent(SectorDetailActivity.this, PdfDetailActivity.class);
				i.putExtra("title", title);
				i.putExtra("link", link);
				i.putExtra("pages", pages);
				i.putExtra("price", 0);
				startActivity(i);
			} catch (Exception e) {
				Toast.makeText(this, "PDF नहीं खुला", Toast.LENGTH_SHORT).show();
			}
		});
		return b;
	}
}
