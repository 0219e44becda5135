/*
 * Stand-in for IBScanDeviceListener of the IBScanUltimate SDK (Integrated Biometrics USB fingerprint
 * scanners; a device SDK that is not available here): the callbacks an open IBScanDevice makes
 * while it captures. The stand-in device calls them from its capture thread (see IBScanDevice).
 */
package com.jalvonix.ibscanultimate;

public interface IBScanDeviceListener {

    void deviceCommunicationBroken(IBScanDevice device);

    void deviceImagePreviewAvailable(IBScanDevice device, IBScanDevice.ImageData image);

    void deviceFingerCountChanged(IBScanDevice device, IBScanDevice.FingerCountState fingerState);

    void deviceFingerQualityChanged(IBScanDevice device, IBScanDevice.FingerQualityState[] fingerQualities);

    void deviceAcquisitionBegun(IBScanDevice device, IBScanDevice.ImageType imageType);

    void deviceAcquisitionCompleted(IBScanDevice device, IBScanDevice.ImageType imageType);

    void deviceImageResultAvailable(IBScanDevice device, IBScanDevice.ImageData image, IBScanDevice.ImageType imageType,
                                    IBScanDevice.ImageData[] splitImages);

    void deviceImageResultExtendedAvailable(IBScanDevice device, IBScanException imageStatus, IBScanDevice.ImageData image,
                                            IBScanDevice.ImageType imageType, int detectedFingerCount,
                                            IBScanDevice.ImageData[] segmentImages,
                                            IBScanDevice.SegmentPosition[] segmentPositions);

    void devicePlatenStateChanged(IBScanDevice device, IBScanDevice.PlatenState platenState);

    void deviceWarningReceived(IBScanDevice device, IBScanException warning);

    void devicePressedKeyButtons(IBScanDevice device, int pressedKeyButtons);
}
