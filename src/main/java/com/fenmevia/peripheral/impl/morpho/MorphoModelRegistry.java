package com.fenmevia.peripheral.impl.morpho;

/*
 * Tells which USB devices are Morpho MSO fingerprint readers. MorphoDeviceManager counts and opens
 * only the devices this accepts. The readers are known by their USB vendor id (Sagem, later Morpho);
 * every product of those vendors is an MSO reader here.
 */
public class MorphoModelRegistry {

	private static final int[] VENDOR_IDS = {0x079B, 0x225D};

	public static boolean isKnownModel(int vendorId, int productId) {
		for (int id : VENDOR_IDS) {
			if (id == vendorId) {
				return true;
			}
		}
		return false;
	}
}
