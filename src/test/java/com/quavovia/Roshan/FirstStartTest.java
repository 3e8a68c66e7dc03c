package com.quavovia.Roshan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FirstStartTest extends GatewayStandIn
{
    @Test
    public void connectionTestSavesTheGatewayAndAsksForAnAccount() throws Exception
    {
        awaitScreen(43);
        assertEquals(Main.socketMode, AppState.getSetting(10));
        assertEquals("127.0.0.1", AppState.getGatewaySetting(1));
        assertEquals("9119", AppState.getGatewaySetting(2));
    }
}
