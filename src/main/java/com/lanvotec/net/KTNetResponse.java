package com.lanvotec.net;

/**
 * What came back for a request: the HTTP status and the body.
 */
public class KTNetResponse
{
    private final int statusCode;
    private final byte[] body;

    public KTNetResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
