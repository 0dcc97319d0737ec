/*
 * Checked exception carrying a numeric code for the step that failed: 1001–1003 for reading the
 * firmware version, 2001–2002 for the upload and 9001 for validation.
 */
package com.alreno.upgrade.exception;

public class UpgradeException extends Exception {

    public static final int ERROR_GET_VERSION_COMMUNICATION = 1001;
    public static final int ERROR_GET_VERSION_RESPONSE_EMPTY = 1002;
    public static final int ERROR_GET_VERSION_PARSE_HTML = 1003;

    public static final int ERROR_UPGRADE_SOFTWARE_COMMUNICATION = 2001;
    public static final int ERROR_UPGRADE_SOFTWARE_RESPONSE_EMPTY = 2002;

    public static final int ERROR_VALIDATE = 9001;
    private int code;

    public int getCode() {
        return code;
    }

    public UpgradeException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Leaves the message null, so toString prints, for example, UpgradeException{code=1003,
     * message=null}.
     */
    public UpgradeException(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new StringBuilder(UpgradeException.class.getSimpleName())
                .append("{")
                .append("code=").append(code)
                .append(", ")
                .append("message=").append(getMessage())
                .append("}")
                .toString();
    }
}
