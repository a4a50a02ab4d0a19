/*
 * Bare holder of five package-visible String fields, with no logic and null defaults.
 */
package alarm.stock;

class ShlHistoryItem {
    String stockCode;
    String stockName;
    String direction;
    String message;
    String time;
}
