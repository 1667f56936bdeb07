package com.ibm.tools.copyright;

public class Info {
	
	private static final String vrm_ = "4.0.0b";

	public static final String COPYRIGHT =
		"\nLicensed Internal Code - Property of Sample Holdings\n" +
		"Copyrights On Demand (COD)\n" +
		"(C) Copyright Sample Holdings 2004, 2011. " +
		"All rights reserved";


	
	public static final String getName() { 
		return "Copyrights On Demand"; 
	}
	
	public static final String getAcro() {
		return "COD";
	}
	
	public static final String getAcroRTC() {
		return "rtc-changes";
	}
	
	public static final int getV() {
		// The parts are read as single characters at indexes 0, 2 and 4. They are correct only
		// while each part of vrm_ is one digit. Any suffix after the third part is ignored.
		return vrm_.charAt(0) - '0';
	}
	
	public static final int getR() {
		return vrm_.charAt(2) - '0';
	}
	
	public static final int getM() {
		return vrm_.charAt(4) - '0';
	}
	
	public static final String getVRM() {
		return vrm_;
	}
	

	public static final String getBuildDate() {
		return "2011-06-24 at 17:52";
	}
	
	
	/** Prints version and build information */
	public static void main( String[] args ) {
		System.out.println( 
			"\n\n"+COPYRIGHT+							"\n\n" +
			  "- Version: " + Info.getVRM() 	+ 	"\n"    +
			  "- Build:   " + Info.getBuildDate() + "\n"
		);
	}
}
