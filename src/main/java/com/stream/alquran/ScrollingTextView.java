package com.stream.alquran;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always claims focus, so a marquee set on it keeps scrolling even while another
 * view holds focus.
 */
public class ScrollingTextView extends TextView
{
    // ------------------------------------------------------------------------
    // CONSTRUCTOR(S)
    // ------------------------------------------------------------------------
    
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        // This two-argument constructor is the one used when the view is inflated from layout XML.
        super(context, attrs);
    }
    
    public ScrollingTextView(Context context)
    {
        super(context);
    }
    
    // ------------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ------------------------------------------------------------------------
    
    // Always report focus, so the text keeps scrolling.
    @Override
    public boolean isFocused()
    {
        return true;
    }

    // Only pass on gained focus; losing focus is ignored.
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    
    // Only pass on gained window focus; losing it is ignored.
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (hasWindowFocus)
        {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
