/*
 * Shows the school part of the catalog as a drill-down. onCreate finds the category whose name
 * equals SCHOOL_CATEGORY and has SchoolOrganizer turn its items into a tree of nodes. It then
 * builds the view shell in code and pushes the root level. Navigation is a stack of Level frames:
 * pushLevel adds one, and render redraws from the top frame as either a two-column tile grid or a
 * priced PDF list. Tapping a tile pushes its children or its PDF list, and tapping a PDF starts
 * PdfDetailActivity. Back pops a frame until only the root remains, then closes the screen.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * SchoolActivity — school-specific drill-down.
 *
 * The tile tree is built by SchoolOrganizer from the school category of the
 * catalog; leaf nodes show a PDF list that opens PdfDetailActivity.
 */
public class SchoolActivity extends Activity {

	/**
	 * Matched against category names with exact equals, so any difference in spacing or digits
	 * means the category is not found; it is also the root title.
	 */
	public static final String SCHOOL_CATEGORY = "स्कूल (कक्षा 1-12)";

	/** One navigation frame: either a grid of child tiles, or a PDF list. */
	private static final class Level {
		final String title;
		/**
		 * Exactly one of tiles and pdfNode is set by the two constructors, and render picks the
		 * view by testing tiles for null.
		 */
		final List<SchoolOrganizer.Node> tiles;   // non-null = grid
		final SchoolOrganizer.Node pdfNode;        // non-null = pdf list

		Level(String title, List<SchoolOrganizer.Node> tiles) {
			this.title = title; this.tiles = tiles; this.pdfNode = null;
		}
		Level(String title, SchoolOrganizer.Node pdfNode) {
			this.title = title; this.tiles = null; this.pdfNode = pdfNode;
		}
	}

	/**
	 * Index 0 is the root grid; the top of the stack is the last element and is what render draws.
	 */
	private final List<Level> mStack = new ArrayList<>();
	private TextView mTitleView;
	private FrameLayout mContent;
	/**
	 * Overwritten with the matched category's name and passed to the detail screen as the category
	 * extra.
	 */
	private String mSchoolCatName = SCHOOL_CATEGORY;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LanguageManager.wrap(newBase));
	}

	/**
	 * Back presses reach this dispatcher only through the onBackPressed override below, which
	 * forwards to it.
	 */
	private final OnBackPressedDispatcher backDispatcher =
			new OnBackPressedDispatcher();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate and before any view is built, so the views created below
		// use the chosen theme.
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);

		// Back pops one level; at the root it closes the screen.
		backDispatcher.addCallback(new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// A stack of size 1 is the root grid, so back closes the screen instead of leaving
				// nothing to render.
				if (mStack.size() > 1) {
					mStack.remove(mStack.size() - 1);
					render();
				} else {
					finish();
				}
			}
		});

		// Resolve the school category + build the organized tree, safely.
		List<SchoolOrganizer.Node> roots;
		try {
			List<CatalogStore.ExamItem> all = null;
			for (CatalogStore.ExamCategory c :
					CatalogStore.get(this).categories) {
				if (SCHOOL_CATEGORY.equals(c.name)) {
					all = c.exams;
					mSchoolCatName = c.name;
					break;
				}
			}
			// Returns before setContentView, so render never runs with a null title view or
			// content frame.
			if (all == null || all.isEmpty()) {
				Toast.makeText(this, "स्कूल PDFs नहीं मिले",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Assigned only on this path; every other path finishes and returns, so roots is set
			// when the UI code below runs.
			roots = SchoolOrganizer.build(all);
		} catch (Exception e) {
			Toast.makeText(this, "कुछ गड़बड़ हुई, दोबारा खोलें",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// ---- UI shell (programmatic, glass dark) ----
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundResource(R.drawable.glass_bg_navy);
		root.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(8), dp(12), dp(16), dp(12));

		TextView back = new TextView(this);
		back.setText("‹");
		back.setTextSize(32);
		back.setTextColor(0xFFF5B83D);
		back.setPadding(dp(12), 0, dp(16), 0);
		// Routed through onBackPressed, so the arrow follows the same pop-or-finish rule as the
		// system back.
		back.setOnClickListener(v -> onBackPressed());
		bar.addView(back);

		mTitleView = new TextView(this);
		mTitleView.setTextSize(19);
		mTitleView.setTextColor(0xFFF5F7FF);
		mTitleView.setTypeface(null, android.graphics.Typeface.BOLD);
		bar.addView(mTitleView);
		root.addView(bar);
		View d = new View(this);
		d.setBackgroundColor(0xFFF5B83D);
		root.addView(d, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));

		mContent = new FrameLayout(this);
		root.addView(mContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);
		// Edge-to-edge window insets handling.
		EdgeToEdgeFix.apply(this);

		try {
			View content = findViewById(android.R.id.content);
			// A missing or failing animation is swallowed so it cannot stop the screen from
			// opening.
			if (content != null) content.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
		} catch (Exception ignored) {}

		// The first push makes the stack size 1 and draws the root grid.
		pushLevel(new Level("🏫 " + SCHOOL_CATEGORY, roots));
	}

	private void pushLevel(Level level) {
		mStack.add(level);
		render();
	}

	private void render() {
		Level l = mStack.get(mStack.size() - 1);
		mTitleView.setText(l.title);
		// Cleared first so the frame holds only the view of the current level.
		mContent.removeAllViews();
		if (l.tiles != null) {
			mContent.addView(buildTileGrid(l.tiles));
		} else {
			mContent.addView(buildPdfList(l.pdfNode));
		}
		// Entrance animation errors are ignored so they cannot break navigation.
		try { GlassAnim.staggerEntrance(mContent); } catch (Exception ignored) {}
	}

	/** Grid of category/subject tiles — tap drills down or opens the PDF list. */
	private GridView buildTileGrid(final List<SchoolOrganizer.Node> nodes) {
		GridView grid = new GridView(this);
		grid.setNumColumns(2);
		grid.setVerticalSpacing(dp(10));
		grid.setHorizontalSpacing(dp(10));
		grid.setPadding(dp(14), dp(14), dp(14), dp(14));
		grid.setClipToPadding(false);
		grid.setSelector(android.R.color.transparent);
		grid.setAdapter(new BaseAdapter() {
			@Override public int getCount() { return nodes.size(); }
			@Override public Object getItem(int p) { return nodes.get(p); }
			@Override public long getItemId(int p) { return p; }
			@Override public View getView(int pos, View cv, ViewGroup pa) {
				// Rows are recycled, so each field is set again on every call, not only on
				// inflate.
				if (cv == null) cv = LayoutInflater.from(SchoolActivity.this)
						.inflate(R.layout.item_home_quick, pa, false);
				SchoolOrganizer.Node n = nodes.get(pos);
				((TextView) cv.findViewById(R.id.quick_emoji)).setText(n.emoji);
				TextView lbl = cv.findViewById(R.id.quick_label);
				lbl.setText(n.title + "\n" + n.subtitle());
				lbl.setTextSize(13);
				return cv;
			}
		});
		grid.setOnItemClickListener((p, v, pos, id) -> {
			SchoolOrganizer.Node n = nodes.get(pos);
			if (n == null) return;
			// Children take priority: a node with both children and PDFs drills down to the
			// children. A node with neither only shows a toast.
			if (!n.children.isEmpty()) {
				pushLevel(new Level(n.emoji + " " + n.title, n.children));
			} else if (!n.pdfs.isEmpty()) {
				pushLevel(new Level(n.emoji + " " + n.title, n));
			} else {
				Toast.makeText(this, "इस विषय के PDFs तैयार हो रहे हैं 🙏",
						Toast.LENGTH_SHORT).show();
			}
		});
		return grid;
	}

	/** PDF list with FREE/₹price badges; tap opens the PDF detail screen. */
	private ListView buildPdfList(SchoolOrganizer.Node node) {
		ListView list = new ListView(this);
		list.setPadding(dp(12), dp(12), dp(12), dp(12));
		list.setClipToPadding(false);
		list.setDivider(null);
		list.setSelector(android.R.color.transparent);
		final List<CatalogStore.ExamItem> items = node.pdfs;
		list.setAdapter(new BaseAdapter() {
			@Override public int getCount() { return items.size(); }
			@Override public Object getItem(int p) { return items.get(p); }
			@Override public long getItemId(int p) { return p; }
			@Override public View getView(int pos, View cv, ViewGroup pa) {
				if (cv == null) cv = LayoutInflater.from(SchoolActivity.this)
						.inflate(R.layout.item_exam, pa, false);
				CatalogStore.ExamItem ex = items.get(pos);
				((TextView) cv.findViewById(R.id.exam_title)).setText(ex.title);
				TextView meta = cv.findViewById(R.id.exam_meta);
				// Both branches set visibility because a recycled row may carry GONE or VISIBLE
				// from another item; for example, 0 pages hides the line.
				if (ex.pages > 0) {
					meta.setText(ex.pages + " पेज");
					meta.setVisibility(View.VISIBLE);
				} else meta.setVisibility(View.GONE);
				TextView badge = cv.findViewById(R.id.exam_badge);
				// The background is set in both branches for the same recycling reason.
				if (ex.isFree()) {
					badge.setText("FREE");
					badge.setBackgroundResource(R.drawable.badge_free);
				} else {
					badge.setText("₹" + ex.price);
					badge.setBackgroundResource(R.drawable.badge_paid);
				}
				return cv;
			}
		});
		list.setOnItemClickListener((p, v, pos, id) -> {
			// Positions outside the item list are ignored before indexing.
			if (pos < 0 || pos >= items.size()) return;
			CatalogStore.ExamItem ex = items.get(pos);
			// The detail screen receives these six extras under these names, so a renamed key must
			// change on both sides.
			Intent i = new Intent(this, PdfDetailActivity.class);
			i.putExtra("key", ex.key);
			i.putExtra("title", ex.title);
			i.putExtra("pages", ex.pages);
			i.putExtra("price", ex.price);
			i.putExtra("link", ex.driveLink);
			i.putExtra("category", mSchoolCatName);
			startActivity(i);
		});
		return list;
	}

	@Override
	public void onBackPressed() {
		backDispatcher.onBackPressed();
	}

	private int dp(int v) {
		// Converts density-independent pixels to pixels with rounding; at density 2.75, dp(12) is
		// 33.
		return Math.round(v * getResources().getDisplayMetrics().density);
	}
}
