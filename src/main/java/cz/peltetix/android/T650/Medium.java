/*
 * Describes the liquid medium chosen by unitIndex: water, ethylene glycol or propylene glycol,
 * going by the string resources used. It returns the medium's localized name and computes
 * correction factors that depend on temperature and concentration. koef combines polynomial
 * coefficient sets in temperature, linear in concentration. koefABQM blends quadratic temperature
 * curves tabulated at fixed concentrations. Both methods clamp the passed Concentration in place,
 * so callers see the clamped value afterwards.
 */
package cz.peltetix.android.T650;

import android.content.Context;

public class Medium {

    public static final int MEDIUM_WATER = 0;
    public static final int MEDIUM_ETHYLENGLYKOL = 1;
    public static final int MEDIUM_PRPYLENGLYKOL = 2;
    public static final String T650_MEDIUM = "T650_medium";
    public static final String MEDIUM = "medium";
    public static final String MEDIUM_DEFAULT = "0";
    /**
     * Matches the MEDIUM_* constants. Any other index gives an empty name and a factor of 1.
     */
    public int unitIndex = 0;

    Context context;

    Medium(Context context) {
        this.context = context;
    }

    /**
     * Adds the concentration only for the glycols and only when x is non-null, e.g. "name (40%)"
     * using x.valueStr(); "%%" writes a literal percent sign. Water returns just its name.
     */
    String str(Concentration x) {
        String retVal = unitStr();
        if ((unitIndex > 0) && (x != null)) {
            retVal = String.format("%s (%s%%)", retVal, x.valueStr());
        }
        return retVal;
    }

    String str() {
        return unitStr();
    }


    String unitStr() {
        switch (unitIndex) {
            case 0:
                return context.getString(R.string.water);
            case 1:
                return context.getString(R.string.ethylenglykol);
            case 2:
                return context.getString(R.string.propylenglykol);
            default:
                return "";
        }
    }


    public static final double[] ethylA = {0.9321255775803140, -0.00526589473684211, 2.18263841421736e-05};
    public static final double[] ethylB = {18.6821254703544e-3, -344.580178040747e-6, +3.26588217214939e-6, -1.0328507114119e-8};
    public static final double[] propylA = {1.07614540466392, -0.00428600823045267, 2.27572016460905e-05, -5.21262002743481e-08};
    public static final double[] propylB = {+7.49032020380169e-3, +7.32251616696053e-6, -2.13561434450323e-6, +1.68669410150891e-8};

    public static final double[] eth25 = {0.9496672992404, 2.56233455015672e-4, 2.90460349548142e-6,};
    public static final double[] eth30 = {0.9479007948378240, 0.693874839531935e-4, 4.35558168613250e-6,};
    public static final double[] eth40 = {0.9320716716631470, 2.48767669096634e-4, 1.81386573590285e-6,};
    public static final double[] eth50 = {0.9180053907495650, 4.49495150088797e-4, 6.51464457169052e-9,};
    public static final double[] eth60 = {0.9080011122803330, 4.49900144910680e-4, 2.17266639728165e-9,};
    public static final double[] eth65 = {0.8971897825473980, 4.65932845267457e-4, 1.20893455678106e-6,};
    public static final double[] eth100 = {0.8658284483313880, 0.26621357897384e-3, 7.28570953426342e-6, 3.51413439451479e-7, -6.45826407197653e-9, 2.65618403885396e-11,};


    /**
     * For glycols the result is A(t) + B(t)·x, with each polynomial evaluated in Horner form.
     * Ethylene glycol uses a quadratic A; propylene glycol uses a cubic A; both use a cubic B.
     * Example, ethylene glycol at t = 0, x = 20: 0.93213 + 0.018682·20 ≈ 1.3058.
     */
    double koef(Temperature t, Concentration x) {
        // Writes the clamped value, limited to 20..60, back into the caller's object. This happens
        // even when the method then returns 1.
        if (x.value < 20) x.value = 20;
        if (x.value > 60) x.value = 60;
        double retValA, retValB;
        // Temperatures below about -20 skip the formula, and the medium is treated as neutral
        // (factor 1).
        if (t.value < -20.000001) return 1;
        switch (unitIndex) {
            case MEDIUM_WATER:
                return 1;
            case MEDIUM_ETHYLENGLYKOL:
                retValA = (ethylA[2] * t.value + ethylA[1]) * t.value + ethylA[0];
                retValB = ((ethylB[3] * t.value + ethylB[2]) * t.value + ethylB[1]) * t.value + ethylB[0];
                return retValA + retValB * x.value;
            case MEDIUM_PRPYLENGLYKOL:
                retValA = ((propylA[3] * t.value + propylA[2]) * t.value + propylA[1]) * t.value + propylA[0];
                retValB = ((propylB[3] * t.value + propylB[2]) * t.value + propylB[1]) * t.value + propylB[0];
                return retValA + retValB * x.value;
            default:
                return 1;
        }
    }

    /**
     * Both glycols share the eth* tables. Each table is a quadratic in t, except eth100, which is
     * a quintic. Concentration is clamped in place to 20..80 and the two curves around x are
     * blended linearly. Water, other indexes and t at or below about -20 give 1.
     */
    double koefABQM(Temperature t, Concentration x) {
        if (x.value < 20) x.value = 20;
        if (x.value > 80) x.value = 80;
        if (t.value <= -20.000001) return 1;
        switch (unitIndex) {
            case MEDIUM_PRPYLENGLYKOL:
            case MEDIUM_ETHYLENGLYKOL:
                // At or below 25 only the eth25 curve is used. Because x is clamped to at least
                // 20, this branch covers 20..25.
                if (x.value <= 25) {
                    return (eth25[2] * t.value + eth25[1]) * t.value + eth25[0];
                } else if (x.value < 30) {
                    double k1 = (eth25[2] * t.value + eth25[1]) * t.value + eth25[0];
                    double k2 = (eth30[2] * t.value + eth30[1]) * t.value + eth30[0];
                    // d is the fraction of the way between the two tabulated concentrations. For x
                    // = 35 and t = 0: d = 0.5, giving (0.94790 + 0.93207)/2 ≈ 0.9400.
                    double d = (x.value - 25) / (30 - 25);
                    return k1 * (1 - d) + k2 * d;
                } else if (x.value < 40) {
                    double k1 = (eth30[2] * t.value + eth30[1]) * t.value + eth30[0];
                    double k2 = (eth40[2] * t.value + eth40[1]) * t.value + eth40[0];
                    double d = (x.value - 30) / (40 - 30);
                    return k1 * (1 - d) + k2 * d;
                } else if (x.value < 50) {
                    double k1 = (eth40[2] * t.value + eth40[1]) * t.value + eth40[0];
                    double k2 = (eth50[2] * t.value + eth50[1]) * t.value + eth50[0];
                    double d = (x.value - 40) / (50 - 40);
                    return k1 * (1 - d) + k2 * d;
                } else if (x.value < 60) {
                    double k1 = (eth50[2] * t.value + eth50[1]) * t.value + eth50[0];
                    double k2 = (eth60[2] * t.value + eth60[1]) * t.value + eth60[0];
                    double d = (x.value - 50) / (60 - 50);
                    return k1 * (1 - d) + k2 * d;
                } else if (x.value < 65) {
                    double k1 = (eth60[2] * t.value + eth60[1]) * t.value + eth60[0];
                    double k2 = (eth65[2] * t.value + eth65[1]) * t.value + eth65[0];
                    double d = (x.value - 60) / (65 - 60);
                    return k1 * (1 - d) + k2 * d;
                } else {
                    double k1 = (eth65[2] * t.value + eth65[1]) * t.value + eth65[0];
                    double k2 = ((((eth100[5] * t.value + eth100[4]) * t.value + eth100[3]) * t.value + eth100[2]) * t.value + eth100[1]) * t.value + eth100[0];
                    // The span runs to 100, but x is capped at 80, so d reaches at most 15/35 ≈
                    // 0.43 and the eth100 curve never fully applies.
                    double d = (x.value - 65) / (100 - 65);
                    return k1 * (1 - d) + k2 * d;
                }
            default:
                return 1;
        }
    }


}
