/*
 * Defines the tax modes as single-bit flags. It can decode a bitmask into every mode it contains,
 * or find one mode by its exact id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

import java.util.ArrayList;
import java.util.List;

public enum  TaxMode {
    COMMON(1),
    USN_PLUS(1<<1),
    USN_MINUS(1<<2),
    ENVD(1<<3),
    ESHN(1<<4),
    PATENT(1<<5);

    private Integer id;

    public Integer getId(){
        return id;
    }

    TaxMode(int id){
        this.id = id;
    }

    /**
     * Since every id is a positive single bit, a nonzero AND is always positive, so testing > 0
     * works here. For example, 6 gives USN_PLUS and USN_MINUS, and 0 gives an empty list.
     */
    public static List<TaxMode> parse(int taxModeMap){
        List<TaxMode> result = new ArrayList<>();
        for(TaxMode taxMode: TaxMode.values()){
            if((taxMode.getId() & taxModeMap) > 0){
                result.add(taxMode);
            }
        }
        return result;
    }

    /**
     * Only single-bit ids match, so a combined mask such as 3 returns null.
     */
    public static TaxMode getById(int id){
        for (TaxMode taxMode : TaxMode.values()) {
            if (taxMode.id == id) return taxMode;
        }
        return null;
    }

}
