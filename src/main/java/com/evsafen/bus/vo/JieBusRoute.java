/*
 * Plain route record; string fields start empty rather than null, so equals calls on them need no
 * guard.
 */
package com.evsafen.bus.vo;

public class JieBusRoute {
    public String id = "";
    public String city = "";
    public String category = "";
    public String departureStopName = "";
    public String destinationStopName = "";
    public String info = "";
}
