/*
 * Styles Android views in code for a dark, accent-gradient look: it converts dp values to pixels,
 * loads bundled fonts through a shared static cache, and builds GradientDrawable and
 * StateListDrawable backgrounds for buttons, fields, text, cards and status views. Every button
 * style builds its background through selectableBackground and then calls applyButtonText, which
 * sets text metrics and installs the focus and press scale animations from applyFocusScale. The
 * status helpers turn a StatusKind or its Tone into colors, card backgrounds, dots and glyph
 * resources. Colors are read from resources on each call, so every method needs a Context whose
 * resources define the jv_ colors and the bundled fonts.
 */
package org.dalvato.jammervpn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Jammer VPN component factories.
 * Token values live in colors.xml; radii, spacing, and control heights live here.
 * Typography is applied from bundled font resources.
 */
final class UiTheme {

    /**
     * Private constructor so the class cannot be instantiated; every member is static.
     */
    private UiTheme() {}

    /**
     * Outer screen margins; columnWidthPx subtracts 112dp, which equals twice the horizontal
     * margin, but uses its own literal.
     */
    static final int MARGIN_HORIZONTAL_DP = 56;
    static final int MARGIN_VERTICAL_DP = 36;

    private static final int CARD_RADIUS_DP = 18;
    private static final int FIELD_RADIUS_DP = 10;
    private static final int DIALOG_RADIUS_DP = 18;
    private static final int BUTTON_RADIUS_DP = 14;
    /**
     * Any radius above half the control height gives pill-shaped ends, because GradientDrawable
     * limits the corner radius to half the shorter side; with the 32dp chip height the drawn
     * radius is 16dp.
     */
    private static final int CHIP_RADIUS_DP = 999;

    /** 52dp standard button height. */
    static final int BUTTON_HEIGHT_DP = 52;
    /** 40dp compact control (e.g. secondary actions in a row). */
    static final int BUTTON_COMPACT_HEIGHT_DP = 40;
    /**
     * Minimum height of the ghost and text-ghost buttons; both pair it with 13sp text, which also
     * selects the 8dp vertical padding in applyButtonText.
     */
    static final int BUTTON_CHIP_HEIGHT_DP = 32;

    /**
     * Family constants index the first dimension of TYPEFACE_CACHE, so only 0 and 1 are valid; any
     * other value throws ArrayIndexOutOfBoundsException in typeface.
     */
    static final int FAMILY_TEXT = 0;
    static final int FAMILY_DISPLAY = 1;

    /**
     * Weights use the 100–900 scale, and typeface sorts them into four buckets. Values above 600,
     * such as the 700 used for headlines, have no constant here and are passed as literals.
     */
    static final int WEIGHT_NORMAL = 400;
    static final int WEIGHT_MEDIUM = 500;
    static final int WEIGHT_SEMI_BOLD = 600;

    /**
     * One duration is shared by the focus, press and selection animations. The scales are ordered
     * pressed 0.98 < resting 1.0 < selected 1.01 < focused 1.02.
     */
    private static final long FOCUS_DURATION_MS = 180L;
    private static final float FOCUS_SCALE = 1.02f;
    private static final float PRESSED_SCALE = 0.98f;
    private static final float SELECTED_SCALE = 1.01f;

    /**
     * Slots are [family][weight bucket]; each slot is filled the first time it is needed and
     * reused after that, across every Context.
     */
    private static final Typeface[][] TYPEFACE_CACHE = new Typeface[2][4];

    /**
     * applyDimension returns a float, and the cast truncates it; at density 1.5, 5dp gives 7.5 and
     * becomes 7px, and 1dp gives 1.5 and becomes 1px.
     */
    static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Resolved on every call with no caching; an unknown id throws Resources.NotFoundException.
     */
    static int color(Context context, int colorRes) {
        return context.getColor(colorRes);
    }

    /**
     * Display = Space Grotesk (headlines, screen titles, status); Text = Inter (UI text).
     * Weights are bucketed into regular / medium / semibold / bold and cached per family.
     */
    static synchronized Typeface typeface(Context context, int family, int weight) {
        // Buckets: up to 400 is 0, 401–500 is 1, 501–699 is 2, and 700 or more is 3. For example,
        // 600 maps to bucket 2 and 700 maps to bucket 3.
        int weightIndex;
        if (weight <= WEIGHT_NORMAL) {
            weightIndex = 0;
        } else if (weight <= WEIGHT_MEDIUM) {
            weightIndex = 1;
        } else if (weight < 700) {
            weightIndex = 2;
        } else {
            weightIndex = 3;
        }
        // A cache hit returns before any resource lookup. The method is synchronized, so two
        // threads cannot load the same slot at the same time.
        Typeface cached = TYPEFACE_CACHE[family][weightIndex];
        if (cached != null) {
            return cached;
        }
        int fontRes;
        // The display family has only two faces: buckets 0–1 share the medium file and buckets 2–3
        // share the bold file. A semibold display request therefore renders bold.
        if (family == FAMILY_DISPLAY) {
            fontRes = weightIndex <= 1
                    ? R.font.space_grotesk_medium
                    : R.font.space_grotesk_bold;
        } else {
            // The text family has a separate file for each of the four buckets.
            fontRes = weightIndex == 0
                    ? R.font.inter_regular
                    : weightIndex == 1
                    ? R.font.inter_medium
                    : weightIndex == 2
                    ? R.font.inter_semibold
                    : R.font.inter_bold;
        }
        // Resources.getFont loads the font from res/font. Storing the result makes later calls for
        // the same family and bucket avoid file access.
        Typeface resolved = context.getResources().getFont(fontRes);
        TYPEFACE_CACHE[family][weightIndex] = resolved;
        return resolved;
    }

    static Typeface typeface(Context context, int weight) {
        return typeface(context, FAMILY_TEXT, weight);
    }

    /**
     * Builds a rounded rectangle with a solid fill. The stroke is applied only for a positive
     * width, so passing 0 leaves no border and strokeColor is ignored.
     */
    private static GradientDrawable box(Context context, int fillColor, int strokeColor,
                                        int strokeWidthDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setColor(fillColor);
        if (strokeWidthDp > 0) {
            drawable.setStroke(dp(context, strokeWidthDp), strokeColor);
        }
        return drawable;
    }

    /**
     * Builds the brand gradient from jv_accent at the top-left to jv_accent2 at the bottom-right.
     * There is no fill parameter; the colors are always the two accent tokens.
     */
    private static GradientDrawable gradient(Context context, int strokeColor,
                                             int strokeWidthDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{color(context, R.color.jv_accent), color(context, R.color.jv_accent2)});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(context, radiusDp));
        if (strokeWidthDp > 0) {
            drawable.setStroke(dp(context, strokeWidthDp), strokeColor);
        }
        return drawable;
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the order of addState
     * calls sets priority: disabled, then focused, then selected, then the catch-all. When
     * disabled or selected is null, that entry is skipped, and a view in that state falls through
     * to the focused or normal drawable.
     */
    private static StateListDrawable selectableBackground(GradientDrawable disabled,
                                                          GradientDrawable focused,
                                                          GradientDrawable selected,
                                                          GradientDrawable normal) {
        StateListDrawable stateList = new StateListDrawable();
        if (disabled != null) {
            // The negative attribute matches when the view is not enabled.
            stateList.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        }
        stateList.addState(new int[]{android.R.attr.state_focused}, focused);
        if (selected != null) {
            stateList.addState(new int[]{android.R.attr.state_selected}, selected);
        }
        // An empty state set matches every state, so it must be added last; added earlier, it
        // would hide every entry after it.
        stateList.addState(new int[0], normal);
        return stateList;
    }

    /** Primary CTA — brand gradient fill, on-accent text. */
    static void stylePrimaryButton(Context context, Button button, boolean outlined) {
        int focusRing = color(context, R.color.jv_focus_ring);
        int onAccent = color(context, R.color.jv_on_accent);
        int disabledText = color(context, R.color.jv_text_secondary);

        // Stroke width 0 means the color argument is not used; this drawable has no border.
        GradientDrawable normal = gradient(context, 0, 0, BUTTON_RADIUS_DP);
        GradientDrawable focused =
                gradient(context, focusRing, 2, BUTTON_RADIUS_DP);
        GradientDrawable disabled = outlined
                ? box(context, Color.TRANSPARENT,
                color(context, R.color.jv_border_bright), 1, BUTTON_RADIUS_DP)
                : null;

        button.setBackground(selectableBackground(disabled, focused, null, normal));
        // Text uses the secondary color when the button is disabled and the on-accent color
        // otherwise; see stateList for the order.
        button.setTextColor(stateList(disabledText, onAccent));
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 16, BUTTON_HEIGHT_DP);
    }

    /** Context row button — card fill with border, accent border when selected. */
    static void styleContextButton(Context context, Button button,
                                   int minHeightDp) {
        int focusRing = color(context, R.color.jv_focus_ring);
        int text = color(context, R.color.jv_text_primary);

        GradientDrawable normal = box(context,
                color(context, R.color.jv_card),
                color(context, R.color.jv_border),
                1, BUTTON_RADIUS_DP);
        GradientDrawable focused = box(context,
                color(context, R.color.jv_focus_fill), focusRing, 2, BUTTON_RADIUS_DP);
        GradientDrawable selected = box(context,
                color(context, R.color.jv_focus_fill),
                color(context, R.color.jv_accent2), 2, BUTTON_RADIUS_DP);

        button.setBackground(selectableBackground(null, focused, selected, normal));
        button.setTextColor(text);
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 16, minHeightDp);
    }

    /** Ghost button — chip-style toggle or small action. */
    static void styleGhostButton(Context context, Button button) {
        int focusRing = color(context, R.color.jv_focus_ring);
        int text = color(context, R.color.jv_text_primary);

        GradientDrawable normal = box(context, Color.TRANSPARENT,
                color(context, R.color.jv_border_bright), 1, CHIP_RADIUS_DP);
        GradientDrawable focused = box(context,
                color(context, R.color.jv_focus_fill), focusRing, 2, CHIP_RADIUS_DP);

        button.setBackground(selectableBackground(null, focused, null, normal));
        button.setTextColor(text);
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 13, BUTTON_CHIP_HEIGHT_DP);
    }

    /** Text-only ghost button. */
    static void styleTextGhostButton(Context context, Button button) {
        int focusRing = color(context, R.color.jv_focus_ring);

        GradientDrawable normal = box(context, Color.TRANSPARENT, Color.TRANSPARENT, 0,
                BUTTON_RADIUS_DP);
        GradientDrawable focused = box(context,
                color(context, R.color.jv_focus_fill), focusRing, 2, BUTTON_RADIUS_DP);

        button.setBackground(selectableBackground(null, focused, null, normal));
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, new int[0]},
                new int[]{
                        color(context, R.color.jv_text_primary),
                        color(context, R.color.jv_text_tertiary)
                }));
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 13, BUTTON_CHIP_HEIGHT_DP);
    }

    /** Outlined secondary button. */
    static void styleSecondaryButton(Context context, Button button) {
        int focusRing = color(context, R.color.jv_focus_ring);
        int text = color(context, R.color.jv_text_primary);

        GradientDrawable normal = box(context, Color.TRANSPARENT,
                color(context, R.color.jv_border_bright), 1, BUTTON_RADIUS_DP);
        GradientDrawable focused = box(context,
                color(context, R.color.jv_focus_fill), focusRing, 2, BUTTON_RADIUS_DP);

        button.setBackground(selectableBackground(null, focused, null, normal));
        button.setTextColor(text);
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 16,
                BUTTON_COMPACT_HEIGHT_DP);
    }

    /** Destructive outlined button. */
    static void styleDestructiveButton(Context context, Button button) {
        int focusRing = color(context, R.color.jv_focus_ring);
        int border = color(context, R.color.jv_err_ghost_border);
        int textNormal = color(context, R.color.jv_err_ghost_text);
        int textPressed = color(context, R.color.jv_err_text);

        GradientDrawable normal = box(context, Color.TRANSPARENT, border, 1, BUTTON_RADIUS_DP);
        GradientDrawable focused = box(context,
                color(context, R.color.jv_focus_fill), focusRing, 2, BUTTON_RADIUS_DP);

        button.setBackground(selectableBackground(null, focused, null, normal));
        button.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, new int[0]},
                new int[]{textPressed, textNormal}));
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 16, BUTTON_HEIGHT_DP);
    }

    /** Solid destructive fill — irreversible confirm actions. */
    static void styleDestructiveConfirmButton(Context context, Button button) {
        int err = color(context, R.color.jv_err);
        int focusRing = color(context, R.color.jv_focus_ring);
        int onAccent = color(context, R.color.jv_on_accent);

        GradientDrawable normal = box(context, err, Color.TRANSPARENT, 0, BUTTON_RADIUS_DP);
        GradientDrawable focused = box(context, err, focusRing, 2, BUTTON_RADIUS_DP);

        button.setBackground(selectableBackground(null, focused, null, normal));
        button.setTextColor(onAccent);
        applyButtonText(context, button, WEIGHT_SEMI_BOLD, 16, BUTTON_COMPACT_HEIGHT_DP);
    }

    /**
     * Shared final step for every button style. Minimum width is 96dp; padding is 24dp
     * horizontally and 8dp vertically for text of 13sp or less, or 10dp for larger text. It ends
     * by calling applyFocusScale, which replaces any focus or touch listener already on the
     * button; a listener set later replaces the scaling.
     */
    private static void applyButtonText(Context context, Button button, int weight, int sp,
                                        int minHeightDp) {
        button.setAllCaps(false);
        button.setTypeface(typeface(context, weight));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        button.setMinHeight(dp(context, minHeightDp));
        button.setMinWidth(dp(context, 96));
        int horizontal = dp(context, 24);
        int vertical = dp(context, sp <= 13 ? 8 : 10);
        button.setPadding(horizontal, vertical, horizontal, vertical);
        button.setIncludeFontPadding(false);
        // The focused drawable already draws a ring, so the system's default focus highlight is
        // turned off to avoid a second overlay.
        button.setDefaultFocusHighlightEnabled(false);
        // Clears the view's state-list animator; press and focus feedback then comes from the
        // scale animations installed below.
        button.setStateListAnimator(null);
        applyFocusScale(context, button);
    }

    /**
     * The disabled entry comes first so that it wins over the catch-all empty state set.
     */
    private static ColorStateList stateList(int disabled, int enabled) {
        return new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, new int[0]},
                new int[]{disabled, enabled});
    }

    /**
     * A selected view rests slightly enlarged, at 1.01, instead of at 1.
     */
    private static float restingScale(View view) {
        return view.isSelected() ? SELECTED_SCALE : 1f;
    }

    /**
     * The interpolator is loaded once per view and captured by both listeners. On focus the view
     * grows to 1.02; on losing focus it returns to its resting scale, which is 1.01 if selected
     * and 1 otherwise.
     */
    static void applyFocusScale(Context context, View view) {
        Interpolator interpolator = AnimationUtils.loadInterpolator(
                context, android.R.interpolator.fast_out_slow_in);
        view.setOnFocusChangeListener((v, hasFocus) ->
                v.animate()
                        .scaleX(hasFocus ? FOCUS_SCALE : restingScale(v))
                        .scaleY(hasFocus ? FOCUS_SCALE : restingScale(v))
                        .setDuration(FOCUS_DURATION_MS)
                        .setInterpolator(interpolator)
                        .start());
        // On touch-down the view shrinks to 0.98. On release or cancel it returns to 1.02 if it
        // still has focus, otherwise to its resting scale. A new animate() call on a property
        // replaces the running animation for that property, so quick taps do not stack.
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate()
                            .scaleX(PRESSED_SCALE)
                            .scaleY(PRESSED_SCALE)
                            .setDuration(FOCUS_DURATION_MS)
                            .setInterpolator(interpolator)
                            .start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float scale = v.isFocused() ? FOCUS_SCALE : restingScale(v);
                    v.animate()
                            .scaleX(scale)
                            .scaleY(scale)
                            .setDuration(FOCUS_DURATION_MS)
                            .setInterpolator(interpolator)
                            .start();
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's normal press and click
            // handling still runs.
            return false;
        });
    }

    /** Brief settle after a click updates {@link View#setSelected}. */
    static void animateSelectedScale(Context context, View view) {
        Interpolator interpolator = AnimationUtils.loadInterpolator(
                context, android.R.interpolator.fast_out_slow_in);
        float scale = view.isFocused() ? FOCUS_SCALE : restingScale(view);
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(FOCUS_DURATION_MS)
                .setInterpolator(interpolator)
                .start();
    }

    /** Text input — filled, bordered box with a focus ring. */
    static void styleField(Context context, EditText field) {
        int focusRing = color(context, R.color.jv_focus_ring);
        int text = color(context, R.color.jv_text_primary);
        int hint = color(context, R.color.jv_text_secondary);

        GradientDrawable normal = box(context,
                color(context, R.color.jv_field),
                color(context, R.color.jv_border),
                1, FIELD_RADIUS_DP);
        GradientDrawable focused = box(context,
                color(context, R.color.jv_field_focus_fill), focusRing, 2, FIELD_RADIUS_DP);

        field.setBackground(selectableBackground(null, focused, null, normal));
        field.setTextColor(text);
        field.setHintTextColor(hint);
        field.setTypeface(typeface(context, WEIGHT_NORMAL));
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int horizontal = dp(context, 14);
        int vertical = dp(context, 8);
        field.setPadding(horizontal, vertical, horizontal, vertical);
        field.setMinHeight(dp(context, 40));
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setIncludeFontPadding(false);
        field.setDefaultFocusHighlightEnabled(false);

        // setTextCursorDrawable is available only from API 29. On older versions the field keeps
        // the platform cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Draws a solid 2dp by 18dp accent bar; setSize gives the cursor its intrinsic
            // dimensions.
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color(context, R.color.jv_accent));
            cursor.setSize(dp(context, 2), dp(context, 18));
            field.setTextCursorDrawable(cursor);
        }
    }

    /** Screen title (display scale) — single headline per screen. */
    static void styleScreenTitle(Context context, TextView view) {
        // A weight of 700 in the display family falls in bucket 3 and resolves to the bold Space
        // Grotesk file. Negative letter spacing is measured in ems and tightens the large
        // headline.
        view.setTypeface(typeface(context, FAMILY_DISPLAY, 700));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        view.setTextColor(color(context, R.color.jv_text_primary));
        view.setLetterSpacing(-0.02f);
        view.setIncludeFontPadding(false);
    }

    /** Page subtitle (text scale). */
    static void styleSubtitle(Context context, TextView view) {
        view.setTypeface(typeface(context, WEIGHT_NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(color(context, R.color.jv_text_secondary));
        view.setIncludeFontPadding(false);
    }

    /** Hero status line (display scale). */
    static void styleStatusHeadline(Context context, TextView view) {
        // Uses the same bold display face as the screen title, at a smaller size with lighter
        // tightening.
        view.setTypeface(typeface(context, FAMILY_DISPLAY, 700));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        view.setTextColor(color(context, R.color.jv_text_primary));
        view.setLetterSpacing(-0.01f);
        view.setIncludeFontPadding(false);
    }

    /** Status detail line (text scale) beneath the headline. */
    static void styleStatusDetail(Context context, TextView view) {
        view.setTypeface(typeface(context, WEIGHT_NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(color(context, R.color.jv_text_secondary));
        view.setIncludeFontPadding(false);
    }

    /** Card / panel headline (display scale, 22sp). */
    static void styleHeading(Context context, TextView view) {
        view.setTypeface(typeface(context, FAMILY_DISPLAY, 700));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        view.setTextColor(color(context, R.color.jv_text_primary));
        view.setLetterSpacing(-0.01f);
        view.setIncludeFontPadding(false);
    }

    /** Section label (13sp semibold, all caps, tracked). */
    static void styleLabel(Context context, TextView view) {
        // Semibold maps to bucket 2, which is the Inter semibold file. Letter spacing of 0.08em
        // widens the all-caps text.
        view.setTypeface(typeface(context, WEIGHT_SEMI_BOLD));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTextColor(color(context, R.color.jv_text_secondary));
        view.setAllCaps(true);
        view.setLetterSpacing(0.08f);
        view.setIncludeFontPadding(false);
    }

    /**
     * Applies exactly the same styling as styleLabel.
     */
    static void styleLabelSmall(Context context, TextView view) {
        styleLabel(context, view);
    }

    /** Body / supporting copy (16sp). */
    static void styleBody(Context context, TextView view) {
        view.setTypeface(typeface(context, WEIGHT_NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(color(context, R.color.jv_text_secondary));
        view.setIncludeFontPadding(false);
    }

    /** Inline validation error (text scale). */
    static void styleError(Context context, TextView view) {
        view.setTypeface(typeface(context, WEIGHT_NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setTextColor(color(context, R.color.jv_err_inline));
        view.setIncludeFontPadding(false);
    }

    /** Full-width warning notice. */
    static void styleNotice(Context context, TextView view) {
        // The notice gets its own warning box with a 1dp border and field corner radius. No
        // padding is set, so the text sits against the border unless the caller adds padding.
        view.setBackground(box(context,
                color(context, R.color.jv_warn_container),
                color(context, R.color.jv_warn_border),
                1, FIELD_RADIUS_DP));
        view.setTypeface(typeface(context, WEIGHT_NORMAL));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(color(context, R.color.jv_warn_text));
        view.setIncludeFontPadding(false);
    }

    /** Notice without background — muted body copy. */
    static void styleNoticePlain(Context context, TextView view) {
        // styleBody sets no background, so it is cleared first; otherwise a box left by an earlier
        // styleNotice would remain.
        view.setBackground(null);
        styleBody(context, view);
    }

    /** Focus fill only, no resting background. */
    static void styleSelectableStatus(Context context, TextView view) {
        // There is only a focused entry, so in every other state no entry matches and the view
        // draws no background.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, box(context,
                color(context, R.color.jv_focus_fill),
                color(context, R.color.jv_focus_ring),
                2, FIELD_RADIUS_DP));
        view.setBackground(states);
        view.setDefaultFocusHighlightEnabled(false);
    }

    /** Dialog / card elevated panel. */
    static GradientDrawable dialogPanel(Context context) {
        // Returns the drawable only; the caller attaches it to a dialog window or view.
        return box(context,
                color(context, R.color.jv_surface_elevated),
                color(context, R.color.jv_border),
                1, DIALOG_RADIUS_DP);
    }

    /** Styled bordered card container (vertical LinearLayout). */
    static LinearLayout card(Context context) {
        // Vertical container with an elevated fill, a 1dp border, a card corner radius and 24dp
        // padding on all sides.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(box(context,
                color(context, R.color.jv_surface_elevated),
                color(context, R.color.jv_border),
                1, CARD_RADIUS_DP));
        int p = dp(context, 24);
        layout.setPadding(p, p, p, p);
        // Focus-scaled children may draw beyond their bounds, so clipping is disabled.
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    /**
     * Width of the centered card column: ~50% of the window, clamped to
     * [320dp, 960dp] and to the window width minus 112dp.
     */
    static int columnWidthPx(Context context) {
        // Worked example, 1920px wide at density 2: half is 960, tvMax is 1920−224 = 1696, ceiling
        // is min(1920, 1696) = 1696, floor is 640, and the result is 960. At 600px and density 2:
        // half is 300, ceiling is min(1920, 376) = 376, floor is min(640, 376) = 376, and the
        // result is 376.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int half = Math.round(metrics.widthPixels * 0.5f);
        // Leave a 56dp margin on each side.
        int tvMax = metrics.widthPixels - dp(context, 112);
        int ceiling = Math.min(dp(context, 960), tvMax);
        // The floor is capped at the ceiling, so on narrow windows the floor cannot push the
        // result past the window margins.
        int floor = Math.min(dp(context, 320), ceiling);
        return Math.max(Math.min(half, ceiling), floor);
    }

    // ----- Status vocabulary -----

    /** The dominant color for a status tone. */
    static int toneColor(Context context, StatusKind.Tone tone) {
        // Any tone not listed falls back to the warning color. A null tone throws
        // NullPointerException at the switch.
        switch (tone) {
            case OK:
                return color(context, R.color.jv_ok);
            case WARN:
                return color(context, R.color.jv_warn);
            case ERR:
                return color(context, R.color.jv_err);
            case ACCENT:
                return color(context, R.color.jv_accent);
            default:
                return color(context, R.color.jv_warn);
        }
    }

    /**
     * ACCENT has no detail color of its own and, like any unlisted tone, uses the secondary text
     * color.
     */
    static int toneDetailColor(Context context, StatusKind.Tone tone) {
        switch (tone) {
            case OK:
                return color(context, R.color.jv_ok_text);
            case WARN:
                return color(context, R.color.jv_warn_text);
            case ERR:
                return color(context, R.color.jv_err_text);
            default:
                return color(context, R.color.jv_text_secondary);
        }
    }

    /** Status card: container fill + tone-colored border. */
    static GradientDrawable statusCardBackground(Context context, StatusKind.Tone tone) {
        // The switch chooses resource ids, and the colors are resolved once at the end. Any
        // unlisted tone falls back to the warning pair.
        int fill;
        int border;
        switch (tone) {
            case OK:
                fill = R.color.jv_ok_container;
                border = R.color.jv_ok_border;
                break;
            case WARN:
                fill = R.color.jv_warn_container;
                border = R.color.jv_warn_border;
                break;
            case ERR:
                fill = R.color.jv_err_container;
                border = R.color.jv_err_border;
                break;
            case ACCENT:
                fill = R.color.jv_accent_container;
                border = R.color.jv_accent_border;
                break;
            default:
                fill = R.color.jv_warn_container;
                border = R.color.jv_warn_border;
                break;
        }
        return box(context, color(context, fill), color(context, border), 1, CARD_RADIUS_DP);
    }

    /** Small circular status dot for the status row. */
    static GradientDrawable statusDot(Context context, StatusKind.Tone tone) {
        // No size is set, so the oval has no intrinsic size and fills whatever bounds its host
        // gives it.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(toneColor(context, tone));
        return dot;
    }

    /** The glyph drawable for a status. */
    static int statusGlyphRes(StatusKind status) {
        // CHECKING and TURNING_ON share one glyph, and every status not listed maps to the
        // not-protected glyph. A null status throws NullPointerException.
        switch (status) {
            case VERIFIED:
                return R.drawable.ic_status_verified;
            case CHECKING:
            case TURNING_ON:
                return R.drawable.ic_status_checking;
            case BLOCKED:
                return R.drawable.ic_status_blocked;
            case PAUSED:
                return R.drawable.ic_status_paused;
            case CONSENT_MISSING:
                return R.drawable.ic_status_consent;
            case REVOKED:
                return R.drawable.ic_status_revoked;
            default:
                return R.drawable.ic_status_not_protected;
        }
    }

    /**
     * Status detail lines may carry a "(checked ...)" stamp; tertiary text color
     * makes it recede.
     */
    static CharSequence statusDetailLine(Context context, String line) {
        // Only the last "(checked " in the line is used, and the span runs to the first ')' after
        // it, inclusive. For example, "Tunnel up (checked just now)" has start 10 and ')' at 27,
        // so indices 10–27 are drawn in the tertiary color. If there is no closing parenthesis,
        // the text is returned without a span.
        SpannableString spannable = SpannableString.valueOf(line);
        int start = line.lastIndexOf("(checked ");
        if (start >= 0) {
            int end = line.indexOf(')', start);
            if (end >= 0) {
                spannable.setSpan(
                        new ForegroundColorSpan(
                                color(context, R.color.jv_text_tertiary)),
                        start,
                        Math.min(end + 1, line.length()),
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
