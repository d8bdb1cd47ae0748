package com.wellevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Refer &amp; Earn on its own screen (outside MainActivity): hosts EarningFragment.
 */
public class ReferralActivity extends Activity {

    public static void open(Activity a) {
        try { a.startActivity(new Intent(a, ReferralActivity.class)); } catch (Exception ignored) {}
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(LanguageManager.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try { ThemeHelper.apply(this); } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);
        EdgeToEdgeFix.apply(this);
        try { TapSparkle.install(this); } catch (Exception ignored) {}
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new EarningFragment())
                    .commit();
        }
    }
}
