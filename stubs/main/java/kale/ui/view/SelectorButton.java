package kale.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the SelectorButton of an outside UI library that no registry serves. The old
 * command test screen only casts its send button to it and sets a click listener, so a plain
 * Button is all it needs.
 */
public class SelectorButton extends Button {

    public SelectorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
