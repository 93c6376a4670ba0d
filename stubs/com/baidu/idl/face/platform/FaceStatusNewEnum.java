// Stand-in for the Baidu face liveness SDK's FaceStatusNewEnum (a licensed SDK, not served here):
// the outcomes of a liveness run that the app tells apart.
package com.baidu.idl.face.platform;

public enum FaceStatusNewEnum {
    OK, DetectRemindCodeTimeout
}
