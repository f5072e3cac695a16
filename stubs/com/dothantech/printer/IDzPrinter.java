package com.dothantech.printer;

/**
 * Stand-in for the B11 printer SDK's printer types (no real SDK or printer): only the nested
 * types the app uses, for LPAPI and its callback.
 */
public interface IDzPrinter {

    enum AddressType {
        SPP
    }

    enum PrinterState {
        Disconnected, Connected, Connected2
    }

    enum PrintProgress {
        Success, Failed
    }

    class ProgressInfo {
    }

    class PrinterInfo {
    }

    class PrinterAddress {
        public String shownName;
        public String macAddress;

        public PrinterAddress(String shownName, String macAddress, AddressType type) {
            this.shownName = shownName;
            this.macAddress = macAddress;
        }
    }
}
