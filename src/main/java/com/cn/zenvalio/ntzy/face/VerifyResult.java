/*
 * Holds a parsed verify response: the similarity score, the status code and the risk level string.
 * The parser sets them and callers read them.
 */
package com.cn.zenvalio.ntzy.face;

/**
 * 人证核验结果：相似度分数、核验结果码和风险等级.
 */
public class VerifyResult {
    /**
     * Stays 0 when the response has no score.
     */
    private float score;
    private int resultCode;
    private String riskLevel;

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(String riskLevel) {
        this.riskLevel = riskLevel;
    }
}
