// Stand-in for the Baidu map SDK search (com.baidu.mapapi.search.poi): an indoor search's result,
// which this stand-in never fetches; it only types the listener.
package com.baidu.mapapi.search.poi;

public class PoiIndoorResult {
}
