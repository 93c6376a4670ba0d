package com.cn.zenvalio.ntzy.models;

/**
 * One service entry of the home payload; no member is read.
 */
public class ServiceData {
}
