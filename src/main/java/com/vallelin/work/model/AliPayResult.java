/*
 * Copies the resultStatus and result entries out of a payment result map. A missing key leaves
 * that field null, and a null map makes the constructor throw.
 */
package com.vallelin.work.model;

import java.util.Map;

/**
 * 支付宝支付结果，读自 PayTask.payV2 返回的 map。resultStatus "9000" means paid.
 */
public class AliPayResult {

    private String resultStatus;
    private String result;

    public AliPayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
