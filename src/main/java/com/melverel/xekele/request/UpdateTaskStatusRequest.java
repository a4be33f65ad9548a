/*
 * Task status change request that sends the task and its new status as integers under task_id and
 * task_status_id, with the device IMEI.
 */
package com.melverel.xekele.request;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpdateTaskStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public String method;

    public String imei;

    @JsonProperty("task_id")
    public int taskId;
    @JsonProperty("task_status_id")
    public int status;

}
