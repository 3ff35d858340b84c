/*
 * Callback interface for showing a user-facing message string.
 */
package com.syviria.xqwdroid;

interface MessageSink {
    void showMessage(String message);
}
