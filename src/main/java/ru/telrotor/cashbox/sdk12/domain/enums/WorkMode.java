/*
 * Defines the work modes as single-bit flags from 1 to 32. There is no parse or lookup, only
 * getId.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum  WorkMode {
    Encrypt(1),
    Autonomic(1<<1),
    Automatical(1<<2),
    Service(1<<3),
    Bso(1<<4),
    Internet(1<<5);
    private Integer id;

    public Integer getId(){
        return id;
    }

    WorkMode(Integer id){
        this.id = id;
    }
}
