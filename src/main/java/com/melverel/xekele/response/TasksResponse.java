/*
 * Task list response whose two-argument constructor leaves tasks null, so callers of getTasks must
 * handle null as well as a list.
 */
package com.melverel.xekele.response;

import com.melverel.xekele.tasks.Task;

import java.util.List;

public class TasksResponse extends Response {

    protected List<Task> tasks = null;

    public TasksResponse(int code, String status) {

        super();
        this.code = code;
        this.status = status;
        this.tasks = null;
    }

    public TasksResponse(int code, String status, List<Task> results) {

        super();
        this.code = code;
        this.status = status;
        this.tasks = results;
    }

    public List<Task> getTasks() {

        return tasks;
    }

}
