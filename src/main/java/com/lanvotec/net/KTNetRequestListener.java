package com.lanvotec.net;

/**
 * Told on the main thread how a request ended: the success model, or the failure model.
 */
public interface KTNetRequestListener
{
    void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successResult, Object failureResult);
}
