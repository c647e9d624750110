/*
 * Stand-in for the Intermec AIDC SDK, which no package registry serves: only the members this
 * program calls. The scanner device is not real; its reads come from whoever drives it (a test,
 * a try) through BarcodeReader.deliver.
 */
package com.intermec.aidc;

public class BarcodeReaderException extends Exception {
}
