// Stand-in for crystalrangeseekbar's final value listener (not served), under the shortened name
// TuneColorActivity calls: told the selected range when a thumb is released.
package com.crystal.crystalrangeseekbar.a;

public interface b {
    void a(Number minValue, Number maxValue);
}
