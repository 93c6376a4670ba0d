// Stand-in for the Baidu face liveness SDK's LivenessTypeEnum (a licensed SDK, not served here):
// the liveness actions, named as in the face configuration JSON.
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Eye, Mouth, HeadLeft, HeadRight, HeadLeftOrRight, HeadUp, HeadDown
}
