package com.elmevel.arid_bilge_next;

import unnamed.MethodResult;

/** A channel reply that keeps what it was answered and how often. */
final class Reply implements MethodResult {
    int answers;
    Object value;
    String code;
    String message;
    boolean notImplemented;

    @Override
    public void success(Object value) {
        answers++;
        this.value = value;
    }

    @Override
    public void error(String code, String message, Object details) {
        answers++;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        answers++;
        notImplemented = true;
    }
}
