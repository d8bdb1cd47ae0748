/*
 * Shows the signed-in user's profile as a full-width dialog anchored to the bottom of the screen,
 * with actions to change the photo, open reminders or problem reports, sign out, or close.
 * Changing the photo starts a system image picker with REQ_PICK_PHOTO. The host Activity must pass
 * its onActivityResult to handleActivityResult, which writes the chosen image to the shared
 * profile_photo.jpg in filesDir and reopens the sheet so the avatar is drawn again.
 */
package com.wellevex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/** Profile bottom sheet: avatar, name, mobile,
 *  change-photo, sign-out. Device-local photo only. */
public class ProfileSheet {

    /**
     * Differs from ProfilePhotoHelper.REQ_PICK_PHOTO, so both result handlers can be chained and
     * each claims only its own request.
     */
    public static final int REQ_PICK_PHOTO = 1401;

    /**
     * Must keep the same name and directory as ProfilePhotoHelper's FILE_NAME, or the two would
     * read and write different photos.
     */
    public static File photoFile(Context ctx) {
        // The same file ProfilePhotoHelper writes.
        return new File(ctx.getFilesDir(), "profile_photo.jpg");
    }

    public static void show(final Activity act) {
        final AuthManager am = new AuthManager(act);
        JSONObject me = am.currentUser();
        // With no current user or no name field, Student is shown; an empty mobile hides that row
        // below.
        final String name = me != null ? me.optString("name", "Student") : "Student";
        final String mobile = me != null ? me.optString("mobile", "") : "";

        final Dialog d = new Dialog(act, android.R.style.Theme_Material_NoActionBar);
        final View v = LayoutInflater.from(act).inflate(R.layout.sheet_profile, null);
        d.setContentView(v);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = w.getAttributes();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and a height fitted
            // to the content.
            lp.width = -1;
            lp.height = -2;
            lp.windowAnimations = R.style.ProfileSheetAnim;
            w.setAttributes(lp);
        }
        d.setCanceledOnTouchOutside(true);

        final AvatarView avatar = v.findViewById(R.id.sheet_avatar);
        avatar.refresh(name);
        ((TextView) v.findViewById(R.id.sheet_name)).setText(name);
        TextView mob = v.findViewById(R.id.sheet_mobile);
        if (mobile.isEmpty()) mob.setVisibility(View.GONE);
        else mob.setText("📱 " + mobile);

        v.findViewById(R.id.sheet_change_photo).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("image/*");
                // The sheet is dismissed only once the chooser has started; if launching fails, it
                // stays open and a toast is shown.
                try { act.startActivityForResult(Intent.createChooser(pick, act.getString(R.string.profile_pick_title)), REQ_PICK_PHOTO); d.dismiss(); }
                catch (Exception e) { Toast.makeText(act, R.string.profile_pick_failed, Toast.LENGTH_SHORT).show(); }
            }
        });

        // Smart Study Reminders entry point.
        // Report a Problem entry point.
        Button bReminders = v.findViewById(R.id.sheet_reminders);
        // These buttons are looked up defensively; a layout without them just skips the listener.
        if (bReminders != null) {
            bReminders.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    d.dismiss();
                    try { act.startActivity(new Intent(act, ReminderSettingsActivity.class)); }
                    catch (Exception ignored) {}
                }
            });
        }
        Button bReport = v.findViewById(R.id.sheet_report_problem);
        if (bReport != null) {
            bReport.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View x) {
                    d.dismiss();
                    try { act.startActivity(new Intent(act, ReportProblemActivity.class)); }
                    catch (Exception ignored) {}
                }
            });
        }

        v.findViewById(R.id.sheet_logout).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) {
                d.dismiss();
                // Auth and onboarding state are cleared before OnboardingActivity starts. NEW_TASK
                // with CLEAR_TASK empties the back stack, and finish closes the current Activity.
                am.logout();
                // OnboardingManager.clear resets first-run chain
                OnboardingManager.clear(act);
                Toast.makeText(act, R.string.logged_out, Toast.LENGTH_SHORT).show();
                Intent i = new Intent(act, OnboardingActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                act.startActivity(i);
                act.finish();
            }
        });
        v.findViewById(R.id.sheet_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View x) { d.dismiss(); }
        });

        d.show();
        TapSparkle.install(d); // tap sparkle, dialog scope
    }

    /** Call from Activity.onActivityResult; re-renders the avatar on success. */
    public static boolean handleActivityResult(final Activity act, int req, int res, Intent data) {
        if (req != REQ_PICK_PHOTO) return false;
        // A cancelled or empty pick still returns true: the request code was ours, so the result
        // is consumed without any toast.
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        try {
            Bitmap b = AvatarView.decodeBounded(uri, act);
            // A null decode is thrown into the catch below so it gets the same failure toast as
            // any other error.
            if (b == null) throw new Exception("decode failed");
            // rotateByOrientation may recycle its input and return a rotated copy, so b must be
            // reassigned.
            b = ProfilePhotoHelper.rotateByOrientation(act, uri, b);
            File out = photoFile(act);
            // Unlike ProfilePhotoHelper.savePhoto, no square crop or 512 resize happens here. The
            // decoded image overwrites the file at quality 88, and the stream closes even if
            // compress throws.
            try (OutputStream os = new FileOutputStream(out)) {
                b.compress(Bitmap.CompressFormat.JPEG, 88, os);
            }
            b.recycle();
            // The earlier sheet was dismissed when the picker opened, so show builds a fresh one
            // for the avatar to be drawn again.
            Toast.makeText(act, R.string.profile_photo_saved, Toast.LENGTH_SHORT).show();
            // re-open sheet to show new avatar
            show(act);
        } catch (Exception e) {
            Toast.makeText(act, R.string.profile_pick_failed, Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
