package com.parasoft.remote;

/**
 * Stands in for the message class of the remote web page checking client: one finding of a check,
 * with the members the webking Ant task reads.
 */
public class APITestMessage {

    private final int line;
    private final String message;
    private final String ruleID;
    private final int severity;
    private final String ruleDescription;

    APITestMessage(final int line, final String message, final String ruleID, final int severity, final String ruleDescription) {
        this.line = line;
        this.message = message;
        this.ruleID = ruleID;
        this.severity = severity;
        this.ruleDescription = ruleDescription;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public String getRuleID() {
        return ruleID;
    }

    public int getSeverity() {
        return severity;
    }

    public String getRuleDescription() {
        return ruleDescription;
    }
}
