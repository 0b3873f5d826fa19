// Stand-in for com.daasuu:EasingInterpolator com.daasuu.ei.Ease (not served here; needed by the
// ShineButton AAR, which only uses QUART_OUT).
package com.daasuu.ei;

public enum Ease {
    QUART_OUT
}
