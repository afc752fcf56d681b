package com.cyvania.kernel.tools;

import android.content.Context;

public class DateTimeTool {
    public Context ctx;

    public DateTimeTool(Context ctx) {
        this.ctx = ctx;
    }
}
