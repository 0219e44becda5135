/*
 * Callbacks about scan devices: attach and detach by index, permission results, count changes,
 * initialization progress, and completion of an open, which brings the device or an exception.
 */
package com.jalvonix.ibscanultimate;

public interface IBScanListener
{
    public void scanDeviceAttached(int deviceIndex);
    public void scanDeviceDetached(int deviceIndex);
    public void scanDevicePermissionGranted(int deviceIndex, boolean granted);
    public void scanDeviceCountChanged(int deviceCount);
    public void scanDeviceInitProgress(int deviceIndex, int progressValue);
    public void scanDeviceOpenComplete(int deviceIndex, IBScanDevice scanDevice, IBScanException ibScanException);
}
