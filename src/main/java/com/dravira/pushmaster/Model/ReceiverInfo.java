package com.dravira.pushmaster.Model;

import java.io.Serializable;

/**
 * One push event, carried to the receiver as an intent extra.
 * content: the token (regId, channel id) on registration, the message JSON text otherwise.
 * rawData: the vendor's raw data as text.
 */
public class ReceiverInfo implements Serializable {
    /**
     * Kept fixed; every field must stay Serializable, which the enum and Strings are.
     */
    private static final long serialVersionUID = 1L;

    private final PushTargetEnum pushTarget;
    private final String content;
    private final String rawData;

    public ReceiverInfo(PushTargetEnum pushTarget, String content, String rawData) {
        this.pushTarget = pushTarget;
        this.content = content;
        this.rawData = rawData;
    }

    public PushTargetEnum getPushTarget() {
        return pushTarget;
    }

    public String getContent() {
        return content;
    }

    public String getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        // Content and raw data are printed in full; PushTargetManager logs this when it drops an
        // event.
        return "ReceiverInfo{pushTarget=" + pushTarget
                + ", content=" + content
                + ", rawData=" + rawData + "}";
    }
}
