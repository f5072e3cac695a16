package com.melbebex.www.jcapi.constant;

/**
 * Fixed frames of the printer link, in the layout JCPrinter builds its own frames with:
 * 0x55 0x55, command, payload length, payload, XOR of command..payload, 0xAA 0xAA.
 * A reply uses the command of its request + 1 (page height 0x13 -> 0x14, page end 0xE3 -> 0xE4,
 * print end 0xF3 -> 0xF4, firmware finish 0x9C -> 0x9D) or + 0x10 for the settings 0x21-0x28;
 * payload 0x01 means yes, 0x00 no.
 */
public class Constant {

    // link
    // host: link check / handshake
    public static final byte[] CONNECT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC0, (byte) 0x01, (byte) 0x01, (byte) 0xC0, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to CONNECT
    public static final byte[] RESPONSE = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC1, (byte) 0x01, (byte) 0x01, (byte) 0xC1, (byte) 0xAA, (byte) 0xAA};

    // print job
    // host: start of a job
    public static final byte[] START_PRINT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC2, (byte) 0x01, (byte) 0x01, (byte) 0xC2, (byte) 0xAA, (byte) 0xAA};
    // printer: job allowed
    public static final byte[] ALLOW_START_PRINT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC3, (byte) 0x01, (byte) 0x01, (byte) 0xC3, (byte) 0xAA, (byte) 0xAA};
    // printer: job refused
    public static final byte[] REFUSE_START_PRINT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC3, (byte) 0x01, (byte) 0x00, (byte) 0xC2, (byte) 0xAA, (byte) 0xAA};
    // host: before each page
    public static final byte[] REQUEST_PRINT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC4, (byte) 0x01, (byte) 0x01, (byte) 0xC4, (byte) 0xAA, (byte) 0xAA};
    // printer: page allowed
    public static final byte[] ALLOW_PRINTING = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC5, (byte) 0x01, (byte) 0x01, (byte) 0xC5, (byte) 0xAA, (byte) 0xAA};
    // printer: busy, ask again
    public static final byte[] REFUSE_PRINTING = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC5, (byte) 0x01, (byte) 0x00, (byte) 0xC4, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to the page height frame 0x13
    public static final byte[] RECEIVED_PAGE_HEIGHT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x14, (byte) 0x01, (byte) 0x01, (byte) 0x14, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to the page end frame 0xE3
    public static final byte[] END_PAGE = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xE4, (byte) 0x01, (byte) 0x01, (byte) 0xE4, (byte) 0xAA, (byte) 0xAA};
    // printer: page not finished yet
    public static final byte[] REFUSE_END_PAGE = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xE4, (byte) 0x01, (byte) 0x00, (byte) 0xE5, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to the print end frame 0xF3
    public static final byte[] END_PRINT = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xF4, (byte) 0x01, (byte) 0x01, (byte) 0xF4, (byte) 0xAA, (byte) 0xAA};
    // host: cancel the job
    public static final byte[] CANCEL_PRINT_JOB = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC6, (byte) 0x01, (byte) 0x01, (byte) 0xC6, (byte) 0xAA, (byte) 0xAA};
    // printer: job cancelled
    public static final byte[] ALLOW_CANCEL_PRINT_JOB = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC7, (byte) 0x01, (byte) 0x01, (byte) 0xC7, (byte) 0xAA, (byte) 0xAA};

    // settings
    // printer: reply to 0x21
    public static final byte[] SET_PRINT_DENSITY_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x31, (byte) 0x01, (byte) 0x01, (byte) 0x31, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to 0x22
    public static final byte[] SET_PRINT_SPEED_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x32, (byte) 0x01, (byte) 0x01, (byte) 0x32, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to 0x23
    public static final byte[] SET_LABEL_TYPE_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x33, (byte) 0x01, (byte) 0x01, (byte) 0x33, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to 0x26
    public static final byte[] SET_PRINT_LANGUAGE_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x36, (byte) 0x01, (byte) 0x01, (byte) 0x36, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to 0x27
    public static final byte[] SET_PRINTER_AUTO_SHUTDOWN_TIME_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x37, (byte) 0x01, (byte) 0x01, (byte) 0x37, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to 0x28
    public static final byte[] SET_PRINTER_RESET_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x38, (byte) 0x01, (byte) 0x01, (byte) 0x38, (byte) 0xAA, (byte) 0xAA};

    // sensor dump and firmware
    // host: ask for the sensor dump
    public static final byte[] REQUEST_PHOTOELECTRIC_DATA = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC8, (byte) 0x01, (byte) 0x01, (byte) 0xC8, (byte) 0xAA, (byte) 0xAA};
    // printer: end of the sensor dump
    public static final byte[] REQUEST_PHOTOELECTRIC_DATA_END = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0xC9, (byte) 0x01, (byte) 0x01, (byte) 0xC9, (byte) 0xAA, (byte) 0xAA};
    // printer: reply to the firmware finish frame 0x9C
    public static final byte[] UPDATE_SUCCESS = new byte[]{(byte) 0x55, (byte) 0x55, (byte) 0x9D, (byte) 0x01, (byte) 0x01, (byte) 0x9D, (byte) 0xAA, (byte) 0xAA};
}
