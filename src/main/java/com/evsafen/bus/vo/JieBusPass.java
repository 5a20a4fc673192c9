/*
 * Plain record of one route passing a stop, with that stop's status.
 */
package com.evsafen.bus.vo;

public class JieBusPass {
    public JieBusRoute route;
    public int stopDirection;
    public int stopSequence;
    public String stopStatus = "";
}
