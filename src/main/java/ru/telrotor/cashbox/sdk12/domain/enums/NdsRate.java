/*
 * Maps six NDS rate constants to the ids 1 to 6 and finds the constant for a given id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

@SuppressWarnings("SpellCheckingInspection")
public enum NdsRate {
    NDS_20_TYPE(1),
    NDS_10_TYPE(2),
    NDS_20_118_TYPE(3),
    NDS_10_110_TYPE(4),
    NDS_0_TYPE(5),
    NDS_FREE(6);

    private Integer id;

    public Integer getId(){
        return id;
    }

    NdsRate(Integer id){
        this.id = id;
    }

    /**
     * An id outside 1 to 6 returns null, so callers must handle a missing rate.
     */
    public static NdsRate getById(int id){
        for (NdsRate ndsRate : NdsRate.values()) {
            if (ndsRate.id == id) return ndsRate;
        }
        return null;
    }
}
