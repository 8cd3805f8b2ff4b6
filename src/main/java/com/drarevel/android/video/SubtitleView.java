/*
 * Joins the text of the given cues into one text, a cue a line, and colours, sizes and sets the
 * typeface from the system captioning settings when the host asks for them. The view is GONE
 * whenever no cue has text, so it takes no space between subtitles.
 */
package com.drarevel.android.video;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * Shows the current subtitle cues, one a line, in the user's caption style; hidden without cues.
 */
public class SubtitleView extends TextView {
    /**
     * Scaled by the user's caption font scale in setUserDefaultTextSize.
     */
    private static final float DEFAULT_TEXT_SIZE_SP = 16;

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private CaptioningManager captioningManager() {
        return (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
    }

    public void setUserDefaultStyle() {
        CaptioningManager manager = captioningManager();
        // Without the captioning service the current colours and typeface stay.
        if (manager != null) {
            CaptioningManager.CaptionStyle style = manager.getUserStyle();
            setTextColor(style.foregroundColor);
            setBackgroundColor(style.backgroundColor);
            // A null typeface keeps the view's own.
            if (style.getTypeface() != null) {
                setTypeface(style.getTypeface());
            }
        }
    }

    public void setUserDefaultTextSize() {
        CaptioningManager manager = captioningManager();
        // With a font scale of 1.5 the text is 16 × 1.5 = 24sp; without the service it stays 16sp.
        float scale = manager != null ? manager.getFontScale() : 1f;
        setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP * scale);
    }

    public void onCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                if (cue.text != null) {
                    // The newline goes only between cues, and cues without text are skipped, so
                    // three cues with one textless give two lines.
                    text.append(text.length() > 0 ? "\n" : "").append(cue.text);
                }
            }
        }
        setText(text);
        // A null or empty list, or cues all without text, hide the view.
        setVisibility(text.length() > 0 ? VISIBLE : GONE);
    }
}
