/*
 * Holds a hex colour string and a transparency percentage, and turns that percentage into an
 * opacity alpha value.
 */
package com.fenmevia.client;

public class ColorCode {

	private String hexColorCode = "";
	
	private int transparency = 1;

	public ColorCode(String hexColorCode, int transparency){
		this.hexColorCode =hexColorCode;
		this.transparency =transparency;
	}
	
	public String getHexColorCode() {
		return hexColorCode;
	}
	
	public void setHexColorCode(String hexColorCode) {
		this.hexColorCode = hexColorCode;
	}
	
	public int getTransparency() {
		return transparency;
	}
	
	public void setTransparency(int transparency) {
		this.transparency = transparency;
	}
	
	/**
	 * Alpha is the opaque fraction: 25 gives 0.75 and 100 gives 0, and anything above 100 is
	 * clamped to 0. Negative values are not clamped, so -50 gives 1.5.
	 */
	public float getAlpha(){
		if(transparency > 100){
			return 0;
		}else{
			return (float) (1.0 - ((double)transparency/100.0));
		}
	}
}
