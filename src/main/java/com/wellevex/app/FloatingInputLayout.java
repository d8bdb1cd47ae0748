/*
 * Builds a vertical input widget in code: a framed box holding an EditText with a label TextView
 * laid over it, and an error TextView below. Focus and text changes both go through updateLabel,
 * which floats and shrinks the label whenever the field is focused or non-empty. The same events
 * pick the box background from the plain, focus and error drawables. The error TextView's
 * visibility is the shared error flag: setError and clearError set it, and the focus listener
 * reads it so the error background wins over the focus one. enablePasswordToggle adds, at most
 * once, an eye button that flips and switches between hidden and visible password input.
 */
package com.wellevex.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Glass-style input. Label floats (animated scale + translate) on
 * focus or once text exists. Error background + error text on validation failure.
 * Optional animated eye toggle for passwords (closed eye at rest).
 */
public class FloatingInputLayout extends LinearLayout {

    private FrameLayout fieldBox;
    private EditText editText;
    private TextView label;
    private TextView errorView;
    private ImageButton eyeBtn;

    /**
     * Flipped on each eye click; it starts false to match the closed-eye icon and the default
     * input type.
     */
    private boolean passwordVisible = false;
    /**
     * Guards enablePasswordToggle so the button and the wider right padding are added only once,
     * however often it is called.
     */
    private boolean eyeArmed = false;
    /**
     * Kept so that a new label transition can cancel one still running, so two animators never
     * drive the same properties at once.
     */
    private AnimatorSet labelAnim;

    public FloatingInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel: at density 2.75, 18dp gives 49.5 + 0.5,
     * which truncates to 50.
     */
    private int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        fieldBox = new FrameLayout(context);
        fieldBox.setBackgroundResource(R.drawable.glass_input);
        LayoutParams boxLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fieldBox.setLayoutParams(boxLp);

        editText = new EditText(context);
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setTextColor(0xFFFFFFFF);
        editText.setHintTextColor(0x00000000); // hide hint; floating label serves that role
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        int padH = dp(18);
        // The 30dp top padding leaves room above the typed text for the floated label, while the
        // resting label (21dp top margin) sits roughly on the text line.
        editText.setPadding(padH, dp(30), padH, dp(14));
        FrameLayout.LayoutParams etLp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(etLp);
        fieldBox.addView(editText);

        label = new TextView(context);
        label.setTextColor(0xFF9DB4D8);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // A top-left pivot makes the 0.72 scale shrink toward the left edge, so the floated label
        // stays aligned with the text's 18dp start padding.
        label.setPivotX(0);
        label.setPivotY(0);
        FrameLayout.LayoutParams lblLp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lblLp.leftMargin = padH;
        lblLp.topMargin = dp(21);
        label.setLayoutParams(lblLp);
        // The label covers part of the EditText and would take those taps, so a click on it passes
        // focus on.
        label.setOnClickListener(v -> editText.requestFocus());
        fieldBox.addView(label);

        addView(fieldBox);

        errorView = new TextView(context);
        errorView.setTextColor(0xFFFF8A80);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LayoutParams errLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        errLp.topMargin = dp(6);
        errLp.leftMargin = dp(4);
        errorView.setLayoutParams(errLp);
        // Hidden at start; this visibility is the only error state the other methods check.
        errorView.setVisibility(GONE);
        addView(errorView);

        // On focus the box lifts 3dp and, unless an error is showing, takes the focus background;
        // on blur it drops back to 0 and the plain background.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            updateLabel(true);
            if (hasFocus) {
                fieldBox.setBackgroundResource(errorView.getVisibility() == VISIBLE
                        ? R.drawable.glass_input_error : R.drawable.glass_input_focus);
                fieldBox.animate().translationY(-dp(3)).setDuration(180)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            } else {
                fieldBox.setBackgroundResource(errorView.getVisibility() == VISIBLE
                        ? R.drawable.glass_input_error : R.drawable.glass_input);
                fieldBox.animate().translationY(0).setDuration(180)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                updateLabel(true);
                // Any edit dismisses a shown error; the check avoids resetting the background on
                // every keystroke when no error is shown.
                if (errorView.getVisibility() == VISIBLE) clearError();
            }
        });
    }

    /** Animate the floating label between resting (on-input) and floated (top) states. */
    private void updateLabel(boolean animate) {
        // Floated when focused or non-empty: an unfocused field holding "a" keeps the label at
        // -13dp, scale 0.72, gold.
        boolean floated = editText.hasFocus() || editText.getText().length() > 0;
        float targetY = floated ? -dp(13) : 0f;
        float targetScale = floated ? 0.72f : 1f;
        int targetColor = floated ? 0xFFD4AF37 : 0xFF9DB4D8;

        // Each animator starts from the label's current values, so cancelling mid-transition and
        // reversing continues smoothly from where it stopped.
        if (labelAnim != null) labelAnim.cancel();
        if (!animate) {
            label.setTranslationY(targetY);
            label.setScaleX(targetScale);
            label.setScaleY(targetScale);
            label.setTextColor(targetColor);
            return;
        }
        ObjectAnimator ty = ObjectAnimator.ofFloat(label, "translationY", label.getTranslationY(), targetY);
        ObjectAnimator sx = ObjectAnimator.ofFloat(label, "scaleX", label.getScaleX(), targetScale);
        ObjectAnimator sy = ObjectAnimator.ofFloat(label, "scaleY", label.getScaleY(), targetScale);
        ObjectAnimator col = ObjectAnimator.ofArgb(label, "textColor", label.getCurrentTextColor(), targetColor);
        labelAnim = new AnimatorSet();
        labelAnim.playTogether(ty, sx, sy, col);
        labelAnim.setDuration(200);
        labelAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        labelAnim.start();
    }

    public void setHint(String hint) {
        label.setText(hint);
        // Applied without animation so the label appears at once in the position that fits the
        // current text.
        updateLabel(false);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public String getText() {
        // Returns trimmed text, so "  ab " gives "ab"; getEditText gives access to the raw
        // content.
        return editText.getText().toString().trim();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setError(String msg) {
        errorView.setText(msg);
        errorView.setVisibility(VISIBLE);
        // Overrides the background even while focused; clearError later restores focus or plain
        // depending on focus.
        fieldBox.setBackgroundResource(R.drawable.glass_input_error);
    }

    public void clearError() {
        errorView.setVisibility(GONE);
        fieldBox.setBackgroundResource(editText.hasFocus()
                ? R.drawable.glass_input_focus : R.drawable.glass_input);
    }

    /** Attach the animated eye toggle (closed eye at rest). */
    public void enablePasswordToggle() {
        if (eyeArmed) return;
        eyeArmed = true;
        Context ctx = getContext();
        eyeBtn = new ImageButton(ctx);
        eyeBtn.setImageResource(R.drawable.eye_closed);
        eyeBtn.setBackgroundColor(0x00000000);
        eyeBtn.setContentDescription(getResources().getString(R.string.toggle_password));
        FrameLayout.LayoutParams eyeLp = new FrameLayout.LayoutParams(dp(48), dp(48));
        eyeLp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        eyeLp.rightMargin = dp(6);
        eyeBtn.setLayoutParams(eyeLp);
        int padH = dp(18);
        // Right padding of 58dp covers the 48dp button plus its 6dp margin and a small gap, so
        // typed text does not run under the eye.
        editText.setPadding(padH, dp(30), dp(58), dp(14));
        fieldBox.addView(eyeBtn);

        eyeBtn.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            final boolean show = passwordVisible;
            float start = eyeBtn.getRotationY();
            // A one-element array lets the listener change the flag, so the swap happens once per
            // flip.
            final boolean[] swapped = {false};
            // Rotation builds on the current angle, 0→180 then 180→360, so each click keeps
            // turning the same way.
            ObjectAnimator flip = ObjectAnimator.ofFloat(eyeBtn, "rotationY", start, start + 180f);
            flip.setDuration(320);
            flip.setInterpolator(new AccelerateDecelerateInterpolator());
            // Swap icon and input type at the halfway point of the flip
            flip.addUpdateListener(a -> {
                // Swapping at the halfway point, when the button is edge-on at 90°, hides the icon
                // change.
                if (!swapped[0] && a.getAnimatedFraction() >= 0.5f) {
                    swapped[0] = true;
                    eyeBtn.setImageResource(show ? R.drawable.eye_open : R.drawable.eye_closed);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT
                            | (show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                    : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                    // Puts the cursor back at the end of the text after the input type changes.
                    editText.setSelection(editText.getText().length());
                }
            });
            flip.start();
            updateLabel(true);
        });
    }

    /**
     * Snaps the label to the state that matches the current focus and text, without animating.
     */
    public void refresh() {
        updateLabel(false);
    }
}
