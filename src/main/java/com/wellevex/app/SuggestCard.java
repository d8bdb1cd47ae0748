package com.wellevex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/** Home "आज का सुझाव": a topic due for revision today, else the weakest topic, else the daily quiz. */
public final class SuggestCard {

    private SuggestCard() {}

    public static View build(final Activity act) {
        String topic = null, line;
        List<String[]> due = RevisionManager.dueToday(act);
        if (!due.isEmpty()) {
            topic = due.get(0)[0];
            line = "🔁 रिवीज़न का समय: " + topic;
        } else {
            int most = 0;
            for (Map.Entry<String, Integer> e : QuizHistory.topicMistakes(act).entrySet()) {
                if (e.getValue() > most) { most = e.getValue(); topic = e.getKey(); }
            }
            line = topic != null ? "📉 कमज़ोर टॉपिक की प्रैक्टिस: " + topic : "📝 आज का डेली क्विज़ दो";
        }
        final Intent go;
        if (topic != null) {
            go = new Intent(act, RevisionQuizActivity.class);
            go.putExtra("weak_topic", topic);
        } else {
            go = new Intent(act, DailyQuizActivity.class);
        }

        LinearLayout card = new LinearLayout(act);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.glass_card_3d);
        int p = (int) (16 * act.getResources().getDisplayMetrics().density);
        card.setPadding(p, p, p, p);
        TextView title = new TextView(act);
        title.setText("💡 आज का सुझाव");
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        card.addView(title);
        TextView body = new TextView(act);
        body.setText(line + "  ›");
        body.setTextSize(15);
        body.setTextColor(0xFFD4AF37);
        card.addView(body);
        card.setOnClickListener(v -> CinematicNav.open(act, go));
        GlassAnim.pressScale(card);
        return card;
    }
}
