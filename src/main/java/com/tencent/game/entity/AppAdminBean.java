/*
 * Serializable holder for the domain text that MainActivity passes to PingTaskManager.
 */
package com.tencent.game.entity;

import java.io.Serializable;

public class AppAdminBean implements Serializable {

    public String domain;   //应用的域名，多个用";"分隔
}
