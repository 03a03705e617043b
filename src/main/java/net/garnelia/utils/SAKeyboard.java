/*
 * Keyboard whose keys are all built as SAKey when its layout is read from XML. Each key reads an
 * extra "dark" attribute from its XML element and widens one-character labels with a space on each
 * side. A dark key reports one more drawable state, android.R.attr.state_first, on top of the base
 * key's states, so a state-list background can draw dark keys differently while sharing the same
 * drawable as the other keys.
 */
package net.garnelia.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.hijamoya.keyboardview.Keyboard;

public class SAKeyboard extends Keyboard {
    public SAKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    public SAKeyboard(Context context, int layoutTemplateResId, int width, int height, int flags) {
        super(context, layoutTemplateResId, width, height, flags);
    }

    public SAKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    public Keyboard.Key createKeyFromXml(
            Resources res,
            Keyboard.Row parent,
            int x,
            int y,
            XmlResourceParser parser
    ) {
        // The base keyboard calls this for each key element it parses, so every XML-defined key
        // becomes an SAKey.
        return new SAKey(res, parent, x, y, parser);
    }

    public static class SAKey extends Keyboard.Key {
        private final boolean isDark;

        public SAKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);

            // Only the exact text "true" marks a key dark; a missing attribute gives null and the
            // key stays plain.
            isDark = "true".equals(parser.getAttributeValue(null, "dark"));

            // Pad single-character labels
            if (this.label != null && this.label.length() == 1) {
                // For example the label "A" becomes " A ".
                this.label = " " + this.label + " ";
            }
        }

        @Override
        public int[] getCurrentDrawableState() {
            int[] state = super.getCurrentDrawableState();

            if (isDark) {
                // The result is a new array one entry longer than the base state, with state_first
                // in the last slot.
                int[] newState = new int[state.length + 1];
                System.arraycopy(state, 0, newState, 0, state.length);
                int customKeyCode = android.R.attr.state_first;
                newState[state.length] = customKeyCode;
                return newState;
            } else {
                return state;
            }
        }
    }
}
