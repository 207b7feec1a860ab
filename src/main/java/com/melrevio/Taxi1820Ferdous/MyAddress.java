package com.melrevio.Taxi1820Ferdous;

/** A place found on the map service: its name and point. */
public class MyAddress {
    public String name;
    public double lat, lng;
}
