/*
 * Supplies what a request needs: parameters ready for JSON, an app id and the keyed files to
 * upload.
 */
package com.cn.zenvalio.ntzy.face;

import java.io.File;
import java.util.Map;

/**
 * 请求参数来源：JSON 参数和要上传的文件.
 */
public interface ParamsProvider {
    Map<String, Object> getParams();

    String getAppId();

    Map<String, File> getFiles();
}
