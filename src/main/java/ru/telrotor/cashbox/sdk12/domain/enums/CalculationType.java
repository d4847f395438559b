/*
 * Maps four calculation types to the ids 1 to 4 and finds the constant for a given id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

@SuppressWarnings("SpellCheckingInspection")
public enum CalculationType {
    INCOMING(1),
    INCOMING_RETURN(2),
    OUTGOING(3),
    OUTGOING_RETURN(4);

    private Integer id;

    public Integer getId(){
        return id;
    }

    CalculationType(Integer id){
        this.id = id;
    }

    /**
     * An unknown id returns null, and the Integer field is unboxed to compare by value.
     */
    public static CalculationType getById(int id){
        for (CalculationType type : CalculationType.values()) {
            if (type.id == id) return type;
        }
        return null;
    }
}
