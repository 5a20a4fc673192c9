/*
 * Plain record of a saved stop on one route, with its place on the route and its latest status
 * text.
 */
package com.evsafen.bus.vo;

public class JieBusFavorite {
    public String routeId = "";
    public String routeCity = "";
    public String stopId = "";
    public String stopName = "";
    public int stopDirection;
    public int stopSequence;
    public String stopStatus = "";
}
