package com.wellevex.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Main hub: a header with the user's avatar (opens the profile sheet), six tabs
 * (0 होम, 1 PDF, 2 कमाओ, 3 वीडियो, 4 स्टोर, 5 प्रोफ़ाइल) and a particle backdrop.
 * The open tab survives recreate() (language / theme switch).
 */
public class MainActivity extends Activity {

    private static final String KEY_TAB = "tab";
    private static final int[] TAB_LABELS = {R.string.tab_home, R.string.tab_pdfs, R.string.tab_earning,
            R.string.tab_videos, R.string.tab_store, R.string.tab_profile};

    private int currentTab = 0;
    private LinearLayout tabBar;
    private AvatarView avatar;

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(LanguageManager.wrap(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EdgeToEdgeFix.apply(this);
        TapSparkle.install(this);

        ((TextView) findViewById(R.id.main_title)).setText(R.string.app_name);
        avatar = findViewById(R.id.main_avatar);
        avatar.setOnClickListener(v -> ProfileSheet.show(this));

        tabBar = findViewById(R.id.main_tabs);
        for (int i = 0; i < TAB_LABELS.length; i++) {
            final int idx = i;
            TextView t = new TextView(this);
            t.setText(TAB_LABELS[i]);
            t.setTextSize(12);
            t.setTextColor(0xFFF5F7FF);
            t.setGravity(Gravity.CENTER);
            int p = (int) (12 * getResources().getDisplayMetrics().density);
            t.setPadding(0, p, 0, p);
            t.setOnClickListener(v -> selectTab(idx));
            tabBar.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }

        selectTab(savedInstanceState != null ? savedInstanceState.getInt(KEY_TAB, 0) : 0);

        // App open: daily streak and the remote config (maintenance, update, announcement, banner).
        StreakManager.recordOpen(this);
        if (savedInstanceState == null) AppConfigCheck.check(this);
    }

    /** Fragment shown on each tab. */
    static Fragment fragmentFor(int tab) {
        switch (tab) {
            case 1: return new PdfsFragment();
            case 2: return new EarningFragment();
            case 3: return new VideosFragment();
            case 4: return new StoreFragment();
            case 5: return new ProfileFragment();
            default: return new HomeFragment();
        }
    }

    public void selectTab(int tab) {
        show(tab, fragmentFor(tab));
    }

    /** Opens the PDF tab filtered to one category (home category grid). */
    public void openPdfsForCategory(String category) {
        PdfsFragment f = new PdfsFragment();
        f.setInitialCategory(category);
        show(1, f);
    }

    private void show(int tab, Fragment f) {
        currentTab = tab < 0 || tab >= TAB_LABELS.length ? 0 : tab;
        getFragmentManager().beginTransaction().replace(R.id.main_content, f).commit();
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (i == currentTab) tabBar.getChildAt(i).setBackgroundResource(R.drawable.tab_active_glass);
            else tabBar.getChildAt(i).setBackground(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        JSONObject me = new AuthManager(this).currentUser();
        avatar.refresh(me != null ? me.optString("name", "Student") : OnboardingManager.getUserName(this));
    }

    /** Back in the foreground after the app (or a screen on top) was left. */
    @Override
    protected void onRestart() {
        super.onRestart();
        AdManager.onAppForeground(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(KEY_TAB, currentTab);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ProfileSheet.handleActivityResult(this, requestCode, resultCode, data)) return;
        ProfilePhotoHelper.handleActivityResult(this, requestCode, resultCode, data);
    }
}
