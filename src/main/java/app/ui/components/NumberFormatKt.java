package app.ui.components;

import b6.StringsKt__StringsKt;
import b6.StringsKt___StringsKt;

import e5.CollectionsKt;

public abstract class NumberFormatKt {
    public static final String formatPlain(int $this$formatPlain) {
        return formatPlain((long) $this$formatPlain);
    }

    public static final String formatPlain(long $this$formatPlain) {
        return formatWithCommas($this$formatPlain);
    }

    public static final String formatWithCommas(int $this$formatWithCommas) {
        return formatWithCommas((long) $this$formatWithCommas);
    }

    // Groups the digits in threes from the right, separated by commas.
    public static final String formatWithCommas(long $this$formatWithCommas) {
        // The sign is recorded first and put back in front once grouping is done.
        boolean negative = $this$formatWithCommas < 0;
        String digits = String.valueOf($this$formatWithCommas);
        // Grouping runs on the reversed digit string so that groups of three start from the right.
        // For example, 1234567 reversed is 7654321, which is chunked into 765, 432 and 1, joined
        // as 765,432,1 and reversed back to 1,234,567.
        String joined = StringsKt___StringsKt.reversed(CollectionsKt.joinToString$default(StringsKt___StringsKt.chunked(StringsKt___StringsKt.reversed(StringsKt__StringsKt.r0(digits, "-")).toString(), 3), ",", null, null, 0, null, null, 62, null)).toString();
        String grouped = joined;
        if (!negative) {
            return grouped;
        }
        return "-" + grouped;
    }

    public static final String formatWan(int $this$formatWan) {
        return formatWan((long) $this$formatWan);
    }

    // Values of ten thousand or more are shown in units of \u4e07 with up to two decimals.
    public static final String formatWan(long $this$formatWan) {
        String valueOf;
        String suffixFrac;
        // Values strictly between -10000 and 10000 take the plain path. So 9999 gives 9,999, while
        // 10000 gives 1 followed by the unit.
        if (!($this$formatWan > -10000L && $this$formatWan < 10000L)) {
            // Division truncates toward zero and abs removes the sign, so 123456 and -123456 both
            // give wan 12 and frac 34. frac counts hundredths of a unit and is truncated, so
            // 120050 gives frac 0.
            long wan = Math.abs($this$formatWan / 10000);
            long frac = Math.abs(($this$formatWan % 10000) / 100);
            boolean negative = $this$formatWan < 0;
            StringBuilder sb = new StringBuilder();
            String str = "";
            StringBuilder stringBuilderAppend = sb.append(negative ? "-" : str);
            // Whole-unit counts of ten thousand or more are comma-grouped, so wan 12345 is written
            // as 12,345.
            if (wan >= 10000) {
                valueOf = formatWithCommas(wan);
            } else {
                valueOf = String.valueOf(wan);
            }
            StringBuilder sb2 = stringBuilderAppend.append(valueOf);
            // With no hundredths the decimal point is left out, so 120000 formats as 12 followed
            // by the unit.
            if (frac == 0) {
                suffixFrac = str;
            } else {
                suffixFrac = '.' + StringsKt__StringsKt.V0(StringsKt__StringsKt.l0(String.valueOf(frac), 2, '0'), '0');
            }
            return sb2.append(suffixFrac).append("\u4e07").toString();
        }
        return formatPlain($this$formatWan);
    }

    /**
     * A null end yields only the start. Otherwise both ends go through formatWan and are joined
     * with an en dash.
     */
    public static final String formatRangeWan(int start, Integer end) {
        String fStart = formatWan(start);
        if (end != null) {
            return fStart + "–" + formatWan(end.intValue());
        }
        return fStart;
    }

    /**
     * A null end yields only the start. Otherwise both ends are comma-grouped and joined with an
     * en dash.
     */
    public static final String formatRange(int start, Integer end) {
        String fStart = formatPlain(start);
        if (end != null) {
            return fStart + "–" + formatPlain(end.intValue());
        }
        return fStart;
    }
}
