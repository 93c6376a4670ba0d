/*
 * Subclass of the JPush common service that adds no behaviour of its own.
 */
package com.cn.zenvalio.ntzy.service;

import cn.jpush.android.service.JCommonService;

public class MyPushService extends JCommonService {
}
