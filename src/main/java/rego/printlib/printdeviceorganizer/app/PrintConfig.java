/*
 * Reads one device's print settings once, at construction, through ConfigReader and answers
 * capability questions by substring tests on the stored values. PrinterController uses these
 * answers to pick the connection type, the verification step and the graphics format.
 */
package rego.printlib.printdeviceorganizer.app;

import rego.printlib.config.ConfigReader;
import rego.printlib.config.ConfigType;

final class PrintConfig
{
	private String interfaces;	
	private String graphics;
	private String checks;
	public String stretch;
	
	public PrintConfig(PrinterController printerController)
	{
		ConfigReader oConfigParser = new ConfigReader();
		oConfigParser.type = ConfigType.PT_CONFIG;
		// These three settings are read but their results are not kept.
		oConfigParser.read(printerController.device, "pagewidth");
		oConfigParser.read(printerController.device, "pagemode");
		oConfigParser.read(printerController.device, "paper");
		this.interfaces = oConfigParser.read(printerController.device, "interface");
		this.graphics = oConfigParser.read(printerController.device, "praphic");
		this.checks = oConfigParser.read(printerController.device, "check");
		this.stretch = oConfigParser.read(printerController.device, "stretch");
	}
	
	/**
	 * Matches substrings, so any configured value containing the text counts, e.g. "usb" matches
	 * "serial,usb".
	 */
	public final boolean hasInterface(String interfaceString)
	{
		return this.interfaces.contains(interfaceString);
	}
	
	public final boolean hasGraphics(String graphicsString)
	{
		return this.graphics.contains(graphicsString);
	}
	
	
	public final boolean hasCheck(String checkString)
	{
		return this.checks.contains(checkString);
	}
}
