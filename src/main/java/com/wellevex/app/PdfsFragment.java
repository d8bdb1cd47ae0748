/*
 * Shows a searchable, category-filtered list of exam PDFs from the CatalogStore, with
 * admin-supplied PDFs placed above the catalog entries. onCreateView wires up the category
 * spinner, search box, list adapter and an asynchronous admin fetch. Each of these writes the
 * shared filter state (mCategory, mQuery, mAdminExams) and then calls refresh, which rebuilds
 * mShown, the list the adapter reads directly. Tapping an item opens PdfDetailActivity with the
 * item's fields as extras.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfsFragment extends Fragment {

    private CatalogStore mStore;
    /**
     * Backing list of the adapter; refresh clears and refills it in place, so the adapter never
     * needs replacing.
     */
    private List<CatalogStore.ExamItem> mShown = new ArrayList<>();
    private BaseAdapter mAdapter;
    private ListView mList;

    // Category + search filter state
    private String mCategory = null;   // null = All
    /**
     * Stored trimmed and lower-cased; an empty value means no text filter.
     */
    private String mQuery = "";

    // Admin PDFs
    private List<CatalogStore.ExamItem> mAdminExams = new ArrayList<>();

    // One-shot content entrance stagger (see refresh()).
    private boolean mFirstLoad = true;

    /**
     * Only preselects the spinner if called before onCreateView, and only when the value exactly
     * equals one of the spinner labels.
     */
    public void setInitialCategory(String cat) { this.mCategory = cat; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pdfs, container, false);
        // Opening animation for this tab screen.
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.screen_in));

        Activity ctx = getActivity();
        // A detached fragment returns the bare layout without an adapter, listeners or a first
        // refresh.
        if (ctx == null) return v;

        mStore = CatalogStore.get(ctx);

        // ---- Category spinner ----
        List<String> catNames = new ArrayList<>();
        catNames.add("सभी कैटेगरी");
        catNames.add("📝 PYQ Papers");
        for (CatalogStore.ExamCategory c : mStore.categories) catNames.add(c.name);
        Spinner sp = (Spinner) v.findViewById(R.id.pdf_category);
        ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, catNames);
        catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(catAdapter);
        // An unknown initial category leaves the spinner on its first entry while mCategory keeps
        // the given value.
        if (mCategory != null) {
            int idx = catNames.indexOf(mCategory);
            if (idx >= 0) sp.setSelection(idx);
        }
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View view, int pos, long id) {
                // Position 0 maps to null (all exams), and position 1 is the PYQ label that
                // refresh matches by string. Later positions are category names in
                // mStore.categories order.
                mCategory = pos == 0 ? null : catNames.get(pos);
                refresh();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        // ---- Search box ----
        EditText search = (EditText) v.findViewById(R.id.pdf_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Lower-casing here matches refresh, which compares against lower-cased titles and
                // keys.
                mQuery = s.toString().trim().toLowerCase();
                refresh();
            }
        });

        // ---- List ----
        mList = (ListView) v.findViewById(R.id.pdf_list);
        mAdapter = new BaseAdapter() {
            @Override public int getCount() { return mShown.size(); }
            @Override public Object getItem(int p) { return mShown.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View cv, ViewGroup parent) {
                if (cv == null) cv = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exam, parent, false);
                CatalogStore.ExamItem e = mShown.get(p);
                ((TextView) cv.findViewById(R.id.exam_title)).setText(e.title);
                TextView meta = (TextView) cv.findViewById(R.id.exam_meta);
                // The page count line is hidden when pages is zero or negative.
                if (e.pages > 0) { meta.setText(e.pages + " पेज"); meta.setVisibility(View.VISIBLE); }
                else meta.setVisibility(View.GONE);
                TextView badge = (TextView) cv.findViewById(R.id.exam_badge);
                badge.setText("🎁 FREE");
                badge.setBackgroundResource(R.drawable.badge_free);
                return cv;
            }
        };
        mList.setAdapter(mAdapter);
        // position indexes mShown, the same list the adapter draws from.
        mList.setOnItemClickListener((parent, view, position, id) -> {
            CatalogStore.ExamItem e = mShown.get(position);
            // Checklist and analytics failures are swallowed so they never stop the detail screen
            // from opening.
            try {
                ChecklistManager.markDone(getActivity(), "ebook");
                AnalyticsManager.logEbookOpen(getActivity(), e.title);
            } catch (Exception ignored) {}
            android.content.Intent it = new android.content.Intent(getActivity(), PdfDetailActivity.class);
            it.putExtra("key", e.key);
            it.putExtra("title", e.title);
            it.putExtra("pages", e.pages);
            it.putExtra("price", e.price);
            it.putExtra("link", e.driveLink);
            it.putExtra("category", mCategory);
            startActivity(it);
        });

        // Admin PDFs: best-effort listing merge.
        try {
            // On each callback the admin list is replaced, not appended, and refresh then redraws;
            // any failure leaves the catalog list as it was.
            AdminContentMerger.fetchAdminPdfs(ctx, new AdminContentMerger.PdfCallback() {
                @Override public void onResult(JSONArray pdfs, boolean fromCache) {
                    try {
                        mAdminExams.clear();
                        mAdminExams.addAll(AdminContentMerger.toExamItemList(pdfs));
                        refresh();
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ignored) {}

        // getView() is still null while onCreateView runs, so this first refresh fills the list
        // but does not write the count label. Later refreshes from the spinner, search box or
        // admin callback do write it.
        refresh();
        return v;
    }

    /**
     * Admin items come first and are filtered only by the query, not by category; catalog items
     * from the chosen source follow. The 400 cap counts the admin items too and is checked only in
     * the catalog loop, so 3 matching admin items leave room for 397 catalog items.
     */
    private void refresh() {
        // Rebuild the visible list from the full catalog filtered by category + search (capped).
        mShown.clear();
        // Admin PDF(s) list के top पर
        try {
            for (CatalogStore.ExamItem e : mAdminExams) {
                if (e == null) continue;
                if (mQuery.isEmpty()
                        || (e.title != null && e.title.toLowerCase().contains(mQuery))
                        || (e.key != null && e.key.toLowerCase().contains(mQuery))) {
                    mShown.add(e);
                }
            }
        } catch (Exception ignored) {}
        List<CatalogStore.ExamItem> src;
        if (mCategory == null) {
            src = mStore.allExams();
        } else if ("📝 PYQ Papers".equals(mCategory)) {
            src = new ArrayList<>();
            for (CatalogStore.ExamItem e : mStore.allExams()) {
                String t = (e.title == null) ? "" : e.title.toLowerCase();
                String k = (e.key == null) ? "" : e.key.toLowerCase();
                if (t.contains("pyq") || t.contains("previous") || k.contains("pyq")) src.add(e);
            }
        } else {
            src = new ArrayList<>();
            // The first category with an equal name supplies its exams; if none matches, src stays
            // empty and only admin items appear.
            for (CatalogStore.ExamCategory c : mStore.categories) {
                if (c.name.equals(mCategory)) { src.addAll(c.exams); break; }
            }
        }
        for (CatalogStore.ExamItem e : src) {
            if (mQuery.isEmpty() || e.title.toLowerCase().contains(mQuery) || e.key.toLowerCase().contains(mQuery)) {
                mShown.add(e);
                if (mShown.size() >= 400) break; // safety cap for huge lists
            }
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        // One-shot staggered fade-in for the PDF list.
        if (mFirstLoad && mList != null && !mShown.isEmpty()) {
            mFirstLoad = false;
            try { GlassAnim.listEntranceStagger(mList); } catch (Exception ignored) {}
        }
        View v = getView();
        if (v != null) ((TextView) v.findViewById(R.id.pdf_count)).setText(mShown.size() + " PDFs");
    }
}
