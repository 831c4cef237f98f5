/*
 * Pairs a SOAP action with a request body string; both are public fields set by the constructor.
 */
package com.av3715.player.structures;

public class SOAPRequestParams
{
    public String action = null;
    public String body = null;


    public SOAPRequestParams(String action, String body)
    {
        this.action = action;
        this.body = body;
    }
}
