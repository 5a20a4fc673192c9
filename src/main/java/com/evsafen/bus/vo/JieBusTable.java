/*
 * Holds one route's stops split into its two directions, plus the time of the last update.
 */
package com.evsafen.bus.vo;

import java.util.ArrayList;

public class JieBusTable {
    public JieBusRoute route;
    public ArrayList<JieBusStop> goStopList = new ArrayList<>();
    public ArrayList<JieBusStop> backStopList = new ArrayList<>();
    public String updateTime = "";
}
