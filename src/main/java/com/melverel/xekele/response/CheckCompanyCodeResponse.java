/*
 * Serializable company code check result whose status text, validity flag and checked code are all
 * set by the constructor.
 */
package com.melverel.xekele.response;

import java.io.Serializable;

public class CheckCompanyCodeResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    private String status;
    private boolean valid;
    private String company_code;

    public CheckCompanyCodeResponse(String status, boolean valid, String company_code) {

        super();
        this.status = status;
        this.valid = valid;
        this.company_code = company_code;
    }

    public String getStatus() {

        return status;
    }

    public void setStatus(String status) {

        this.status = status;
    }

    /**
     * Reports the valid flag, and only status can change after construction, through setStatus.
     */
    public boolean isValidCode() {

        return valid;
    }

    public String getCompanyCode() {

        return company_code;
    }
}
