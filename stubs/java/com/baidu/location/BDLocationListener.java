// Stand-in for the Baidu location SDK (com.baidu.location): the callback a LocationClient reports
// each position to, on the main thread.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
