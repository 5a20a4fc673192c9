/*
 * Plain record of one stop on a route and direction, with position, bus plate and status text.
 */
package com.evsafen.bus.vo;

public class JieBusStop {
    public String id = "";
    public String name = "";
    public String city = "";
    public String routeId = "";
    public int direction;
    public int sequence;
    public double lat;
    public double lng;
    public String plateNumber = "";
    public String status = "";
}
