/*
 * Holds one finished subtitle segment as spoken text plus an optional translation;
 * LiveSubtitleView reads both when it builds its transcript and translation strings.
 */
package ui.subtitle;

import kotlin.jvm.internal.Intrinsics;

public final class SubtitleSegment {
    private final String text;
    private final String translation;

    /**
     * The text must not be null, while the translation may be null, for example when it is not
     * available yet. The equals and hashCode methods both allow for a null translation.
     */
    public SubtitleSegment(String text, String translation) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.text = text;
        this.translation = translation;
    }

    public final String text() {
        return text;
    }

    public final String translation() {
        return translation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SubtitleSegment))
            return false;
        SubtitleSegment subtitlesegment = (SubtitleSegment) obj;
        if (!Intrinsics.areEqual(text, subtitlesegment.text))
            return false;
        if (!Intrinsics.areEqual(translation, subtitlesegment.translation))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + (translation == null ? 0 : translation.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SubtitleSegment(text=" + text + ", translation=" + translation + ")";
    }
}
