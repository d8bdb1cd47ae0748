/*
 * Shows one doctor category as a list of tappable cards, one card per item, using the shared
 * detail layout. onCreate picks the category named by the "category_id" extra from
 * DoctorData.getCategories. If the extra is missing or matches no category, it uses the first
 * category instead, then sets the title and calls render. render clears detail_container and
 * builds each card with card, addTitle and addLine, which all size their padding through dp.
 * Tapping a card starts DoctorDetailActivity with that item's id under "item_id".
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class DoctorCategoryActivity extends Activity {

    /**
     * Assigned once in onCreate from detail_container. render and card add views to it, so neither
     * may run before onCreate has set it.
     */
    private LinearLayout container;

    /**
     * Gives the framework a context wrapped by LanguageManager.wrap, so every resource this
     * activity loads is looked up through that wrapped context.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(com.wellevex.app.LanguageManager.wrap(newBase));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // any view is inflated.
        com.wellevex.app.ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        // Any exception during setup is printed and the activity is finished, so a half-built
        // screen is not left open.
        try {
            setContentView(R.layout.activity_degree_detail);

            // Entrance animation
            View root = findViewById(android.R.id.content);
            root.startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));

            EdgeToEdgeFix.apply(this);
            // Banner ad
            AdManager.attachBanner(this);
            TapSparkle.install(this);

            findViewById(R.id.btn_back).setOnClickListener(v -> finish());

            container = findViewById(R.id.detail_container);

            // Get category ID from intent
            String catId = getIntent().getStringExtra("category_id");
            // Returns the cached catalog after the first call, so opening this screen again does
            // not re-read the asset.
            List<DoctorData.DoctorCategory> categories = DoctorData.getCategories(this);
            DoctorData.DoctorCategory cat = null;

            // Compares ids with equals. A null extra or an id that matches no category leaves cat
            // null, which the next step handles.
            if (catId != null) {
                for (DoctorData.DoctorCategory c : categories) {
                    if (c.id != null && c.id.equals(catId)) { cat = c; break; }
                }
            }

            // Falls back to the first category in catalog order, which is the first row of
            // DoctorData's fixed category table.
            if (cat == null && !categories.isEmpty()) {
                cat = categories.get(0);
            }

            // Reached only when there is no category to show at all: a short toast is shown, the
            // activity finishes, and return skips the rest of the setup.
            if (cat == null) {
                Toast.makeText(this, "जानकारी नहीं मिली", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Set title
            TextView title = findViewById(R.id.degree_title);
            // Joins the category icon and name with a single space.
            title.setText(cat.icon + " " + cat.name);

            // Render items
            render(cat);

            // Staggered entrance for list cards
            GlassAnim.staggerEntrance(container);

        } catch (Exception e) {
            e.printStackTrace();
            try { finish(); } catch (Exception ex) {}
        }
    }

    private void render(DoctorData.DoctorCategory cat) {
        // Clears the container first, so calling render again replaces the cards instead of
        // appending a second copy.
        container.removeAllViews();

        // Cards appear in the same order the items were read from doctor.json.
        for (DoctorData.DoctorItem item : cat.items) {
            LinearLayout card = card();
            addTitle(card, "📋 " + item.nameHindi, 15);

            // Description
            if (!item.desc.isEmpty()) {
                // desc is never null because DoctorData defaults it to an empty string, so an item
                // without a description simply gets no text view.
                TextView desc = new TextView(this);
                desc.setText(item.desc);
                desc.setTextColor(0xFFB0B0B8);
                desc.setTextSize(13);
                desc.setPadding(0, dp(4), 0, dp(2));
                card.addView(desc);
            }

            // Organization
            if (!item.org.isEmpty()) {
                addLine(card, "🏛️ " + item.org);
            }

            // Topics count
            if (!item.topics.isEmpty()) {
                // Shows only the number of topics, not their text. For example, an item with 3
                // topics gets a line with the emoji, then 3, then the label.
                addLine(card, "📚 " + item.topics.size() + " टॉपिक");
            }

            // Click to open detail
            String id = item.id;
            // The id was copied into a local variable before this lambda, so each card's listener
            // keeps its own item's id. DoctorDetailActivity reads it back from the "item_id"
            // extra.
            card.setOnClickListener(v -> {
                Intent intent = new Intent(this, DoctorDetailActivity.class);
                intent.putExtra("item_id", id);
                startActivity(intent);
            });
        }

        // If no items
        if (cat.items.isEmpty()) {
            // Empty state for a category with no items, which happens for every category when the
            // asset could not be read.
            TextView empty = new TextView(this);
            empty.setText("जल्द आ रहा है...");
            empty.setTextColor(0xFFB0B0B8);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(30), 0, dp(30));
            container.addView(empty);
        }
    }

    /**
     * Creates a vertical card, appends it to the container at once and returns it, so cards stack
     * in the order card() is called. In the layout params, -1 is MATCH_PARENT width and -2 is
     * WRAP_CONTENT height.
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
        GlassAnim.pressScale(c);
        return c;
    }

    private void addTitle(LinearLayout p, String text, int size) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        // Passing the current typeface keeps its font family and only switches it to bold.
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
     * Converts dp to pixels by multiplying by the display density and truncating. For example,
     * dp(14) at density 2.75 gives 38.5, which becomes 38.
     */
    private int dp(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }
}
