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
        return list;
    }

    /** A fresh driver whose Название_ККТ() is the given name; an unknown name gives the base KKT. */
    public KKT getKKT_byName(String name) {
        switch (name) {
            case AppState.НазваниеККТ_БезККТ:
                return new KKT_NoKKT();
            case AppState.НазваниеККТ_Меркурий_105F:
                return new KKT_Mercury_105F();
            case AppState.НазваниеККТ_Меркурий_105F_12:
                return new KKT_Mercury_105F_12();
        }
        return new KKT();
    }
}
