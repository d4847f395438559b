/*
 * Maps two correction types to the ids 0 and 1 and finds the constant for a given id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum CorrectionType {
    SELF(0),
    FORCE(1);

    private Integer id;

    public Integer getId(){
        return id;
    }
    CorrectionType(Integer id){
        this.id = id;
    }

    /**
     * Any id other than 0 or 1 returns null.
     */
    public static CorrectionType getById(int id){
        for (CorrectionType type : CorrectionType.values()) {
            if (type.id == id) return type;
        }
        return null;
    }
}
