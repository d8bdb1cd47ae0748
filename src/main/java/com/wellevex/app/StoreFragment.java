/*
 * Shows the e-book catalog as a list that can be narrowed by a subject dropdown and a search box,
 * and starts a download when an item is tapped. onCreateView builds the dropdown from the catalog
 * and wires the spinner and text watcher. Each of those stores a filter value in a field and calls
 * refresh, which rebuilds mShown from CatalogStore and notifies the adapter. The adapter and the
 * click listener both read mShown by position, so it must change only through refresh. A tap
 * queues a DownloadManager request and registers its id with DownloadTracker.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** 📚 E-Book Store Fragment — list, filter by subject + search. */
public class StoreFragment extends Fragment {

    /**
     * Filtered subset of the catalog. List positions index into this list, so the adapter and the
     * click handler must see the same contents.
     */
    private List<CatalogStore.EbookItem> mShown = new ArrayList<>();
    private BaseAdapter mAdapter;
    private ListView mList;          // kept for the first-load stagger
    /**
     * A null subject means no subject filter. Position 0 of the spinner maps to this.
     */
    private String mSubject = null;   // null = सभी
    /**
     * Kept trimmed and lowercased so refresh can compare it against lowercased titles and
     * subjects.
     */
    private String mQuery = "";
    private boolean mFirstLoad = true; // play stagger only once per screen visit

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle s) {
        View v = inf.inflate(R.layout.fragment_store, c, false);
        CatalogStore cat = CatalogStore.get(getActivity());

        // विषय की लिस्ट (Subject dropdown)
        Set<String> subs = new LinkedHashSet<>();
        // LinkedHashSet drops repeats and keeps first-seen order. For example, subjects Math, GK,
        // Math give the dropdown सभी विषय, Math, GK.
        for (CatalogStore.EbookItem e : cat.ebooks) subs.add(e.subject);
        final List<String> subList = new ArrayList<>();
        subList.add("सभी विषय");
        subList.addAll(subs);
        Spinner spSub = v.findViewById(R.id.store_subject);
        ArrayAdapter<String> sa = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, subList);
        sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSub.setAdapter(sa);
        spSub.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View vv, int pos, long id) {
                // subList already holds the "all subjects" label at index 0, so pos indexes it
                // directly with no offset.
                mSubject = (pos == 0) ? null : subList.get(pos); refresh();
            }
            public void onNothingSelected(AdapterView<?> p) {}
        });

        // खोज बॉक्स — type करते ही लिस्ट इन-प्लेस फ़िल्टर हो जाती है
        EditText search = v.findViewById(R.id.store_search);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int co, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int cc) {}
            // Every edit re-filters the whole catalog. Surrounding spaces and letter case never
            // affect matching.
            public void afterTextChanged(Editable e) { mQuery = e.toString().trim().toLowerCase(); refresh(); }
        });

        // 📐 LIST — full-width vertical list of e-books
        mList = v.findViewById(R.id.store_list);

        mList.setAdapter(mAdapter = new BaseAdapter() {
            public int getCount() { return mShown.size(); }
            public Object getItem(int i) { return mShown.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View cv, ViewGroup p) {
                // A recycled row is reused when given, so only the texts are rebound.
                if (cv == null) cv = LayoutInflater.from(getActivity()).inflate(R.layout.item_ebook, p, false);
                CatalogStore.EbookItem e = mShown.get(i);
                ((TextView) cv.findViewById(R.id.ebook_title)).setText(e.title);
                ((TextView) cv.findViewById(R.id.ebook_meta)).setText(e.subject + " • " + e.pages + " पेज");
                ((TextView) cv.findViewById(R.id.ebook_price)).setText("🎁 FREE");
                return cv;
            }
        });

        mList.setOnItemClickListener((par, vv, i, id) -> {
            // i is the row's position in the current mShown, which is the filtered list rather
            // than the catalog.
            CatalogStore.EbookItem e = mShown.get(i);
            Toast.makeText(getActivity(), "🎁 FREE download! 📚", Toast.LENGTH_SHORT).show();
            downloadEbook(e);
        });

        // Fills the list before the view is returned. getView() is still null at this point, so
        // this call does not set the count label.
        refresh();
        // Entry animation
        try { v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.screen_in)); } catch (Exception ignored) {}
        // Cascading entrance for texts/buttons in this screen
        try { if (v instanceof ViewGroup) GlassAnim.staggerEntrance((ViewGroup) v); } catch (Exception ignored) {}
        return v;
    }

    private void refresh() {
        mShown.clear();
        CatalogStore cat = CatalogStore.get(getActivity());
        for (CatalogStore.EbookItem e : cat.ebooks) {
            if (mSubject != null && !mSubject.equals(e.subject)) continue;
            // An item passes if the query is empty or occurs in its title or subject. For example,
            // "hist" matches a title "History notes" or a subject "History".
            if (!mQuery.isEmpty() && !e.title.toLowerCase().contains(mQuery) && !e.subject.toLowerCase().contains(mQuery)) continue;
            mShown.add(e);
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
        // Play the cascade animation once, on the first non-empty load.
        if (mFirstLoad && mList != null && !mShown.isEmpty()) {
            // Cleared before animating, so later refreshes never replay the cascade.
            mFirstLoad = false;
            try { GlassAnim.listEntranceStagger(mList); } catch (Exception ignored) {}
        }
        View root = getView();
        if (root != null) {
            // Shows the number of items that passed the filter, not the catalog size.
            String n = mShown.size() + " ई-बुक्स  •  🎁 सब FREE!";
            ((TextView) root.findViewById(R.id.store_count)).setText(n);
        }
    }

    // 🎁 ALL ebooks are FREE → always direct Download via DownloadManager.
    private void downloadEbook(CatalogStore.EbookItem e) {
        // Returns if the fragment is no longer attached to an activity.
        Activity act = getActivity(); if (act == null) return;
        final Context ctx = act.getApplicationContext();   // safe for the Toast, even if fragment dies
        // Any failure while building or queuing the request ends in the failure toast instead of a
        // crash.
        try {
            // The stored drive link is converted to a direct file link before it is queued.
            String url = CatalogStore.driveDirectLink(e.driveLink);
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(HttpUtil.url(url)));
            // The file name depends only on id, so downloading the same book again targets the
            // same path under Downloads/<DownloadTracker.SUBDIR>.
            String fileName = "BLH-ebook-" + e.id + ".pdf";
            req.setTitle(e.title);
            req.setDescription("BRIGHT LEARNING HUB");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, DownloadTracker.SUBDIR + "/" + fileName);
            long downloadId = dm.enqueue(req);
            // The tracker gets the same relative path that was given to DownloadManager, along
            // with the source link, keyed by the queued id.
            DownloadTracker.track(ctx, downloadId, DownloadTracker.SUBDIR + "/" + fileName, url);
            Toast.makeText(ctx, "डाउनलोड शुरू हो गया ✓", Toast.LENGTH_SHORT).show();
        } catch (Exception err) { Toast.makeText(ctx, "डाउनलोड शुरू नहीं हो पाया", Toast.LENGTH_SHORT).show(); }
    }

}
