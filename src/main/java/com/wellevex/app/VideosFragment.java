/*
 * Shows a list of videos fetched as a JSON array over HTTP, and falls back to a copy bundled in
 * the app's assets when the request fails. load() drives the flow: it shows the spinner, and
 * parseJson turns the bytes into at most 20 Video entries sorted newest first. On success, the
 * entries returned by AdminContentMerger are placed ahead of the remote ones before the shared
 * mVideos list is refreshed through the adapter. Each row shows a title, a reordered date and a
 * thumbnail, unless DataSaver says to skip images. Tapping a row ticks the checklist and opens the
 * video through an outside app.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideosFragment extends Fragment {

    private static final String VIDEOS_URL = "https://learning-app.example/videos.json";

    /**
     * One parsed entry. The id builds both the thumbnail address and the watch link, so entries
     * with an empty id are dropped before they get here.
     */
    private static final class Video {
        String id, title, published;
    }

    /**
     * The adapter and the click listener both read this same instance. For that reason it is
     * refilled in place (clear, then addAll) and never reassigned, so list positions always index
     * straight into it.
     */
    private final List<Video> mVideos = new ArrayList<>();
    private BaseAdapter mAdapter;
    private View mLoading;
    private View mError;
    private TextView mErrorText;
    private ListView mList;
    /** Sirf pahli load par stagger entrance. */
    private boolean mFirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_videos, container, false);
        // Pure screen par entrance animation
        v.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.screen_in));
        mLoading = v.findViewById(R.id.videos_loading);
        mError = v.findViewById(R.id.videos_error);
        mErrorText = v.findViewById(R.id.videos_error_text);
        // Retry just reruns load(), which resets the spinner and error views itself.
        v.findViewById(R.id.videos_retry).setOnClickListener(x -> load());
        // Retry par press-scale bounce
        GlassAnim.pressScale(v.findViewById(R.id.videos_retry));

        mList = v.findViewById(R.id.videos_list);
        // The adapter reads mVideos directly. getItemId is the position, since Video has no
        // numeric id.
        mAdapter = new BaseAdapter() {
            @Override public int getCount() { return mVideos.size(); }
            @Override public Object getItem(int p) { return mVideos.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int pos, View cv, ViewGroup parent) {
                // A view is inflated only when there is no recycled one to reuse. Title and date
                // are set on every call, so a recycled row always shows the current entry.
                if (cv == null) cv = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_video, parent, false);
                Video vi = mVideos.get(pos);
                TextView title = cv.findViewById(R.id.video_title);
                TextView date = cv.findViewById(R.id.video_date);
                ImageView thumb = cv.findViewById(R.id.video_thumb);
                title.setText(vi.title);
                date.setText(formatDate(vi.published));
                // Data Saver ON ho to video thumbnail mat lao — placeholder dikhao.
                // Check fail hone par default = load.
                try {
                    if (!DataSaver.shouldLoadImages(parent.getContext())) {
                        thumb.setTag(null); // purano thumbnail se bachao
                        thumb.setImageResource(R.drawable.video_placeholder);
                        return cv;
                    }
                    // The thumbnail address is built from the video id alone, and the placeholder
                    // is shown until the image arrives. The catch below repeats this, so a failing
                    // DataSaver check still loads the picture.
                    String thumbUrl = "https://i.ytimg.com/vi/" + vi.id + "/hqdefault.jpg";
                    ImageLoader.get().load(thumbUrl, thumb, R.drawable.video_placeholder);
                } catch (Exception ignored) {
                    // Fail-safe: thumbnail normally load hone do
                    String thumbUrl = "https://i.ytimg.com/vi/" + vi.id + "/hqdefault.jpg";
                    ImageLoader.get().load(thumbUrl, thumb, R.drawable.video_placeholder);
                }
                return cv;
            }
        };
        mList.setAdapter(mAdapter);
        // Row positions match mVideos indexes because the adapter is built straight from it. The
        // checklist is marked first, and its failures are swallowed, so they never stop the video
        // from opening.
        mList.setOnItemClickListener((p, view, pos, id) -> {
            Video vi = mVideos.get(pos);
            // Checklist: video khulne par Video tick
            try {
                Activity a = getActivity();
                if (a != null) ChecklistManager.markDone(a, "video");
            } catch (Exception ignored) {}
            try {
                // ACTION_VIEW on a watch link lets the system choose an app or browser. If nothing
                // can handle it, startActivity throws and a short toast is shown instead.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=" + vi.id));
                startActivity(i);
            } catch (Exception e) {
                Activity act = getActivity();
                if (act != null) Toast.makeText(act, "वीडियो नहीं खुल पाया", Toast.LENGTH_SHORT).show();
            }
        });

        load();
        return v;
    }

    /**
     * Shows the spinner, hides any earlier error and starts the request. Each callback checks
     * getActivity() before touching views, so a result that arrives after the fragment is detached
     * is dropped.
     */
    private void load() {
        mLoading.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
        HttpUtil.get(VIDEOS_URL, 20000, new HttpUtil.Callback() {
            @Override
            public void onOk(byte[] body) {
                // Parsing runs before the detach check. An empty result covers both unreadable
                // JSON and a response with no usable entries, and both end in the error view.
                final List<Video> parsedFinal = parseJson(body);
                // Fragment detach ho chuka ho to kuch mat karo
                Activity act = getActivity();
                if (act == null) return;
                if (parsedFinal.isEmpty()) {
                    mLoading.setVisibility(View.GONE);
                    mErrorText.setText("वीडियो लोड नहीं हो पाए। इंटरनेट जांचें।");
                    mError.setVisibility(View.VISIBLE);
                } else {
                    // Admin videos merge: admin list pehle, phir remote videos.json.
                    mVideos.clear();
                    mVideos.addAll(parsedFinal);
                    mAdapter.notifyDataSetChanged();
                    try {
                        // Admin entries follow the same id and title rules as parseJson but are
                        // not sorted or capped. The combined list replaces mVideos only inside
                        // this callback. If starting the fetch throws, the remote entries are
                        // shown on their own.
                        AdminContentMerger.fetchAdminVideos(getActivity(), new AdminContentMerger.VideoCallback() {
                            @Override public void onResult(JSONArray adminArr, boolean removeDeleted) {
                                try {
                                    Activity a = getActivity();
                                    if (a == null) return;
                                    List<Video> adminList = new ArrayList<>();
                                    for (int i = 0; i < adminArr.length(); i++) {
                                        JSONObject o = adminArr.optJSONObject(i);
                                        if (o == null) continue;
                                        Video vv = new Video();
                                        vv.id = o.optString("id");
                                        vv.title = o.optString("title");
                                        vv.published = o.optString("published");
                                        if (!vv.id.isEmpty() && vv.title != null) adminList.add(vv);
                                    }
                                    // Final order: admin entries in their received order, then the
                                    // remote entries, at most 20, newest first.
                                    adminList.addAll(parsedFinal); // admin pehle, phir remote
                                    mVideos.clear();
                                    mVideos.addAll(adminList);
                                    mAdapter.notifyDataSetChanged();
                                } catch (Exception ignored) {}
                            }
                        });
                    } catch (Exception ignored) {}
                    // The switch from spinner to list happens right after the admin fetch is
                    // started, not when its callback runs.
                    showList();
                }
            }
            @Override
            public void onFail(String err) {
                // fallback: bundled videos.json from assets
                final List<Video> local = loadBundled();
                Activity act = getActivity();
                if (act == null) return;
                if (local.isEmpty()) {
                    mLoading.setVisibility(View.GONE);
                    mErrorText.setText("वीडियो लोड नहीं हो पाए। इंटरनेट जांचें।");
                    mError.setVisibility(View.VISIBLE);
                } else {
                    mVideos.clear();
                    mVideos.addAll(local);
                    mAdapter.notifyDataSetChanged();
                    showList();
                }
            }
        });
    }

    /** Loading se list par switch; fragment detach ho to kuch nahi. */
    private void showList() {
        // Does nothing once detached. Animation errors are swallowed so they cannot crash the
        // fragment.
        if (getActivity() == null) return;
        try {
            // crossfade instead of setVisibility swap
            GlassAnim.crossfade(mLoading, mList);
            // pahli load par stagger entrance (re-set par nahi)
            if (mFirstLoad) {
                mFirstLoad = false;
                GlassAnim.listEntranceStagger(mList);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks, then parses it. Any failure, including a
     * missing asset or no activity, yields an empty list, which load() shows as an error.
     */
    private List<Video> loadBundled() {
        Activity act = getActivity();
        if (act == null) return new ArrayList<>();
        try {
            InputStream is = act.getAssets().open("videos.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) >= 0) bos.write(buf, 0, n);
            is.close();
            return parseJson(bos.toByteArray());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Turns UTF-8 JSON bytes into entries and skips any without an id. Because the catch sits
     * outside the loop, a bad element stops parsing but keeps the entries collected before it.
     */
    private List<Video> parseJson(byte[] data) {
        List<Video> out = new ArrayList<>();
        try {
            String json = new String(data, "UTF-8");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Video v = new Video();
                v.id = o.optString("id");
                v.title = o.optString("title");
                v.published = o.optString("published");
                if (v.id != null && !v.id.isEmpty() && v.title != null) out.add(v);
            }
        } catch (Exception ignore) {}
        // Newest first
        Collections.sort(out, (a, b) -> {
            String pa = a.published != null ? a.published : "";
            String pb = b.published != null ? b.published : "";
            return pb.compareTo(pa);
        });
        // Keeps only the first 20 after sorting. subList returns a view over the sorted list.
        if (out.size() > 20) out = out.subList(0, 20);
        return out;
    }

    /**
     * Reorders the first ten characters from YYYY-MM-DD to DD-MM-YYYY. Null or shorter input gives
     * an empty string, and a prefix without two dashes throws inside the try, which also yields an
     * empty string.
     */
    private String formatDate(String iso) {
        if (iso == null || iso.length() < 10) return "";
        try {
            String s = iso.substring(0, 10);
            String[] parts = s.split("-");
            return parts[2] + "-" + parts[1] + "-" + parts[0];
        } catch (Exception e) { return ""; }
    }
}
