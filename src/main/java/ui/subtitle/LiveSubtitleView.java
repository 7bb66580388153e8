/*
 * Draws a live subtitle panel straight onto a Canvas: a background, an accent strip, a header with
 * a badge and a title, a divider, and then wrapped transcript and translation text pinned to the
 * bottom. setSubtitles stores the partial text, the partial translation and the finished segment
 * list, then asks for a redraw. On every pass, onDraw rebuilds both strings from the segments plus
 * the partials, wraps them with wrapText into RenderLine entries, and walks back from the newest
 * line to find how many fit. Only those trailing lines are drawn, so older text leaves the top as
 * the content grows.
 */
package ui.subtitle;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subtitle view layout:
 *
 * <pre>
 *   ┌──────────────────────────────────┐
 *   │ [LIVE]                  ValraTra │  header bar
 *   ├──────────────────────────────────┤
 *   │                                  │
 *   │   transcript lines (white)       │
 *   │   translation lines (cyan)       │  anchored at bottom
 *   │                                  │
 *   └──────────────────────────────────┘
 * </pre>
 *
 * All drawing is custom Canvas – no child Views or layouts.
 */
public final class LiveSubtitleView extends View {

    // The text values the view renders, updated via setSubtitles().
    private String partialText = "";
    private String translationText = "";
    /**
     * onDraw casts every element to SubtitleSegment, so any other element type throws
     * ClassCastException while drawing. The list is kept as given, so changes made to it later
     * show up on the next draw.
     */
    private List segments = CollectionsKt.emptyList();

    // ── Colors ──────────────────────────────────────────────────────────
    private final int backgroundColor = Color.parseColor("#1a1a2d");   // dark navy
    private final int accentColor = Color.parseColor("#00d4ff");   // cyan accent
    private final int whiteColor = Color.WHITE;
    private final int cyanColor = Color.parseColor("#00d4ff");
    private final int dimWhiteColor = Color.parseColor("#99FFFFFF");     // 60% white
    private final int liveColor = Color.parseColor("#ff3b5c");   // red badge
    private final int dividerColor = Color.parseColor("#33FFFFFF");

    // ── Paints ──────────────────────────────────────────────────────────
    private final Paint backgroundPaint;
    private final Paint accentPaint;
    private final Paint livePaint;          // red badge
    private final Paint liveLabelPaint;     // "LIVE" text
    private final Paint titlePaint;         // "ValraTra" title

    private final Paint partialPaint;
    private final Paint accentLabelPaint;
    private final Paint textPaint;          // body text – white
    private final Paint accentTextPaint;    // translation text – cyan
    private final Paint dividerPaint;

    public LiveSubtitleView(Context context) {
        super(context);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        accentPaint = new Paint();
        accentPaint.setColor(accentColor);
        accentPaint.setStyle(Paint.Style.FILL);

        livePaint = new Paint();
        livePaint.setColor(liveColor);
        livePaint.setStyle(Paint.Style.FILL);
        livePaint.setAntiAlias(true);

        liveLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        liveLabelPaint.setColor(Color.WHITE);
        liveLabelPaint.setTextSize(spToPx(10));
        liveLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(spToPx(11));
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setLetterSpacing(0.05f);

        partialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        partialPaint.setColor(Color.WHITE);
        partialPaint.setTextSize(spToPx(13));
        partialPaint.setTypeface(Typeface.DEFAULT);

        accentLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentLabelPaint.setColor(cyanColor);
        accentLabelPaint.setTextSize(spToPx(12));
        accentLabelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(spToPx(14));
        textPaint.setTypeface(Typeface.DEFAULT);

        accentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentTextPaint.setColor(cyanColor);
        accentTextPaint.setTextSize(spToPx(13));
        accentTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Converts density-independent pixels to physical pixels using the current display density, so
     * every layout measure in onDraw scales with the screen.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Like dpToPx, but it also applies the user's font scale, which is why text sizes use it and
     * spacing does not.
     */
    private float spToPx(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * One wrapped line queued for drawing, holding its text, the paint to draw it with, the alpha
     * to apply and the vertical gap that follows it; equality and hashing use all four fields.
     */
    private static final class RenderLine {
        private final String text;
        private final Paint paint;
        private final int alpha;
        private final float spacingAfter;

        public RenderLine(String text, Paint paint, int alpha, float spacingAfter) {
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(paint, "paint");
            this.text = text;
            this.paint = paint;
            this.alpha = alpha;
            this.spacingAfter = spacingAfter;
        }

        public final String text() {
            return text;
        }

        public final Paint paint() {
            return paint;
        }

        public final int alpha() {
            return alpha;
        }

        public final float spacingAfter() {
            return spacingAfter;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof RenderLine))
                return false;
            RenderLine renderline = (RenderLine) obj;
            if (!Intrinsics.areEqual(text, renderline.text))
                return false;
            if (!Intrinsics.areEqual(paint, renderline.paint))
                return false;
            if (alpha != renderline.alpha)
                return false;
            if (Float.compare(spacingAfter, renderline.spacingAfter) != 0)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            int result = text.hashCode();
            result = 31 * result + paint.hashCode();
            result = 31 * result + Integer.hashCode(alpha);
            result = 31 * result + Float.hashCode(spacingAfter);
            return result;
        }

        @Override
        public String toString() {
            return "RenderLine(text=" + text + ", paint=" + paint + ", alpha=" + alpha + ", spacingAfter="
                    + spacingAfter + ")";
        }
    }

    /**
     * Splits text into lines of at most maxWidth pixels, breaking at whatever character overflows
     * rather than at word boundaries. For example, if 10 characters fit per line, a 25-character
     * string gives lines of 10, 10 and 5 characters. Empty input gives an empty list.
     */
    private List wrapText(String text, Paint paint, float maxWidth) {
        if (text.length() == 0)
            return CollectionsKt.emptyList();
        List lines = new ArrayList();
        int start = 0;
        int end = text.length();
        while (start < end) {
            // Measures forward from start and returns how many characters fit within maxWidth.
            int count = paint.breakText(text, start, end, true, maxWidth, null);
            // A count of zero means not even one character fits; stopping here returns the lines
            // found so far instead of looping forever.
            if (count <= 0)
                break;
            int breakAt = start + count;
            if (breakAt >= end) {
                lines.add(text.substring(start, end));
                break;
            }
            lines.add(text.substring(start, breakAt));
            start = breakAt;
        }
        return lines;
    }

    /** Pushes new text into the view and schedules a redraw. */
    public final void setSubtitles(String partial, String translation, List segments) {
        Intrinsics.checkNotNullParameter(partial, "partial");
        Intrinsics.checkNotNullParameter(translation, "translation");
        Intrinsics.checkNotNullParameter(segments, "segments");
        // The three fields are replaced together and read only in onDraw, which always rebuilds
        // its output from them in full.
        partialText = partial;
        translationText = translation;
        this.segments = segments;
        // postInvalidate can be called from a non-UI thread, and the redraw itself happens later
        // on the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);

        // All sizes are recomputed on each draw from the current view size and display metrics;
        // nothing is cached between frames.
        float w = getWidth();
        float h = getHeight();
        float pad = dpToPx(10);
        float accentH = dpToPx(2);
        float headerH = dpToPx(28);
        float textTopPad = dpToPx(6);
        float textBottomPad = dpToPx(4);

        // 1. Background
        canvas.drawRect(0, 0, w, h, backgroundPaint);

        // 2. Top accent strip (cyan line)
        canvas.drawRect(0, 0, w, accentH, accentPaint);

        // 3. Header bar: red "LIVE" badge on left, "ValraTra" on right
        {
            float liveLabelW = liveLabelPaint.measureText("LIVE");
            // Figure out badge pill size
            float badgePadX = dpToPx(6);
            float badgePadY = dpToPx(3);
            float badgeW = liveLabelW + badgePadX * 2;
            float textH = liveLabelPaint.getTextSize();
            // Centres the pill vertically inside the header below the accent strip. At density 1
            // and font scale 1, this gives (28 - 10 - 3·2) / 2 = 6, so the top is 2 + 6 = 8 px.
            float badgeTop = accentH + (headerH - textH - badgePadY * 2) / 2f;
            RectF badgeRect = new RectF(pad, badgeTop, pad + badgeW,
                    badgeTop + textH + badgePadY * 2);
            canvas.drawRoundRect(badgeRect, dpToPx(4), dpToPx(4), livePaint);

            // "LIVE" text inside badge
            canvas.drawText("LIVE", badgeRect.left + badgePadX,
                    badgeRect.top + badgePadY + liveLabelPaint.getTextSize() * 0.85f,
                    liveLabelPaint);

            // "ValraTra" title on the right
            float titleW = titlePaint.measureText("ValraTra");
            // The title is right-aligned by subtracting its measured width. Adding 0.35 of the
            // text size to the header's midline approximates a vertically centred baseline.
            canvas.drawText("ValraTra", w - pad - titleW,
                    accentH + headerH / 2f + titlePaint.getTextSize() * 0.35f,
                    titlePaint);
        }

        // 4. Divider under header
        float dividerY = accentH + headerH;
        canvas.drawRect(pad, dividerY, w - pad, dividerY + dpToPx(1), dividerPaint);

        // 5. Available area for text content
        float contentTop = dividerY + textTopPad;
        // Text occupies the band from just under the divider down to the bottom padding; the fit
        // check below uses its height.
        float contentBottom = h - textBottomPad;

        // Finished segments and the current partial are joined into one transcript
        // string and one translation string; the transcript is drawn above the translation.
        float lineSpacing = dpToPx(2);
        float paragraphSpacing = dpToPx(6);

        // Build list of renderable lines from segments
        List allLines = new ArrayList();

        // Transcript from finished segments plus the current partial
        StringBuilder fullTranscript = new StringBuilder();
        // A manual index is kept because the separator rule below depends on position. The
        // negative check guards against int wraparound on extremely long lists.
        int index = 0;
        for (Object element : segments) {
            int position = index++;
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            SubtitleSegment seg = (SubtitleSegment) element;
            if (!StringsKt.isBlank(seg.text())) {
                // Blank segments are skipped entirely, and each kept one is trimmed. Non-blank
                // texts are joined by single spaces, so ["a ", " ", "b"] becomes "a b".
                if (fullTranscript.length() > 0 && position > 0) {
                    fullTranscript.append(' ');
                }
                fullTranscript.append(StringsKt.trim(seg.text()).toString());
            }
        }
        // The partial text in progress always goes after every finished segment, separated by a
        // space only when something came before it.
        if (!StringsKt.isBlank(partialText)) {
            if (fullTranscript.length() > 0) {
                fullTranscript.append(' ');
            }
            fullTranscript.append(StringsKt.trim(partialText).toString());
        }
        String transcriptString = fullTranscript.toString();

        // Build translation string from segments
        StringBuilder fullTranslation = new StringBuilder();
        int translationIndex = 0;
        for (Object segmentElement : segments) {
            int position = translationIndex++;
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            SubtitleSegment seg = (SubtitleSegment) segmentElement;
            String t = seg.translation();
            // A null translation is treated as empty, so segments without a translation add
            // nothing and add no extra space.
            String segTrans = t != null ? StringsKt.trim(t).toString() : null;
            if (segTrans == null)
                segTrans = "";
            if (segTrans.length() > 0) {
                if (fullTranslation.length() > 0 && position > 0) {
                    fullTranslation.append(' ');
                }
                fullTranslation.append(segTrans);
            }
        }
        if (!StringsKt.isBlank(translationText)) {
            if (fullTranslation.length() > 0) {
                fullTranslation.append(' ');
            }
            fullTranslation.append(StringsKt.trim(translationText).toString());
        }
        String translationString = fullTranslation.toString();

        // Lines are wrapped to the view width minus the left and right padding; text is drawn
        // starting at the left padding.
        float textMaxW = w - pad * 2;

        // Build the final renderable lines: the transcript in white, followed by
        // the translation in cyan.
        if (transcriptString.length() > 0) {
            List wrapped = wrapText(transcriptString, textPaint, textMaxW);
            int lineIndex = 0;
            for (Object wrappedLine : wrapped) {
                int position = lineIndex++;
                if (position < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                String line = (String) wrappedLine;
                // Only the last transcript line gets the larger paragraph gap, and only when a
                // translation follows it; otherwise every line uses the normal line gap.
                boolean isLast = position == CollectionsKt.getLastIndex(wrapped);
                allLines.add(new RenderLine(line, textPaint, 255,
                        isLast && translationString.length() > 0 ? paragraphSpacing : lineSpacing));
            }
        }

        if (translationString.length() > 0) {
            List wrapped = wrapText(translationString, accentTextPaint, textMaxW);
            int lineIndex = 0;
            for (Object wrappedLine : wrapped) {
                int position = lineIndex++;
                if (position < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                String line = (String) wrappedLine;
                // The final translation line has no trailing gap, so the text block ends exactly
                // on the bottom edge of the content area.
                allLines.add(new RenderLine(line, accentTextPaint, 255,
                        position == CollectionsKt.getLastIndex(wrapped) ? 0f : lineSpacing));
            }
        }

        // 6. Lines are anchored to the bottom of the content area
        if (allLines.isEmpty())
            return; // No text to draw yet

        // Measure total height of the trailing lines that fit
        float totalBottomH = 0f;
        int fitIdx;
        // Walks back from the newest line, adding text size plus gap until the next line would
        // exceed the content height. If the last line alone is too tall, the loop stops right
        // there and nothing is drawn. If every line fits, fitIdx ends at -1.
        for (fitIdx = CollectionsKt.getLastIndex(allLines); fitIdx >= 0; fitIdx--) {
            RenderLine r = (RenderLine) allLines.get(fitIdx);
            // Lines with empty text take up only their spacing.
            float lineH = r.text().length() == 0 ? r.spacingAfter() : r.paint().getTextSize() + r.spacingAfter();
            if (totalBottomH + lineH > contentBottom - contentTop)
                break;
            totalBottomH += lineH;
        }

        // Start drawing so the last line sits right above contentBottom
        float drawY = contentBottom - totalBottomH;
        // But ensure we don't go above the content top
        drawY = RangesKt.coerceAtLeast(drawY, contentTop);

        // The first line to draw is the one after the line that did not fit
        int startIdx = RangesKt.coerceAtLeast(fitIdx + 1, 0);

        // Drawing starts at the oldest line that fits and moves down. Each line's baseline sits
        // one text size below the current top, and then the top moves down by text size plus gap.
        for (int lineIdx = startIdx; lineIdx <= CollectionsKt.getLastIndex(allLines); lineIdx++) {
            RenderLine r = (RenderLine) allLines.get(lineIdx);
            if (r.text().length() > 0) {
                // The paints are shared fields, so alpha is set again on every line before it is
                // drawn rather than relying on an earlier value.
                r.paint().setAlpha(r.alpha());
                canvas.drawText(r.text(), pad, drawY + r.paint().getTextSize(), r.paint());
                drawY += r.paint().getTextSize() + r.spacingAfter();
            } else {
                drawY += r.spacingAfter();
            }
            // This stops once the running top passes the bottom of the content area.
            if (drawY > contentBottom)
                break;
        }
    }
}
