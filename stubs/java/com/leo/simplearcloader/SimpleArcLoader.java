/*
 * Stand-in for SimpleArcLoader (com.leo.simplearcloader, not served by any registry here):
 * a plain indeterminate progress spinner.
 */
package com.leo.simplearcloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SimpleArcLoader extends ProgressBar {

    public SimpleArcLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
