/*
 * Request body that always reports a JSON content type and writes, in order and with no separator
 * between them, the raw jsonBody, the params map serialized by JsonUtil, and a file section. The
 * file section is the escaped field name, an equals sign, then each file's Base64 bytes escaped
 * the same way and joined by commas; the sink is closed after writing.
 */
package com.cn.zenvalio.ntzy.face;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class MultipartRequestBody extends RequestBody {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json;charset=utf-8");
    private String jsonBody;
    private Map<String, Object> params;
    private Map<String, File> files;
    private String fileFieldName;

    private FileChecker fileChecker = new FileChecker();

    public void setJsonBody(String jsonBody) {
        this.jsonBody = jsonBody;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setFiles(Map<String, File> files) {
        this.files = files;
    }
    public void setFileFieldName(String fileFieldName) {
        this.fileFieldName = fileFieldName;
    }

    @Override
    public MediaType contentType() {
        return JSON_MEDIA_TYPE;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        if (!TextUtils.isEmpty(jsonBody)) {
            sink.writeUtf8(jsonBody);
        }

        if (params != null && params.size() > 0) {
            sink.writeUtf8(JsonUtil.toJson(params));
        }

        if (files != null && files.size() > 0) {
            String key = UrlEscaper.escape(fileFieldName,
                    " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false);
            sink.writeUtf8(key);
            sink.writeByte('=');

            // count places commas only between files, e.g. three files write "a,b,c".
            int count = 0;
            for(String k : files.keySet() ) {
                count++;
                // Each file is checked by fileChecker before its bytes are read.
                fileChecker.verifyReadable(files.get(k));
                byte[] bytes = Base64.encode(readFileBytes(files.get(k)), Base64.NO_WRAP);
                sink.writeUtf8(UrlEscaper.escape(new String(bytes), " \"':;<=>@[]^`{}|/\\?#&!$(),~", false, false));

                if(count < files.size()) {
                    sink.writeByte(',');
                    sink.flush();
                }
            }
        }
        sink.close();
    }

    /**
     * Reads the whole file into memory; the long length is cast to int, and a mismatch means the
     * file is at least 2^31 bytes, which is rejected.
     */
    public static byte[] readFileBytes(File f) throws IOException {
        RandomAccessFile fileRAF = new RandomAccessFile(f, "r");
        try {

            long longlength = fileRAF.length();
            int length = (int) longlength;
            if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }

            byte[] data = new byte[length];
            fileRAF.readFully(data);
            return data;

        } finally {
            // Closes the file whether reading succeeds or the size check throws.
            fileRAF.close();
        }
    }
}
