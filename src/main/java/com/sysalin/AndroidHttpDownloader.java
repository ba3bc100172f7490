/*
 * Downloads one URL into a file on a background thread and reports each state change to a handler.
 * A Job is made with makeJob or its constructor. startAsync marks it DOWNLOADING, stores the
 * handler and starts a thread running bgTask. bgTask calls the handler once before connecting,
 * after every chunk written, and once more at the end with the final state. The worker thread
 * writes the state, error and progress, and the handler reads them through the getters; only
 * progress and the abort flag are volatile. startAsync_c routes the same callbacks to native code.
 */
package com.sysalin;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class AndroidHttpDownloader {
    public static interface Handler extends Consumer<Job>{}
    public static enum JobState{
        /**
         * nativeVal is the integer the native side receives as eventType; CREATED (-1) only
         * appears before startAsync.
         */
        CREATED(-1), DOWNLOADING(0), FAILED(1), SUCCEEDED(2);
        final int nativeVal;
        JobState(int nativeVal) {this.nativeVal = nativeVal;}
    }

    public static class Job{
        public Job(String url, File path) {
            this._url = url;
            this._destPath = path;
        }

        public void startAsync(Handler handler) {
            _jobState = JobState.DOWNLOADING;
            _handler = handler;
            (new Thread(this::bgTask)).start();
        }

        // Forwards every job state change to the native handler identified by the given pointer.
        public void startAsync_c(long erasedHandlerFctPtr) {
            this.startAsync(j->handleNativeEvent(erasedHandlerFctPtr, j.jobState().nativeVal, j.error(), j.progress01()));
        }

        private Handler _handler;
        private final String _url;
        private final File _destPath;
        private JobState _jobState = JobState.CREATED;
        /**
         * Stays empty unless an exception ends the download, then holds that exception's
         * toString().
         */
        private String _error = "";
        private volatile double _progress01 = 0.;
        private volatile boolean _abortRequested = false;
        public JobState jobState() { return _jobState; }
        public String error() { return _error; }
        public double progress01() {return _progress01; }
        public void abort() {_abortRequested = true;}
        private void bgTask() {
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            try{
                // This first callback still reports DOWNLOADING with progress 0, before the
                // connection is opened.
                _handler.accept(this);
                URL url = new URL(_url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setAllowUserInteraction(false);
                conn.setDoInput(true);
                conn.setDoOutput(false);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                // Asks for an uncompressed body, so that the Content-Length and the bytes counted
                // in totRead describe the same bytes.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                final int fileLength = conn.getContentLength();
                InputStream is = conn.getInputStream();
                fos = new FileOutputStream(_destPath);
                byte data[] = new byte[65536];
                int totRead = 0;
                int cnt = 0;
                // abort() only takes effect between reads. An aborted job ends FAILED with an
                // empty error, and its file is deleted. Without a Content-Length (-1), as with
                // chunked transfer encoding, the body is read to its end.
                while ((fileLength < 0 || totRead < fileLength) && !_abortRequested){
                    cnt = is.read(data);
                    if (cnt < 0) { break; }
                    fos.write(data, 0, cnt);
                    totRead+=cnt;
                    // For example, 32768 of 131072 bytes gives 0.25. An unknown length leaves it 0.
                    _progress01 = fileLength < 0 ? 0. : (double)totRead/(double)fileLength;
                    _handler.accept(this);
                }
                // With a known length, the job succeeds only when totRead matches it exactly: a
                // stream ending at 1000 of 2000 bytes gives FAILED with an empty error. With an
                // unknown length, it succeeds only if read returned -1, so an abort ends FAILED. A
                // length of 0 skips the loop and succeeds with an empty file.
                _jobState = (totRead == fileLength || (fileLength < 0 && cnt < 0)) ? JobState.SUCCEEDED : JobState.FAILED;
            }catch (Exception e){
                _jobState = JobState.FAILED;
                _error = e.toString();
                // The log entry has an empty tag and message and carries only the stack trace.
                Log.e("", "", e);
            }finally{
                if (conn != null) {conn.disconnect();}
                try{ if (fos != null) {fos.close();} }catch (IOException e) {/* don't even try */}
                // Incomplete or failed downloads leave no partial file behind.
                if (this._jobState != JobState.SUCCEEDED) {_destPath.delete();}
            }
            // This runs after the finally block, so the handler sees the final state only once the
            // stream is closed and any failed file is deleted.
            _handler.accept(this);
        }

    }

    /**
     * Receives the handler pointer, the state's nativeVal, the error text and the progress from 0
     * to 1.
     */
    private static native void handleNativeEvent(long erasedHandlerFctPtr, int eventType, String eventArg, double eventArgD);

    public Job makeJob(String url, String destPathSuggestion) {
        // The suggested path is used unchanged as the destination.
        return new Job(url, new File(destPathSuggestion));
    }
}
