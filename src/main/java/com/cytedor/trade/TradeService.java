package com.cytedor.trade;

import com.cytedor.trade.core.TradeServiceImpl;

public final class TradeService {
    // Turned on by init when the sdk.<package>.ini file is present
    public static boolean DEBUG = false;

    private static Actions instance = null;

    public static synchronized Actions getInstance() {
        if (instance == null) {
            instance = new TradeServiceImpl();
        }
        return instance;
    }
}
