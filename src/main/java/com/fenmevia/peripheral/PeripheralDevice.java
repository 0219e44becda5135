package com.fenmevia.peripheral;

/**
 * Represents a general purpose peripheral device. Implementations of this interface wrap
 * a concrete physical peripheral device.
 */
public interface PeripheralDevice {

	/*
	 * The implementation should capture from the peripheral where applicable and return the captured data.
	 */
	String captureTemplate();

	/*
	 * The implementation should check if the device is ready for a capture.
	 */
	boolean isReady();

	/*
	 * The implementation should check if the device is connected or paired.
	 */
	boolean isConnected();

	/*
	 * The implementation should return the device type.
	 */
	String getDeviceType();

	String getDeviceModel();

	String getDeviceSerial();

	String getErrorMessage();
}
