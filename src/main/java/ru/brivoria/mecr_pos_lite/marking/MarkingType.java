package ru.brivoria.mecr_pos_lite.marking;

/**
 * Each getId value keys the tags_13xx map in Marking, so the ids must stay distinct.
 */
public enum MarkingType
{
    kt_None(1300),		// тип кода не определен

    kt_EAN_8(1301),				// ШК EAN-8
    kt_EAN_13(1302),				// ШК EAN-13
    kt_ITF_14(1303),				// ШК ITF-14
    kt_GS_1_0(1304),				// код GS1 без атрибутов 92 и 93
    kt_GS_1_M(1305),				// код GS1 с атрибутом 92 или 93

    kt_KMK(1306),
    kt_MI(1307),

    kt_EGAIS_2_0(1308),
    kt_EGAIS_3_0(1309),

    kt_F_1(1320),
    kt_F_2(1321),
    kt_F_3(1322),
    kt_F_4(1323),
    kt_F_5(1324),
    kt_F_6(1325);

    private int id;

    MarkingType(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return this.id;
    }
}
