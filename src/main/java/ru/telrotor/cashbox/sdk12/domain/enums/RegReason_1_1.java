/*
 * Lists the registration reasons for this set: the ids 0 to 21 plus 31, with 22 to 30 absent.
 * There is no lookup by id, only getId.
 */
package ru.telrotor.cashbox.sdk12.domain.enums;

public enum  RegReason_1_1 {
    RR_0(0),
    RR_1(1),
    RR_2(2),
    RR_3(3),
    RR_4(4),
    RR_5(5),
    RR_6(6),
    RR_7(7),
    RR_8(8),
    RR_9(9),
    RR_10(10),
    RR_11(11),
    RR_12(12),
    RR_13(13),
    RR_14(14),
    RR_15(15),
    RR_16(16),
    RR_17(17),
    RR_18(18),
    RR_19(19),
    RR_20(20),
    RR_21(21),
    RR_31(31);

    private Integer id;

    public Integer getId(){
        return id;
    }

    RegReason_1_1(Integer id){
        this.id = id;
    }
}
