/*
 * Maps three registration types to the ids 0 to 2, with no lookup by id.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum  RegType {
    FIRST_REG(0),
    CHANGE_FISCAL(1),
    WITHOUT_CHANGE_FISCAL(2);

    private Integer id;

    public Integer getId(){
        return id;
    }

    RegType(int id){
        this.id = id;
    }
}
