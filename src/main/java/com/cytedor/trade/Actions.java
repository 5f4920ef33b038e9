package com.cytedor.trade;

public interface Actions {
    void finishPending(boolean reward);
}
