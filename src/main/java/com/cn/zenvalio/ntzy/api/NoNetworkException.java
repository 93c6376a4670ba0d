/*
 * IOException that ApiClient's interceptor throws when no network is active.
 */
package com.cn.zenvalio.ntzy.api;

import java.io.IOException;

public class NoNetworkException extends IOException {
        public NoNetworkException() {
            super();
        }
}
