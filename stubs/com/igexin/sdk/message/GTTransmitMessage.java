// Stand-in for the Getui push SDK (com.igexin.sdk.message): a pass-through message, whose
// payload bytes the app decodes.
package com.igexin.sdk.message;

public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
