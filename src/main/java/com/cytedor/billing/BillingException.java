package com.cytedor.billing;

public final class BillingException extends Exception {
    private final BillingResult result;

    public BillingException(BillingResult result) {
        super(result.toString());
        this.result = result;
    }

    public BillingResult getResult() {
        return result;
    }

    private static final long serialVersionUID = 1L;
}
