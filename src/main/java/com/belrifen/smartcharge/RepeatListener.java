/*
 * Declares a single callback that receives a view, a duration and a repeat count.
 */
package com.belrifen.smartcharge;

import android.view.View;

public interface RepeatListener {

    void onRepeat(View view, long duration, int repeatcount);
}
