package ru.brivoria.mecr_pos_lite.KKT;

import java.util.ArrayList;

import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Список драйверов ККТ, которые можно выбрать в настройках, и создание драйвера по его названию.
 */
public class KKT_Manager {

    public ArrayList<String> getKKT_List() {
        ArrayList<String> list = new ArrayList<>();
        list.add(AppState.НазваниеККТ_БезККТ);
        list.add(AppState.НазваниеККТ_Меркурий_2XX);
        list.add(AppState.НазваниеККТ_Меркурий_3XX);
        list.add(AppState.НазваниеККТ_VT_2XX);
        list.add(AppState.НазваниеККТ_Меркурий_UZ);
        list.add(AppState.НазваниеККТ_Меркурий_119F);
        return list;
    }

    /** A fresh driver whose Название_ККТ() is the given name; an unknown name gives the base KKT. */
    public KKT getKKT_byName(String name) {
        switch (name) {
            case AppState.НазваниеККТ_БезККТ:
                return new KKT_NoKKT();
            case AppState.НазваниеККТ_Меркурий_2XX:
                return new KKT_Mercury_2XX();
            case AppState.НазваниеККТ_Меркурий_3XX:
                return new KKT_Mercury_3XX();
            case AppState.НазваниеККТ_VT_2XX:
                return new KKT_VT_2XX();
            case AppState.НазваниеККТ_Меркурий_UZ:
                return new KKT_Mercury_UZ();
            case AppState.НазваниеККТ_Меркурий_119F:
                return new KKT_Mercury_119();
            case AppState.НазваниеККТ_Меркурий_105F:
                return new KKT_Mercury_105F();
            case AppState.НазваниеККТ_Меркурий_105F_12:
                return new KKT_Mercury_105F_12();
        }
        return new KKT();
    }

    /**
     * The Mercury driver for the protocol major version the register reported: 10 (FFD 1.2) gives
     * the 3XX driver, 2 the 2XX one.
     */
    public KKT getMercuryForVersionFFD(int version) {
        if (version == 10) return new KKT_Mercury_3XX();
        return new KKT_Mercury_2XX();
    }
}
