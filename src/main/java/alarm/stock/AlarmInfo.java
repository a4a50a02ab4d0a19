/*
 * Holds one alarm's message text together with the stock's index and code.
 */
package alarm.stock;

//报警信息类
class AlarmInfo {
    String message;
    int stockIndex;
    String stockCode;

    AlarmInfo(String message, int stockIndex, String stockCode) {
        this.message = message;
        this.stockIndex = stockIndex;
        this.stockCode = stockCode;
    }
}
