package com.evlalor.cashew.cache.dump;

import android.content.Context;

/**
 * The parameters for a dumping (offline) task.
 */
public final class DumpParams {
    /**
     * The activity or service context that will use the params.
     */
    Context context;
    /**
     * The optional callback to use to handle a dump complete.
     */
    DumpCallback callback;
    /**
     * The application ID to dump.
     */
    String appKey;

    /**
     * Public constructor.
     *
     * @param ctx    context of the parent activity/service.
     * @param appKey is the dumped application key (app ID)
     */
    public DumpParams(final Context ctx, final String appKey) {
        this.context = ctx;
        // Starts null and the field is package-private, so only code in this package can set a
        // callback.
        this.callback = null;
        this.appKey = appKey;
    }

}
