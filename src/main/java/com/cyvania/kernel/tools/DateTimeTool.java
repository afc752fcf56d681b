/*
 * A tool class whose constructor takes a Context and keeps no state.
 */
package com.cyvania.kernel.tools;

import android.content.Context;

public class DateTimeTool {
    public DateTimeTool(Context ctx) {
    }
}
