// Stand-in for crystalrangeseekbar's range change listener (not served), under the shortened name
// TuneColorActivity calls: told the selected range while a thumb is dragged.
package com.crystal.crystalrangeseekbar.a;

public interface a {
    void a(Number minValue, Number maxValue);
}
