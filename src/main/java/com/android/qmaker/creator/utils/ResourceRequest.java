/*
 * Packs a resource request's channel, targeted QCM part, entity index and resource type into one
 * int request code and unpacks it again. Each field sits in decimal digits: resourceType in the
 * ones, index in the tens and hundreds, target in the thousands, and channel in the rest.
 */
package com.android.qmaker.creator.utils;

import com.quasatro.core.entities.Qcm;

public class ResourceRequest {

    public static final int CHANNEL_AUDIO_RECORD = 0;
    public final static int CHANNEL_CAMERA = 0;
    public final static int CHANNEL_GALLERY = 1;
    public static final int CHANNEL_RESOURCE_EDITOR = 2;

    public final static int RESOURCE_TYPE_PICTURE = 0;
    public final static int RESOURCE_TYPE_AUDIO = 1;
    public final static int RESOURCE_TYPE_FONT = 2;
    public final static int RESOURCE_TYPE_ANIMATION = 3;
    public final static int RESOURCE_TYPE_VIDEO = 4;


    public final static int TARGET_QUESTION = 0;
    public final static int TARGET_ANSWER_PROPOSAL = 1;
    public final static int TARGET_COMMENT = 2;

    public final int channel, target, index, resourceType;

    public ResourceRequest(int channel, int target, int index, int resourceType) {
        this.channel = channel;
        this.target = target;
        this.index = index;
        this.resourceType = resourceType;
    }

    /**
     * Questions, and entities of any other type, keep target and index 0; propositions and
     * comments take their index within the QCM.
     */
    public static ResourceRequest createQcmEntityRequestCode(Qcm qcm, Qcm.QcmEntity entity, int channel, int resourceType) {
        int target = 0;
        int index = 0;

        if (entity instanceof Qcm.Question) {
            // a question keeps target and index 0
        } else if (entity instanceof Qcm.Proposition) {
            index = qcm.indexOfProposition((Qcm.Proposition) entity);
            target = TARGET_ANSWER_PROPOSAL;
        } else if (entity instanceof Qcm.Comment) {
            index = qcm.indexOfComment((Qcm.Comment) entity);
            target = TARGET_COMMENT;
        }

        return new ResourceRequest(channel, target, index, resourceType);

    }


    /**
     * Example: channel 1, target 1, index 3 and resourceType 0 give 10000 + 1000 + 30 + 0 = 11030.
     * A round trip holds only for target and resourceType in 0–9 and index in 0–99, since larger
     * values spill into the next field.
     */
    public int getRequestCode() {
        return channel * 10000 + target * 1000 + index * 10 + resourceType;
    }

    /**
     * Reverses getRequestCode digit by digit: 11030 gives channel 1, target 1030 / 1000 = 1, index
     * 30 / 10 = 3 and resourceType 0.
     */
    public static ResourceRequest fromRequestCode(int requestCode) {
        return new ResourceRequest(
                requestCode / 10000,
                (requestCode % 10000) / 1000,
                ((requestCode % 10000) % 1000) / 10,
                ((requestCode % 10000) % 1000) % 10
        );
    }
}
