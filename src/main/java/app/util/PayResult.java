package app.util;

import java.util.Map;

/**
 * The result map of Alipay's PayTask.payV2; resultStatus "9000" is paid, "8000" still being
 * confirmed, anything else not paid.
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
    }

    /** Reads resultStatus from the map. */
    public void parseResult() {
        if (rawResult != null) resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
