/*
 * Shows a list of at most 20 videos read from a JSON array fetched over HTTP, or from the bundled
 * videos.json asset when the fetch fails. Users narrow the list with three linked spinners and
 * mark each video with a status. Each parsed entry is tagged with exam, subject and topic by the
 * first keyword rule its lowercased title matches. mAll holds the result, and applyFilter copies
 * the matching subset into mShown, which backs the list adapter. The exam choice limits the
 * subject choices, and both limit the topic choices; mBuiltFor lets selection callbacks rebuild
 * lower spinners only when the exam and subject pair changes. Statuses live in a private
 * SharedPreferences file keyed by video id, and an optional intent extra preselects all three
 * levels once after loading.
 */
package com.wellevex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Video library. Loads videos.json (falling back to the bundled asset), classifies every
 * video by title keywords into Exam / Subject / Topic, and provides cascading filters
 * (exam->subject->topic), video list, tap-to-play, and per-video status
 * (complete / running / later) stored in SharedPreferences.
 */
public class VideoLibraryActivity extends Activity {

    /**
     * Extra read by applyTopicPrefilter; its value has the form exam|subject|topic, and each part
     * is matched exactly against spinner item text.
     */
    public static final String EXTRA_TOPIC_FILTER = "topic_filter";

    private static final String VIDEOS_URL = "https://videos.example/videos.json";
    /**
     * Name of the preferences file that holds one int per video id: 0, 1 or 2 indexes
     * STATUS_LABEL, and an absent key means no status.
     */
    private static final String PREF_STATUS = "psc_videostatus";
    /**
     * The three ALL_ values sit first in each spinner and, when selected, switch off that level of
     * the filter; GENERAL is the tag given to titles that no rule matches.
     */
    private static final String ALL_EXAMS = "सभी परीक्षाएँ";
    private static final String ALL_SUBJECTS = "सभी विषय";
    private static final String ALL_TOPICS = "सभी टॉपिक";
    private static final String GENERAL = "सामान्य";

    private static final String[] STATUS_LABEL = {"✅ पूरा", "▶ चल रहा", "🕐 बाद में"};

    // First keyword match in title wins -> exam|subject|topic|keywords
    private static final String[] RULES = {
        "BA/कॉलेज|इतिहास|गांधी युग|गांधी,gandhi,सत्याग्रह,चंपारण,खेड़ा",
        "BA/कॉलेज|इतिहास|1857 की क्रांति|1857,क्रांति,स्वतंत्रता संग्राम,जलियांवाला",
        "BA/कॉलेज|इतिहास|राष्ट्रीय आंदोलन|असहयोग,स्वदेशी,सूरत विभाजन,बंगाल विभाजन,कांग्रेस,his7100,his7101,his7102",
        "BA/कॉलेज|इतिहास|संक्षिप्त नोट्स|60 सेकंड,shorts,संक्षिप्त",
        "BA/कॉलेज|इतिहास|वन शॉट|one shot,संपूर्ण,मैराथन",
        "BA/कॉलेज|राजनीति विज्ञान|राजनीतिक विचारक|प्लेटो,plato,मैकियावली,machiavelli",
        "BA/कॉलेज|राजनीति विज्ञान|राजनीतिक विचारधारा|मार्क्स,marx,रॉल्स,rawls,उदारवाद",
        "BA/कॉलेज|समाजशास्त्र|सामाजिक सिद्धांत|sociology,समाजशास्त्र,संस्कृति,culture",
        "BA/कॉलेज|हिंदी साहित्य|मध्यकालीन काव्य|भक्ति,bhakti,कबीर,kabir",
        "BA/कॉलेज|हिंदी साहित्य|आधुनिक गद्य|गोदान,godan,प्रेमचंद,उपन्यास,novel",
        "BA/कॉलेज|हिंदी साहित्य|वन शॉट|one shot,संपूर्ण,हिंदी साहित्य",
        "BA/कॉलेज|इतिहास|स्रोत व विधि|स्रोत,source",
        "UPSC|इतिहास|आधुनिक भारत|ias,आईएएस,upsc,सिविल सेवा",
        "UPSC|राजव्यवस्था|संविधान|मूल अधिकार,fundamental rights,संविधान,constitution",
        "UPSC|राजव्यवस्था|संघीय ढांचा|संसद,parliament,राज्यपाल,governor",
        "UPSC|भूगोल|भौतिक भूगोल|जलवायु,climate,भूकंप",
        "UPSC|भूगोल|भारतीय भूगोल|कृषि,agriculture,नदी,river",
        "UPSC|अर्थव्यवस्था|भारतीय अर्थव्यवस्था|बजट,budget,gdp,मुद्रास्फीति,inflation",
        "SSC|गणित|अंकगणित|प्रतिशत,percentage,औसत,average",
        "SSC|गणित|बीजगणित|algebra,बीजगणित,समीकरण",
        "SSC|गणित|ज्यामिति|geometry,ज्यामिति,त्रिभुज",
        "SSC|रीजनिंग|मौखिक रीजनिंग|श्रृंखला,series,कोडिंग,coding",
        "SSC|रीजनिंग|विश्लेषणात्मक|रक्त संबंध,blood relation,दिशा,direction",
        "SSC|सामान्य ज्ञान|इतिहास|इतिहास,history",
        "SSC|सामान्य ज्ञान|विज्ञान|विज्ञान,science,भौतिकी,physics",
        "SSC|हिंदी|व्याकरण|संधि,sandhi,समास,samas",
        "SSC|अंग्रेज़ी|वोकैबुलरी|synonym,antonym,पर्यायवाची",
        "Railway|गणित|अंकगणित|अनुपात,ratio,समय कार्य,time and work",
        "Railway|गणित|वाणिज्य गणित|लाभ हानि,profit loss,ब्याज,interest",
        "Railway|रीजनिंग|पजल|पजल,puzzle,बैठने की व्यवस्था,seating",
        "Railway|सामान्य विज्ञान|भौतिकी|भौतिकी,physics",
        "Railway|सामान्य विज्ञान|रसायन विज्ञान|रसायन,chemistry",
        "Railway|सामान्य विज्ञान|जीव विज्ञान|जीव विज्ञान,biology",
        "Railway|करेंट अफेयर्स|राष्ट्रीय|रेलवे,railway,rrb,ntpc,ग्रुप डी,group d",
        "Banking|क्वांट|संख्या श्रृंखला|number series,संख्या श्रृंखला",
        "Banking|क्वांट|सरलीकरण|simplification,सरलीकरण",
        "Banking|क्वांट|डेटा व्याख्या|data interpretation,डेटा व्याख्या",
        "Banking|रीजनिंग|पजल|पजल,puzzle",
        "Banking|रीजनिंग|तार्किक रीजनिंग|सिलोगिज्म,syllogism,असमानता,inequality",
        "Banking|अंग्रेज़ी|रीडिंग|comprehension,पैरा जंबल,para jumble",
        "Banking|बैंकिंग जागरूकता|वित्तीय ज्ञान|rbi,बैंक,bank,वित्तीय,financial,ibps,sbi",
        "RPSC|इतिहास|राजस्थान इतिहास|युद्ध,battle,राजपूत,rajput,हल्दीघाटी",
        "RPSC|इतिहास|किले व स्मारक|किला,fort,किले",
        "RPSC|भूगोल|राजस्थान भूगोल|थार,thar,मरुस्थल,desert",
        "RPSC|भूगोल|संसाधन|खनिज,mineral,नदियां",
        "RPSC|कला-संस्कृति|मेले व त्योहार|मेला,fair,मेले,त्योहार,festival",
        "RPSC|कला-संस्कृति|लोक कला|लोकगीत,folk,वेशभूषा",
        "RPSC|राजव्यवस्था|पंचायती राज|panchayat,पंचायत",
        "RPSC|राजव्यवस्था|राज्य प्रशासन|विधानसभा,assembly,राज्यपाल",
        "Teaching|बाल विकास|विकास मनोविज्ञान|विकास,development,अधिगम,learning,ctet,tet",
        "Teaching|बाल विकास|बुद्धि व व्यक्तित्व|बुद्धि,intelligence,व्यक्तित्व,personality",
        "Teaching|हिंदी शिक्षण|भाषा शिक्षण|भाषा,language,शिक्षण विधि",
        "Teaching|हिंदी शिक्षण|व्याकरण शिक्षण|व्याकरण,grammar",
        "Teaching|गणित शिक्षण|संख्या शिक्षण|संख्या,number",
        "Teaching|पर्यावरण अध्ययन|परिवार व भोजन|परिवार,family,भोजन,food,पानी,water",
        "Defence|गणित|त्रिकोणमिति|trigonometry,त्रिकोणमिति,nda,cds",
        "Defence|गणित|बीजगणित|matrix,मैट्रिक्स,probability,संभाव्यता",
        "Defence|अंग्रेज़ी|वोकैबुलरी|synonyms,antonyms,one word",
        "Defence|सामान्य योग्यता|इतिहास व भूगोल|history,geography,अग्निवीर,agniveer",
        "Police|हिंदी|व्याकरण|संधि,समास,police,पुलिस,constable",
        "Police|हिंदी|साहित्य|रस,अलंकार",
        "Police|सामान्य ज्ञान|इतिहास व संविधान|इतिहास,संविधान",
        "Police|गणित|अंकगणित|प्रतिशत,औसत",
        "Police|रीजनिंग|मौखिक|श्रृंखला,दिशा"
    };

    /**
     * One list entry; published is kept as raw text whose first ten characters are read as a
     * year-month-day date, and the three tags start as GENERAL until classify sets them.
     */
    private static final class Video {
        String id, title, published;
        String exam = GENERAL, subject = GENERAL, topic = GENERAL;
    }

    /**
     * mAll holds every loaded video in newest-first order; mShown is the filtered subset the
     * adapter reads, and applyFilter clears and refills it.
     */
    private final List<Video> mAll = new ArrayList<>();
    private final List<Video> mShown = new ArrayList<>();
    private BaseAdapter mAdapter;

    private Spinner mExamSp, mSubSp, mTopicSp;
    private View mLoading, mError;
    private TextView mErrorText, mEmptyText;
    /**
     * Stays false until initSpinners has given the exam spinner its adapter, so selection
     * callbacks before the first load are ignored; applyTopicPrefilter also lowers it while it
     * sets selections.
     */
    private boolean mSpinnerInit = false;
    /** "exam|subject" the topic list was last built for. */
    private String mBuiltFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_library);
        findViewById(android.R.id.content).startAnimation(AnimationUtils.loadAnimation(this, R.anim.screen_in));
        EdgeToEdgeFix.apply(this);

        mExamSp = findViewById(R.id.library_exam_spinner);
        mSubSp = findViewById(R.id.library_subject_spinner);
        mTopicSp = findViewById(R.id.library_topic_spinner);
        mLoading = findViewById(R.id.library_loading);
        mError = findViewById(R.id.library_error);
        mErrorText = findViewById(R.id.library_error_text);
        mEmptyText = findViewById(R.id.library_empty);
        // Retry reruns the whole fetch, including its asset fallback.
        findViewById(R.id.library_retry).setOnClickListener(v -> load());
        GlassAnim.pressScale(findViewById(R.id.library_retry));

        ListView lv = findViewById(R.id.library_list);
        lv.setAdapter(mAdapter = new BaseAdapter() {
            @Override public int getCount() { return mShown.size(); }
            @Override public Object getItem(int i) { return mShown.get(i); }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                // Rows are recycled, so every field and the click listener are set again on each
                // bind; the listener must capture this row's video, not one from an earlier bind.
                if (convertView == null)
                    convertView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_video_library_row, parent, false);
                Video v = mShown.get(i);
                ((TextView) convertView.findViewById(R.id.row_title)).setText(v.title);
                String meta = v.exam + " • " + v.subject + " • " + v.topic;
                // The date is appended only when published has at least the ten characters that
                // formatDate slices.
                if (v.published != null && v.published.length() >= 10)
                    meta += " • " + formatDate(v.published);
                ((TextView) convertView.findViewById(R.id.row_meta)).setText(meta);

                Button statusBtn = convertView.findViewById(R.id.row_status);
                int st = getStatus(v.id);
                // -1 from getStatus means no status and shows an empty circle; 0 to 2 index
                // STATUS_LABEL.
                statusBtn.setText(st < 0 ? "⚪" : STATUS_LABEL[st]);
                statusBtn.setOnClickListener(x -> {
                    cycleStatus(v.id);
                    // Redraws all rows so the button text shows the status cycleStatus has just
                    // written.
                    notifyDataSetChanged();
                });
                return convertView;
            }
        });
        lv.setOnItemClickListener((parent, view, pos, id) -> {
            Video v = mShown.get(pos);
            // If no installed app can handle the ACTION_VIEW intent, startActivity throws, and a
            // short toast is shown instead of a crash.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=" + v.id)));
            } catch (Exception e) {
                Toast.makeText(this, "वीडियो नहीं खुल पाया", Toast.LENGTH_SHORT).show();
            }
        });

        AdapterView.OnItemSelectedListener f = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (!mSpinnerInit) return;
                // Spinners report selections after layout, those set in code too (the topic
                // prefilter's), so only a changed exam or subject rebuilds the lists below it.
                boolean changed = !(selected(mExamSp, ALL_EXAMS) + "|" + selected(mSubSp, ALL_SUBJECTS)).equals(mBuiltFor);
                // Example: moving the exam from the ALL_ entry to SSC makes the key differ from
                // mBuiltFor, so subjects and topics are rebuilt; picking a topic leaves the key
                // equal and only filters.
                if (p == mExamSp && changed) {
                    rebuildSubjects();
                    rebuildTopics();
                } else if (p == mSubSp && changed) {
                    rebuildTopics();
                }
                applyFilter();
            }
            @Override public void onNothingSelected(AdapterView<?> p) { }
        };
        mExamSp.setOnItemSelectedListener(f);
        mSubSp.setOnItemSelectedListener(f);
        mTopicSp.setOnItemSelectedListener(f);

        load();
    }

    /**
     * Shows the loading view and hides any earlier error before fetching; both callbacks parse
     * first and then post view changes through runOnUiThread, because views may only be touched on
     * the main thread.
     */
    private void load() {
        mLoading.setVisibility(View.VISIBLE);
        mError.setVisibility(View.GONE);
        HttpUtil.get(VIDEOS_URL, 20000, new HttpUtil.Callback() {
            @Override public void onOk(byte[] data) {
                final List<Video> parsed = parseAndClassify(data);
                runOnUiThread(() -> {
                    mLoading.setVisibility(View.GONE);
                    // An empty result, from a body that is not a JSON array or one with no usable
                    // entries, shows the error panel and leaves any earlier mAll in place.
                    if (parsed.isEmpty()) {
                        mErrorText.setText("वीडियो लोड नहीं हो पाए। इंटरनेट जांचें।");
                        mError.setVisibility(View.VISIBLE);
                    } else {
                        mAll.clear();
                        mAll.addAll(parsed);
                        initSpinners();
                    }
                });
            }

            @Override public void onFail(String msg) {
                // Online failed -> try video list bundled in app
                final List<Video> parsed = loadBundled();
                runOnUiThread(() -> {
                    mLoading.setVisibility(View.GONE);
                    if (parsed.isEmpty()) {
                        mErrorText.setText("वीडियो लोड नहीं हो पाए। इंटरनेट जांचें।");
                        mError.setVisibility(View.VISIBLE);
                    } else {
                        // The list is replaced wholesale and the spinners are rebuilt from it, so
                        // a successful retry drops the previous filter choices.
                        mAll.clear();
                        mAll.addAll(parsed);
                        initSpinners();
                    }
                });
            }
        });
    }

    private List<Video> loadBundled() {
        try {
            InputStream in = getAssets().open("videos.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
            in.close();
            return parseAndClassify(bos.toByteArray());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private List<Video> parseAndClassify(byte[] data) {
        List<Video> all = new ArrayList<>();
        try {
            // Entries without a non-empty id are skipped; a malformed entry or bad JSON ends the
            // loop, keeping the entries parsed so far.
            JSONArray arr = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Video v = new Video();
                v.id = o.optString("id");
                v.title = o.optString("title");
                v.published = o.optString("published");
                if (v.id == null || v.id.isEmpty() || v.title == null) continue;
                classify(v);
                all.add(v);
            }
        } catch (Exception e) {
            // keep whatever was parsed before the error
        }
        // newest first, at most 20
        all.sort((a, b) -> (b.published != null ? b.published : "")
                .compareTo(a.published != null ? a.published : ""));
        // The sort above compares published as plain text in descending order, so it orders by
        // date only when the strings share a fixed-width, year-first form, and missing values
        // count as empty and go last. The first 20 after sorting are returned as a sublist view.
        return all.size() > 20 ? all.subList(0, 20) : all;
    }

    private void classify(Video v) {
        // Titles are lowercased so the lowercase Latin keywords match any capitalisation;
        // Devanagari text is unaffected.
        String t = v.title == null ? "" : v.title.toLowerCase();
        for (String rule : RULES) {
            // Each rule has the form exam|subject|topic|keywords; the limit of 4 keeps the keyword
            // part whole, and a rule with fewer fields is skipped.
            String[] parts = rule.split("\\|", 4);
            if (parts.length < 4) continue;
            for (String kw : parts[3].split(",")) {
                // Matching is by substring in rule order, so the earliest rule with any hit wins:
                // a title containing both plato and marx gets the political-thinker rule, which
                // comes before the ideology rule. A keyword also matches inside a longer word.
                if (!kw.isEmpty() && t.contains(kw)) {
                    v.exam = parts[0];
                    v.subject = parts[1];
                    v.topic = parts[2];
                    return;
                }
            }
        }
        // No keyword matched, so all three tags fall back to GENERAL.
        v.exam = GENERAL;
        v.subject = GENERAL;
        v.topic = GENERAL;
    }

    /**
     * Exam choices keep first-seen order over the newest-first list, and the set drops duplicates.
     * The flag is raised before rebuilding so that later selection callbacks take effect. The
     * prefilter runs last so it sees filled spinners, and any exception from it is swallowed,
     * leaving the unfiltered view.
     */
    private void initSpinners() {
        LinkedHashSet<String> exams = new LinkedHashSet<>();
        for (Video v : mAll) exams.add(v.exam);
        mExamSp.setAdapter(simpleAdapter(ALL_EXAMS, new ArrayList<>(exams)));
        mSpinnerInit = true;
        rebuildSubjects();
        rebuildTopics();
        applyFilter();
        try { applyTopicPrefilter(); } catch (Exception e) { }
    }

    private void applyTopicPrefilter() {
        String f = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_TOPIC_FILTER);
        if (f == null || f.isEmpty()) return;
        // The extra is removed after its first read, so a retry or a later load does not apply it
        // again.
        getIntent().removeExtra(EXTRA_TOPIC_FILTER);
        // Limit -1 keeps trailing empty fields; for example SSC|गणित|अंकगणित gives three parts,
        // and fewer than three parts abort.
        String[] p = f.split("\\|", -1);   // exam|subject|topic
        if (p.length < 3) return;
        int se = spinnerPos(mExamSp, p[0]);
        // An exam missing from the spinner aborts with nothing changed; a missing subject or topic
        // stops at the last level found, so the list is still narrowed that far.
        if (se < 0) return;                // corrupt / unknown -> skip safely
        mSpinnerInit = false;
        try {
            // Each setSelection comes before the rebuild below it, because rebuildSubjects and
            // rebuildTopics read the current selections; the finally block restores the flag even
            // if one of these calls throws.
            mExamSp.setSelection(se);
            rebuildSubjects();
            int ss = spinnerPos(mSubSp, p[1]);
            if (ss >= 0) {
                mSubSp.setSelection(ss);
                rebuildTopics();
                int st = spinnerPos(mTopicSp, p[2]);
                if (st >= 0) mTopicSp.setSelection(st);
            }
        } finally {
            mSpinnerInit = true;           // ensure list applies again
        }
        applyFilter();                     // final filtered state
    }

    /**
     * Returns the first index whose item text equals value exactly, or -1 for a null value, a
     * missing adapter, no match or any exception.
     */
    private int spinnerPos(Spinner sp, String value) {
        try {
            if (value == null || sp == null || sp.getAdapter() == null) return -1;
            for (int i = 0; i < sp.getAdapter().getCount(); i++) {
                Object o = sp.getAdapter().getItem(i);
                if (o != null && value.equals(o.toString())) return i;
            }
        } catch (Exception e) { /* ignore */ }
        return -1;
    }

    /**
     * Puts the ALL_ entry at index 0 ahead of the items, so index 0 always means no filter at that
     * level.
     */
    private ArrayAdapter<String> simpleAdapter(String first, List<String> items) {
        List<String> list = new ArrayList<>();
        list.add(first);
        list.addAll(items);
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    /**
     * Lists the subjects of videos under the selected exam, or of all videos when the ALL_ entry
     * is selected; setting a new adapter replaces the earlier subject choice.
     */
    private void rebuildSubjects() {
        String e = selected(mExamSp, ALL_EXAMS);
        LinkedHashSet<String> subjects = new LinkedHashSet<>();
        for (Video v : mAll)
            if (ALL_EXAMS.equals(e) || v.exam.equals(e)) subjects.add(v.subject);
        mSubSp.setAdapter(simpleAdapter(ALL_SUBJECTS, new ArrayList<>(subjects)));
    }

    private void rebuildTopics() {
        String e = selected(mExamSp, ALL_EXAMS);
        String s = selected(mSubSp, ALL_SUBJECTS);
        // Recording the exam and subject pair here lets the listener tell later callbacks for the
        // same pair apart from real changes.
        mBuiltFor = e + "|" + s;
        LinkedHashSet<String> topics = new LinkedHashSet<>();
        for (Video v : mAll)
            if ((ALL_EXAMS.equals(e) || v.exam.equals(e))
                    && (ALL_SUBJECTS.equals(s) || v.subject.equals(s)))
                topics.add(v.topic);
        mTopicSp.setAdapter(simpleAdapter(ALL_TOPICS, new ArrayList<>(topics)));
    }

    private String selected(Spinner sp, String def) {
        Object o = sp.getSelectedItem();
        return o != null ? o.toString() : def;
    }

    /**
     * A video is shown only when it passes all three levels; a level passes when its ALL_ entry is
     * selected or the video's tag equals the selection. The empty notice appears when nothing
     * passes.
     */
    private void applyFilter() {
        String e = selected(mExamSp, ALL_EXAMS);
        String s = selected(mSubSp, ALL_SUBJECTS);
        String t = selected(mTopicSp, ALL_TOPICS);
        mShown.clear();
        for (Video v : mAll) {
            if ((ALL_EXAMS.equals(e) || v.exam.equals(e))
                    && (ALL_SUBJECTS.equals(s) || v.subject.equals(s))
                    && (ALL_TOPICS.equals(t) || v.topic.equals(t))) mShown.add(v);
        }
        mAdapter.notifyDataSetChanged();
        mEmptyText.setVisibility(mShown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private int getStatus(String id) {
        return getSharedPreferences(PREF_STATUS, MODE_PRIVATE).getInt(id, -1);
    }

    /**
     * Cycles -1, 0, 1, 2 and back to -1, removing the key rather than storing -1 so that absent
     * and none read the same. apply writes to disk in the background but updates the in-memory
     * values at once, so the redraw that follows sees the new status.
     */
    private void cycleStatus(String id) {
        SharedPreferences p = getSharedPreferences(PREF_STATUS, MODE_PRIVATE);
        int cur = p.getInt(id, -1);
        int next = cur >= 2 ? -1 : cur + 1;
        SharedPreferences.Editor ed = p.edit();
        if (next < 0) ed.remove(id);
        else ed.putInt(id, next);
        ed.apply();
    }

    /**
     * Reorders a leading YYYY-MM-DD into DD-MM-YYYY; if the first ten characters hold fewer than
     * two hyphens, p[2] throws and an empty string is returned.
     */
    private String formatDate(String published) {
        try {
            String[] p = published.substring(0, 10).split("-");
            return p[2] + "-" + p[1] + "-" + p[0];
        } catch (Exception e) {
            return "";
        }
    }
}
