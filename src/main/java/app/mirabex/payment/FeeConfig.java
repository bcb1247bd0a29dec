/*
 * Lazily created singleton holding the fee ratio. SpInfo overwrites the ratio during parsing, and
 * calculateFee applies it.
 */
package app.mirabex.payment;

import com.transsion.mirabex.utils.LogUtils;

public class FeeConfig {
    public double feeRatio;

    private FeeConfig() {
        feeRatio = 2.0;
    }

    // feeRatio is in basis points; the fee is rounded to two decimals
    public double calculateFee(double amount){
        // With the default 2.0 and an amount of 1000: 2/10000*1000 = 0.2, times 100 is 20, which
        // is rounded and divided by 100 to give 0.2.
        double fee = Math.round(feeRatio / 10000.0 * amount * 100.0) / 100.0;
        LogUtils.LOG.info("getRealFeeRatioAmount:" + fee);
        return fee;
    }

    public double getFeeRatio() {
        return feeRatio;
    }

    public void setFeeRatio(double feeRatio) {
        LogUtils.LOG.info("setFeeRatio:" + feeRatio);
        this.feeRatio = feeRatio;
    }


    public static FeeConfig getInstance(){
        return Holder.Instance;
    }

    private static class Holder{
        private final static FeeConfig Instance = new FeeConfig();
    }
}
