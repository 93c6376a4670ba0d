package com.cn.zenvalio.ntzy.face;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opening a stream is the whole check: a missing or unreadable file throws FileNotFoundException.
 */
public class FileChecker {
    /**
     * 检查文件是否存在并可读
     * @param file File
     * @throws FileNotFoundException 不存在异常
     */
    public void verifyReadable(File file) throws IOException {
        // 如果没有抛出File Not Found异常，则文件可读
        new FileInputStream(file).close();

    }
}
