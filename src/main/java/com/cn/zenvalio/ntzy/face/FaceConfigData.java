/*
 * Holds face-capture settings that Gson fills from the asset JSON by field name. A key absent from
 * the file leaves its field at the Java default of 0, false or null. Values are only read through
 * getters and fall into groups: quality thresholds, head-pose limits, liveness actions, the image
 * type, request controls and the pass score.
 */
package com.cn.zenvalio.ntzy.face;

import com.baidu.idl.face.platform.LivenessTypeEnum;

import java.util.List;

/**
 * 人脸配置（assets/face_config.json），字段名即 JSON 键名.
 */
public class FaceConfigData {
    /** 质量检测阈值 */
    private float blurness;
    private float brightness;
    private float brightnessMax;
    private float occlusionLeftEye;
    private float occlusionRightEye;
    private float occlusionNose;
    private float occlusionMouth;
    private float occlusionLeftContour;
    private float occlusionRightContour;
    private float occlusionChin;
    /** 姿态角阈值（度） */
    private int headPitch;
    private int headYaw;
    private int headRoll;
    /** 活体动作（LivenessTypeEnum 的名字） */
    private List<LivenessTypeEnum> livenessTypeList;
    /**
     * Like the other booleans here, this is false when the JSON leaves the key out.
     */
    private boolean livenessRandom;
    private boolean livenessEnabled;
    /** 0 普通图片，1 加密图片 */
    private int secType;
    /** 核验接口的 quality_control / liveness_control */
    private String qualityControl;
    private String livenessControl;
    private boolean riskIdentify;
    /** 核验通过的最低分数 */
    private float scoreThreshold;

    public float getBlurness() {
        return blurness;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getBrightnessMax() {
        return brightnessMax;
    }

    public float getOcclusionLeftEye() {
        return occlusionLeftEye;
    }

    public float getOcclusionRightEye() {
        return occlusionRightEye;
    }

    public float getOcclusionNose() {
        return occlusionNose;
    }

    public float getOcclusionMouth() {
        return occlusionMouth;
    }

    public float getOcclusionLeftContour() {
        return occlusionLeftContour;
    }

    public float getOcclusionRightContour() {
        return occlusionRightContour;
    }

    public float getOcclusionChin() {
        return occlusionChin;
    }

    public int getHeadPitch() {
        return headPitch;
    }

    public int getHeadYaw() {
        return headYaw;
    }

    public int getHeadRoll() {
        return headRoll;
    }

    /**
     * Returns the list held by this object, or null when the JSON has no such key.
     */
    public List<LivenessTypeEnum> getLivenessTypeList() {
        return livenessTypeList;
    }

    public boolean isLivenessRandom() {
        return livenessRandom;
    }

    public boolean isLivenessEnabled() {
        return livenessEnabled;
    }

    public int getSecType() {
        return secType;
    }

    public String getQualityControl() {
        return qualityControl;
    }

    public String getLivenessControl() {
        return livenessControl;
    }

    public boolean isRiskIdentify() {
        return riskIdentify;
    }

    public float getScoreThreshold() {
        return scoreThreshold;
    }
}
