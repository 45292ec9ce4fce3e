package com.dornelor.lib;

import android.os.AsyncTask;

import java.util.Properties;

final class ReportTask
extends AsyncTask {
    ReportTask() {
    }

    /**
     * Runs the network calls off the main thread. The cast holds because reportDevice passes a
     * Properties[] as the varargs array.
     */
    @Override
    protected final Object doInBackground(Object[] properties) {
        ServerReporter.checkHashAndReport((Properties[]) properties);
        return null;
    }
}
