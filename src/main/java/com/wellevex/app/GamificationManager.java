package com.wellevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Gamification engine — XP, levels, coins and badges.
 *
 * <p>All state is persisted in a single SharedPreferences file ("psc_game"):
 * <ul>
 *   <li>XP: {@code int} total of earned experience points.</li>
 *   <li>Coins: {@code int} awarded for leveling up (20 coins times the new level).</li>
 *   <li>Badges: {@code Set<String>} encoded as a comma-delimited String.</li>
 * </ul>
 *
 * <p>Every storage access is wrapped in try/catch — a gamification failure must
 * NEVER crash or visually break the host activity. Context arguments may be null.
 */
public final class GamificationManager {

    // ===== Public badge name constants =====
    public static final String BADGE_STREAK_7 = "7-दिवसीय स्ट्रीक";
    public static final String BADGE_STREAK_30 = "30-दिवसीय स्ट्रीक";
    public static final String BADGE_QUIZ_100 = "100 क्विज़";
    public static final String BADGE_FIRST_MOCK = "पहला मॉक टेस्ट";
    public static final String BADGE_XP_1000 = "1000 XP";
    public static final String BADGE_XP_5000 = "5000 XP";

    // ===== XP source awards =====
    public static final int XP_QUIZ_CORRECT = 10;   // per correct answer
    public static final int XP_QUIZ_COMPLETE = 20;  // per completed quiz
    public static final int XP_MOCK_COMPLETE = 50;
    public static final int XP_CHALLENGE = 100;
    public static final int XP_DAILY_QUIZ = 30;

    // ===== Level model =====
    public static final int MAX_LEVEL = 10;
    /** XP required to REACH each level (index = level - 1). */
    private static final int[] LEVEL_XP = {
            0, 100, 250, 500, 1000, 2000, 4000, 7500, 12000, 20000
    };

    private static final String PREFS = "psc_game";
    private static final String KEY_XP = "xp";
    private static final String KEY_COINS = "coins";
    private static final String KEY_BADGES = "badges";

    private GamificationManager() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // =====================================================================
    // XP
    // =====================================================================

    /**
     * Add XP from an event. Detects level-ups (awarding coins) and returns true
     * when the level increased as a result.
     *
     * @param c      context
     * @param amount XP to add (must be &gt; 0)
     * @param reason free-text reason (currently unused)
     * @return true when this call caused a level-up
     */
    public static boolean addXP(Context c, int amount, String reason) {
        try {
            // A null context or a non-positive amount writes nothing and reports no level-up.
            if (c == null || amount <= 0) return false;
            int before = getXP(c);
            int levelBefore = levelFor(before);
            int after = before + amount;
            prefs(c).edit().putInt(KEY_XP, after).apply();
            int levelAfter = levelFor(after);
            // Levels are compared before and after the write, so a call that crosses several
            // levels pays coins once, for the final level only. For example, adding 200 XP to 90
            // gives 290, which moves from level 1 to level 3 and awards 60 coins.
            if (levelAfter > levelBefore) {
                // 20 coins times the newly reached level.
                addCoins(c, 20 * levelAfter);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static int getXP(Context c) {
        try {
            if (c == null) return 0;
            return prefs(c).getInt(KEY_XP, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getLevel(Context c) {
        return levelFor(getXP(c));
    }

    /** Level for a raw XP total, clamped to 1..{@link #MAX_LEVEL}. */
    public static int levelFor(int xp) {
        // LEVEL_XP is ascending, so the last threshold met wins and no break is needed. Any
        // negative total stays at level 1, and anything from 20000 up is level 10. For example,
        // 250 XP gives level 3 and 249 XP gives level 2.
        int level = 1;
        for (int i = 0; i < LEVEL_XP.length; i++) {
            if (xp >= LEVEL_XP[i]) level = i + 1;
        }
        return level;
    }

    /** XP at which the current level started. */
    public static int levelStartXp(int level) {
        try {
            // Out-of-range levels are clamped before indexing. Level 4 returns 500, level 0
            // returns the level-1 floor and level 11 returns the level-10 floor.
            if (level < 1) level = 1;
            if (level > MAX_LEVEL) level = MAX_LEVEL;
            return LEVEL_XP[level - 1];
        } catch (Exception e) {
            return 0;
        }
    }

    /** XP required to reach the next level (or the max level's floor at max). */
    public static int nextLevelXp(int level) {
        try {
            if (level < 1) level = 1;
            // At the top level there is no next threshold, so this returns the level-10 floor, the
            // same value as levelStartXp(MAX_LEVEL). Below the top, level 3 returns 500.
            if (level >= MAX_LEVEL) return LEVEL_XP[LEVEL_XP.length - 1];
            return LEVEL_XP[level];
        } catch (Exception e) {
            return LEVEL_XP[0];
        }
    }

    public static String levelLabel(int level) {
        return "लेवल " + level;
    }

    // =====================================================================
    // Coins
    // =====================================================================

    public static int getCoins(Context c) {
        try {
            if (c == null) return 0;
            return prefs(c).getInt(KEY_COINS, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void addCoins(Context c, int n) {
        try {
            // Zero or negative amounts are ignored, so this path only ever raises the balance.
            if (c == null || n <= 0) return;
            int current = getCoins(c);
            prefs(c).edit().putInt(KEY_COINS, current + n).apply();
        } catch (Exception ignored) {
            // never break the host
        }
    }

    // =====================================================================
    // Badges
    // =====================================================================

    /**
     * Evaluate achievements from current progress data and award any newly
     * earned badges. Returns the list of badge names awarded NOW (empty when
     * nothing new was earned).
     */
    public static List<String> checkAndAwardBadges(Context c) {
        List<String> awarded = new ArrayList<>();
        try {
            if (c == null) return awarded;

            // Existing badges so we only report newly awarded ones.
            Set<String> badges = new LinkedHashSet<>(getBadges(c));

            // Pull current progress from the trackers.
            int streak = 0;
            // Each tracker read has its own try. A failing source leaves its count at 0, and the
            // remaining badges are still evaluated.
            try {
                streak = StreakManager.getStreak(c);
            } catch (Exception ignored) {
            }

            int totalQuizzes = 0;
            boolean hasMock = false;
            try {
                List<QuizHistory.Entry> history = QuizHistory.getAll(c);
                if (history != null) {
                    totalQuizzes = history.size();
                    for (QuizHistory.Entry e : history) {
                        // A mock test is recognised only by a history entry whose bank starts with
                        // "mock_". One such entry is enough.
                        if (e != null && e.bank != null && e.bank.startsWith("mock_")) {
                            hasMock = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            int xp = getXP(c);

            // New names are added into the copy of the stored badges, and LinkedHashSet keeps the
            // saved order with new names at the end. Badges are only ever added, so a streak badge
            // stays after the streak drops.
            evaluate(badges, awarded, BADGE_STREAK_7, streak >= 7);
            evaluate(badges, awarded, BADGE_STREAK_30, streak >= 30);
            evaluate(badges, awarded, BADGE_QUIZ_100, totalQuizzes >= 100);
            evaluate(badges, awarded, BADGE_FIRST_MOCK, hasMock);
            evaluate(badges, awarded, BADGE_XP_1000, xp >= 1000);
            evaluate(badges, awarded, BADGE_XP_5000, xp >= 5000);

            // Storage is rewritten only when something new was earned.
            if (!awarded.isEmpty()) {
                saveBadges(c, badges);
            }
        } catch (Exception ignored) {
            // never break the host
        }
        return awarded;
    }

    private static void evaluate(Set<String> badges, List<String> awarded,
                                 String badge, boolean condition) {
        // Set.add returns false for a badge already held, so each badge is reported once, on the
        // call that first earns it.
        if (condition && badges.add(badge)) {
            awarded.add(badge);
        }
    }

    /** All badges earned so far (may be empty). */
    public static List<String> getBadges(Context c) {
        List<String> out = new ArrayList<>();
        try {
            if (c == null) return out;
            String raw = prefs(c).getString(KEY_BADGES, "");
            if (raw == null || raw.isEmpty()) return out;
            // Pieces are trimmed and blanks are dropped, so ",,a, b" reads as [a, b]. An unset key
            // gives an empty list.
            for (String s : raw.split(",")) {
                s = s.trim();
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void saveBadges(Context c, Set<String> badges) {
        try {
            StringBuilder sb = new StringBuilder();
            for (String b : badges) {
                if (b == null || b.isEmpty()) continue;
                if (sb.length() > 0) sb.append(",");
                // Badge names contain no commas, but strip defensively anyway.
                sb.append(b.replace(",", " ").trim());
            }
            // A comma inside a name would split into two badges when getBadges reads the string
            // back, so it becomes a space before the join.
            prefs(c).edit().putString(KEY_BADGES, sb.toString()).apply();
        } catch (Exception ignored) {
        }
    }
}
