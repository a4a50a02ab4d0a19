/*
 * Tracks each stock's intraday price as a small state machine and returns a text alert when a move
 * of at least 3% retraces 38.2% and then retests its extreme without breaking it. Each call to
 * checkApproachFailure feeds it one price. State lives in a static map of int arrays keyed by date
 * and code, so each code starts fresh every calendar day with separate upward and downward alert
 * counters; resetForNewDay only drops older keys. Alerts are also written through an optional
 * ShlAlarmLogMng set by setShlLogMng.
 */
package alarm.stock;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 次高点/次低点 跟踪器
 *
 * 【上冲】从起点上涨3%后回调38.2%，再反弹至前高0.5%以内：
 *   在前高附近停留3分钟仍未突破 → 上冲前高未破
 *   离开前高附近向下回落 → 上冲前高失败
 *   突破前高0.2%以上 → 重新进入上涨波段
 *
 * 【下探】（与上冲对称）从起点下跌3%后反弹38.2%，再回落至前低0.5%以内：
 *   在前低附近停留3分钟仍未跌破 → 下探前低未破
 *   离开前低附近向上反弹 → 下探前低失败
 *   跌破前低0.2%以上 → 重新进入下跌波段
 *
 * 每只股票每天每个方向最多报警MAX_ALERTS次。
 */
class PeakValleyTracker {
    // 动态确认：点位稳定N秒后判定
    private static final long CONFIRM_MS = 180000;           // 3分钟
    /**
     * Counts calls, not time: 36 samples equal the three minutes noted only when the method is
     * called every five seconds.
     */
    private static final int CONFIRM_SAMPLES = 36;           // 3分钟 @5s采样

    // 阈值
    private static final float RISE_THRESHOLD = 0.03f;      // 距起点涨跌幅阈值
    private static final float RETRACE_RATIO = 0.382f;      // 斐波那契38.2%回撤
    private static final float NEAR_HIGH = 0.995f;           // 距前高0.5%以内
    private static final float NEAR_LOW = 1.005f;            // 距前低0.5%以内
    /**
     * Prices are stored as int price times 10000, truncated by the cast, so 12.34 becomes about
     * 123400; prices above about 214748 would exceed the int range.
     */
    private static final int SCALE = 10000;

    // 按日期+代码保存状态，每日重置
    private static final Map<String, int[]> approachStates = new HashMap<>();
    /**
     * Caps alerts per key and direction. With 1, each code gets at most one upward and one
     * downward alert per day, because the counters live in the dated state array.
     */
    private static final int MAX_ALERTS = 1;

    /**
     * While this is null, alerts are still returned but nothing is recorded.
     */
    private static ShlAlarmLogMng shlLogMng = null;
    public static void setShlLogMng(ShlAlarmLogMng mng) { shlLogMng = mng; }

    /**
     * Removes entries whose key does not start with today's yyyyMMdd and keeps today's. Past days'
     * arrays are never read again because makeKey always uses the current date, but they stay in
     * memory until this runs.
     */
    public static void resetForNewDay() {
        String today = getDateStr();
        Iterator<String> keys = approachStates.keySet().iterator();
        while (keys.hasNext()) {
            if (!keys.next().startsWith(today)) keys.remove();
        }
    }

    private static String getDateStr() {
        // Uses the device's default time zone and builds a new formatter on each call.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static String makeKey(String code) {
        // The date prefix is what resetForNewDay matches on.
        return getDateStr() + ":" + code;
    }

    /**
     * 主检测方法
     *
     * int[] state 维度=12（价格按SCALE放大存储）:
     *   [0] phase: 0=idle, 1=up_wave, 2=pullback, 3=接近前高,
     *              10=down_wave, 20=rebound, 30=接近前低
     *   [1] 波段起点价
     *   [2] 上涨波段最高点
     *   [3] 回调低点
     *   [4] 下跌波段最低点
     *   [5] 反弹高点
     *   [6] 触及前高标志
     *   [7] 触及前低标志
     *   [8] 上冲报警次数
     *   [9] 下探报警次数
     *   [10] 前高附近采样数
     *   [11] 前低附近采样数
     *
     * @return 报警文本，无报警时为null
     */
    public static String checkApproachFailure(String code, String name,
                                            float nowPrice) {
        String key = makeKey(code);
        int[] states = approachStates.get(key);

        // The first call for a code today creates a zeroed array, meaning phase 0 with no start
        // price.
        if (states == null) {
            states = new int[12];
            approachStates.put(key, states);
        }

        int phase        = states[0];  // 阶段
        float startPrice = states[1] / (float)SCALE;  // 波段起点价
        float waveHigh   = states[2] / (float)SCALE;  // 上涨波段最高点

        String alertMsg = null;

        // At most one alert per call, and only phases 3 and 30 can produce one.
        switch (phase) {
            // ========== IDLE: 初始状态 ==========
            case 0:
                // A zero start means no start has been recorded yet, so this call only stores the
                // price and cannot trigger a move.
                if (states[1] == 0) {
                    states[1] = (int)(nowPrice * SCALE);//当前价作为起点
                    break;
                }
                // 观察上涨或下跌
                if (nowPrice > startPrice * (1 + RISE_THRESHOLD)) {
                    // Reached when the price is more than 3% above start: a start of 10.00 needs
                    // above 10.30, while below 9.70 the else branch enters down_wave instead.
                    states[2] = (int)(nowPrice * SCALE);    //波段最高点赋值
                    states[0]  = 1;  // up_wave
                    Log.d("Approach", code + " 上涨3%至" + nowPrice + ", 进入up_wave");
                }
                else
                    if (nowPrice < startPrice * (1 - RISE_THRESHOLD)) {
                    states[4] = (int)(nowPrice * SCALE);    //波段最低点赋值
                    states[0] = 10;  // down_wave
                    Log.d("Approach", code + " 下跌3%至" + nowPrice + ", 进入down_wave");
                }//等待确认
                break;

            // ========== UP_WAVE: 上涨波段 ==========
            case 1:
                // Up_wave is left only through a 38.2% pullback; a drop below start also
                // qualifies, since that pullback exceeds the whole rise.
                if (nowPrice > waveHigh) {
                    waveHigh = nowPrice;    /* 持续更新波段最高点 */
                    states[2] = (int)(waveHigh * SCALE);
                } else {
                    // Example: start 10.00 and high 10.50 give a rise of 0.50, so the pullback
                    // must reach 0.191; a price at or below 10.309 enters pullback.
                    float rise = waveHigh - startPrice;
                    float pullback = waveHigh - nowPrice;
                    // 浅回调: pullback达到波段上涨的38.2%
                    if (rise > 0.0001f && pullback >= rise * RETRACE_RATIO) {
                        states[3] = (int)(nowPrice * SCALE);  // 回调低点
                        states[0] = 2;  // pullback
                        Log.d("Approach", code + " 浅回调(38.2%)至" + nowPrice + ", 进入pullback");
                    }
                }
                break;

            // ========== PULLBACK: 回调中 ==========
            case 2:
                // The wave high is frozen here while pullbackLow keeps following new lows.
                float pullbackLow = states[3] / (float)SCALE;
                float waveTop = states[2] / (float)SCALE;

                // Prices within 0.3% above the low do nothing. Example: a low of 10.30 and a high
                // of 10.50 need above 10.3309 and at least 10.4475 (99.5% of the high) to reach
                // phase 3.
                if (nowPrice < pullbackLow) {
                    states[3] = (int)(nowPrice * SCALE);  // 回调低点更新
                } else if (nowPrice > pullbackLow * (1 + 0.003f)) { /* 反弹>=0.3% */
                    if (nowPrice >= waveTop * NEAR_HIGH) { /* 触及前高范围 */
                        // Every entry into phase 3 sets this flag and every exit clears it, so it
                        // is always 1 while in phase 3.
                        states[6] = 1;  // 触及前高标志
                        states[0] = 3;
                        Log.d("Approach", code + " 触及前高" + waveTop + " 现价" + nowPrice);
                    }
                }
                break;

            // ========== 接近前高 ==========
            case 3:
                float priorHigh = states[2] / (float)SCALE;        //当前波段最高点
                // The breakout line is 0.2% above the old high, e.g. above 10.521 for 10.50; the
                // old high becomes the new start, so the next retrace is measured from it.
                if (nowPrice > priorHigh * 1.002f) {
                    // 突破最高点>=0.2% → 回到up_wave，原高点作为新起点
                    states[0] = 1;
                    states[1] = states[2];
                    states[2] = (int)(nowPrice * SCALE);  // 新高
                    states[3] = 0;
                    states[6] = 0;
                    states[10] = 0;
                    Log.d("Approach", code + " 突破前高" + priorHigh + "至" + nowPrice + ", 重置");
                } else if (nowPrice >= priorHigh * NEAR_HIGH) {
                    // 仍在前高附近波动
                    states[10]++;
                    // 判定: 前高附近停留3分钟未突破 → 上冲未破
                    if (states[6] == 1 && states[10] >= CONFIRM_SAMPLES) {
                        // Every price between 99.5% and 100.2% of the high counts and any other
                        // price leaves phase 3, so this means 36 consecutive in-zone calls. Once
                        // the cap is hit the state still resets, but no text is returned.
                        if (states[8] < MAX_ALERTS) {
                            states[8]++;
                            // The log receives the prior high and the current price in its range
                            // slots, and an amplitude of 0.
                            if (shlLogMng != null)
                                shlLogMng.recordAlarm(code, name, "high", nowPrice, 0, priorHigh, nowPrice, states[8], MAX_ALERTS, getDateStr());
                            alertMsg = String.format("上冲前高未破(高%.2f现%.2f)", priorHigh, nowPrice);
                            Log.d("Approach", code + " 上冲前高未破(3分钟)! 高" + priorHigh + " 现" + nowPrice);
                        }
                        //重置
                        states[0] = 0;
                        // Setting the start to the current price lets phase 0 look for a fresh 3%
                        // move immediately; alert counter [8] is kept.
                        states[1] = (int)(nowPrice * SCALE);  // 当前价=新起点
                        states[2] = 0;
                        states[3] = 0;
                        states[6] = 0;
                        states[10] = 0;
                    }
                } else if (states[6] == 1 || states[10] > 0) {
                    // 离开前高附近向下回落 → 上冲失败(掉头回落)
                    if (states[8] < MAX_ALERTS) {
                        // Any price below 99.5% of the high ends the retest, e.g. under 10.4475
                        // for 10.50, and alerts (if under the cap) even after a single sample.
                        states[8]++;
                        if (shlLogMng != null)
                            shlLogMng.recordAlarm(code, name, "high", nowPrice, 0, priorHigh, nowPrice, states[8], MAX_ALERTS, getDateStr());
                        alertMsg = String.format("上冲前高失败(高%.2f现%.2f)", priorHigh, nowPrice);
                        Log.d("Approach", code + " 上冲前高失败(掉头回落)! 高" + priorHigh + " 现" + nowPrice);
                    }
                    //重置
                    states[0] = 0;
                    states[1] = (int)(nowPrice * SCALE);  // 当前价=新起点
                    states[2] = 0;
                    states[3] = 0;
                    states[6] = 0;
                    states[10] = 0;
                }
                break;

            // ========== DOWN_WAVE: 下跌波段 ==========
            case 10:
                // Mirror of up_wave, with states[4] as the low. Fall and bounce are computed
                // before the low is updated but are only used when the price is not a new low.
                float waveLow = states[4] / (float)SCALE;
                float waveStart = states[1] / (float)SCALE;
                float fall = waveStart - waveLow;
                float bounce = nowPrice - waveLow;

                if (nowPrice < waveLow) {
                    states[4] = (int)(nowPrice * SCALE);  // 波段最低点更新
                } else {
                    // 浅反弹: bounce达到波段跌幅的38.2%
                    if (fall > 0.0001f && bounce >= fall * RETRACE_RATIO) {
                        // Example: start 10.00 and low 9.50 give a fall of 0.50; a bounce of
                        // 0.191, i.e. a price of 9.691 or more, enters rebound.
                        states[5] = (int)(nowPrice * SCALE);  // 反弹高点
                        states[0] = 20;  // rebound
                        Log.d("Approach", code + " 浅反弹(38.2%)至" + nowPrice + ", 进入rebound");
                    }
                }
                break;

            // ========== REBOUND: 反弹中 ==========
            case 20:
                float reboundHigh = states[5] / (float)SCALE;
                waveLow = states[4] / (float)SCALE;

                // Example: a rebound high of 9.70 and a low of 9.50 need a price below 9.6709 and
                // at most 9.5475 to enter phase 30.
                if (nowPrice > reboundHigh) {
                    states[5] = (int)(nowPrice * SCALE);  // 反弹高点更新
                } else if (nowPrice < reboundHigh * (1 - 0.003f)) {
                    // 回落>=0.3%
                    if (nowPrice <= waveLow * NEAR_LOW) {
                        // 接近前低(0.5%以内)
                        states[7] = 1;  // 触及前低标志
                        states[0] = 30;
                        Log.d("Approach", code + " 触及前低" + waveLow + " 现价" + nowPrice);
                    }
                }
                break;

            // ========== 接近前低 ==========
            case 30:
                waveLow = states[4] / (float)SCALE;

                // The break line is 0.2% under the low, e.g. below 9.481 for 9.50; the old low
                // becomes the new start.
                if (nowPrice < waveLow * 0.998f) {
                    // 跌破前低>=0.2% → 回到down_wave，原低点作为新起点
                    states[0] = 10;
                    states[1] = states[4];
                    states[4] = (int)(nowPrice * SCALE);  // 新低
                    states[5] = 0;
                    states[7] = 0;
                    states[11] = 0;
                    Log.d("Approach", code + " 跌破前低" + waveLow + "至" + nowPrice + ", 重置");
                } else if (nowPrice <= waveLow * NEAR_LOW) {
                    // 仍在前低附近
                    states[11]++;
                    // 判定: 前低附近停留3分钟未跌破 → 下探未破
                    if (states[7] == 1 && states[11] >= CONFIRM_SAMPLES) {
                        // Same 36 consecutive-sample rule as the upward side, using counter [11]
                        // and the per-day cap in [9].
                        if (states[9] < MAX_ALERTS) {
                            states[9]++;
                            if (shlLogMng != null)
                                shlLogMng.recordAlarm(code, name, "low", nowPrice, 0, waveLow, nowPrice, states[9], MAX_ALERTS, getDateStr());
                            alertMsg = String.format("下探前低未破(低%.2f现%.2f)", waveLow, nowPrice);
                            Log.d("Approach", code + " 下探前低未破(3分钟)! 低" + waveLow + " 现" + nowPrice);
                        }
                        //重置
                        states[0] = 0;
                        states[1] = (int)(nowPrice * SCALE);  // 当前价=新起点
                        states[4] = 0;
                        states[5] = 0;
                        states[7] = 0;
                        states[11] = 0;
                    }
                } else if (states[7] == 1 || states[11] > 0) {
                    // 离开前低附近向上反弹 → 下探失败(掉头反弹)
                    if (states[9] < MAX_ALERTS) {
                        // Any price above 100.5% of the low ends the downward retest and resets to
                        // idle with the current price as start.
                        states[9]++;
                        if (shlLogMng != null)
                            shlLogMng.recordAlarm(code, name, "low", nowPrice, 0, waveLow, nowPrice, states[9], MAX_ALERTS, getDateStr());
                        alertMsg = String.format("下探前低失败(低%.2f现%.2f)", waveLow, nowPrice);
                        Log.d("Approach", code + " 下探前低失败(掉头反弹)! 低" + waveLow + " 现" + nowPrice);
                    }
                    //重置
                    states[0] = 0;
                    states[1] = (int)(nowPrice * SCALE);  // 当前价=新起点
                    states[4] = 0;
                    states[5] = 0;
                    states[7] = 0;
                    states[11] = 0;
                }
                break;
        }

        // Null unless an alert was produced and the cap allowed it.
        return alertMsg;
    }
}
