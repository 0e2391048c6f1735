// Stand-in for the Baidu map SDK search (com.baidu.mapapi.search.geocode): the result of an
// address-to-position search, which this stand-in never runs; it only types the listener.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
