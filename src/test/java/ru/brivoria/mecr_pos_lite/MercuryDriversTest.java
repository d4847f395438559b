/*
 * Drives the two Mercury driver classes against a MercuryStandIn through MercuryRig. Each case
 * checks both the order of commands the register received and the fields of the requests it
 * recorded. Every case starts with MercuryRig.reset and a fresh rig whose protocol number, 10 or
 * 2, matches the driver under test. The 3XX driver is linked over TCP and the 2XX driver over the
 * USB serial shadow. Recorded line requests come back from rig.requests(106) and are cast to the
 * EcrFr3ModeVt or EcrFrModeVt message type to suit the driver.
 */
package ru.brivoria.mecr_pos_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import ru.brivoria.mecr_pos_lite.KKT.KKT;
import vert.vcom.proto.EcrFrModeVt;
import vert.vcom.proto3.EcrFr3ModeVt;

/** The Mercury drivers KKT_Mercury_3XX and KKT_Mercury_2XX against the register stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbLink.class)
public class MercuryDriversTest {
    /**
     * The ByteString fields of recorded requests are read back as windows-1251 text by text(), so
     * Cyrillic and marking strings can be compared as plain Java strings.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");
    private static final String M3 = AppState.НазваниеККТ_Меркурий_3XX, M2 = AppState.НазваниеККТ_Меркурий_2XX;

    @Before
    public void setUp() {
        MercuryRig.reset();
    }

    private static KKT connect(MercuryRig rig, String name) throws Exception {
        // Only the 3XX name gets the TCP link; any other name, here only M2, goes over the USB
        // serial shadow. Both checks must return KOD 0 before a test sends a receipt.
        KKT kkt = name.equals(M3) ? rig.tcp(name) : rig.serial(name);
        assertEquals(0, kkt.ПроверкаСвязиС_ККТ().KOD);
        assertEquals(0, kkt.ПроверкаСовместимости().KOD);
        return kkt;
    }

    private static String text(com.google.protobuf.ByteString b) {
        return b.toString(CP1251);
    }

    /**
     * A receipt without an open shift (474) opens the shift and is opened again; a receipt left open on
     * the register (its payment was refused) is reset before the X-report and before the next sale (72).
     */
    @Test
    public void noShiftAndAReceiptLeftOpenAreMendedAndTheCommandRetried() throws Exception {
        for (String name : new String[]{M3, M2}) {
            // Reset runs again inside the loop so the second driver starts with an empty receipt
            // and no holder left by the first.
            MercuryRig.reset();
            try (MercuryRig rig = new MercuryRig(name.equals(M3) ? 10 : 2)) {
                KKT kkt = connect(rig, name);
                AppState.Товары.add(MercuryRig.line("Сыр", 1, 300, 1));
                // The rig's command list grows for its whole life, so each step compares only the
                // slice added after this index.
                int before = rig.commands().size();
                assertEquals(0, rig.sell(30000, 0).KOD);
                // Expected trace: 105 is refused with no shift, 103 runs, then 105 is sent again,
                // followed by the line (106), 107 and the closing 102.
                assertEquals(List.of(101, 105, 103, 105, 106, 107, 102), rig.commands().subList(before, rig.commands().size()));
                assertTrue(rig.standIn.касса.сменаОткрыта);

                // 10000 is a third of the 30000 total of the 300 line, so this sale fails with KOD
                // 73 and leaves its receipt open on the register.
                assertEquals(73, rig.sell(10000, 0).KOD);
                before = rig.commands().size();
                assertEquals(0, kkt.X_отчет().KOD);
                // The X-report's 116 is refused while that receipt is open; 108 clears the receipt
                // and 116 is sent again.
                assertEquals(List.of(101, 116, 108, 116, 102), rig.commands().subList(before, rig.commands().size()));

                assertEquals(73, rig.sell(10000, 0).KOD);
                before = rig.commands().size();
                assertEquals(0, rig.sell(30000, 0).KOD);
                // Before a sale the same mending happens: 105 is refused, 108 clears the receipt
                // left open by the failed sale just before, and 105 is repeated.
                assertEquals(List.of(101, 105, 108, 105, 106, 107, 102), rig.commands().subList(before, rig.commands().size()));
                // Only the two paid sales count; both refused receipts were cleared rather than
                // completed.
                assertEquals(2, rig.standIn.касса.чековЗаСмену);
            }
        }
    }

    /** VAT codes 1 and 3 get the register's new codes 10 and 11 from firmware 10.0.3 (protocol 3) and 2.1.2 (protocol 2). */
    @Test
    public void taxCodesFollowTheFirmwareVersion() throws Exception {
        // Versions pack major<<16 | minor<<8 | patch: (10<<16)|2 is 10.0.2, one below the
        // protocol-3 threshold, and (10<<16)|3 is 10.0.3. The protocol-2 pair is 2.1.1 and 2.1.2.
        // Each expected list gives the tax numbers of the lines for VAT 1, 3, 4 and 6, in that
        // order.
        Object[][] cases = {{M3, (10 << 16) | 2, List.of(4, 5, 3, 0)}, {M3, (10 << 16) | 3, List.of(10, 11, 3, 0)},
                {M2, (2 << 16) | (1 << 8) | 1, List.of(4, 5, 3, 0)}, {M2, (2 << 16) | (1 << 8) | 2, List.of(10, 11, 3, 0)}};
        for (Object[] c : cases) {
            MercuryRig.reset();
            try (MercuryRig rig = new MercuryRig(c[0].equals(M3) ? 10 : 2)) {
                // The version is set before connect, which is where the driver first talks to the
                // register.
                rig.standIn.касса.версияПО = (int) c[1];
                connect(rig, (String) c[0]);
                // Four lines at 10 each make a 40 total, covered by the 4000 paid.
                for (int nds : new int[]{1, 3, 4, 6}) AppState.Товары.add(MercuryRig.line("Товар " + nds, nds, 10, 1));
                assertEquals(0, rig.sell(4000, 0).KOD);
                List<Integer> taxes = new ArrayList<>();
                for (Object line : rig.requests(106)) {
                    taxes.add(line instanceof EcrFr3ModeVt.PrCmdTicketOper ? ((EcrFr3ModeVt.PrCmdTicketOper) line).getTaxNum()
                            : ((EcrFrModeVt.PrCmdTicketOper) line).getTaxNum());
                }
                // The message names the model and the packed version of the failing case.
                assertEquals(c[0] + " " + c[1], c[2], taxes);
            }
        }
    }

    /** Quantities go to the register in whole thousandths: 1.001 is 1001 and 2.01 is 2010, not one less. */
    @Test
    public void quantityIsSentInExactThousandths() throws Exception {
        for (String name : new String[]{M3, M2}) {
            MercuryRig.reset();
            try (MercuryRig rig = new MercuryRig(name.equals(M3) ? 10 : 2)) {
                connect(rig, name);
                // In double arithmetic 1.001*1000 is 1000.9999999999999 and 2.01*1000 is
                // 2009.9999999999998, so truncation would send 1000 and 2009; the expected 1001
                // and 2010 need rounding. The total of 38.44 is covered by the 10000 paid.
                for (double qty : new double[]{1.001, 2.01, 0.5, 0.333}) AppState.Товары.add(MercuryRig.line("Товар", 1, 10, qty));
                assertEquals(0, rig.sell(10000, 0).KOD);
                List<Integer> counts = new ArrayList<>();
                for (Object line : rig.requests(106)) {
                    counts.add(line instanceof EcrFr3ModeVt.PrCmdTicketOper ? ((EcrFr3ModeVt.PrCmdTicketOper) line).getCount()
                            : ((EcrFrModeVt.PrCmdTicketOper) line).getCount());
                }
                assertEquals(name, List.of(1001, 2010, 500, 333), counts);
            }
        }
    }

    /** Marking, sale-ban (tag 1260) and medicine (MDLP) data of a line reach the register. */
    @Test
    public void markingFieldsOfALine() throws Exception {
        // Character 29 is the ASCII group separator that divides the parts of a marking code.
        String gs = String.valueOf((char) 29);
        try (MercuryRig rig = new MercuryRig(10)) {
            connect(rig, M3);
            // Fields of the marking check result. The assertions below expect each value under its
            // own getter, except that getStatus is fed by StatusPlanned.
            JSONObject check = new JSONObject().put("MarkCode", "MC").put("MarkCodeType", 5).put("ProdCodeType", 3).put("ProdCode", "04601234567890")
                    .put("FNCheckRes", 15).put("MarkReqCode", 1).put("MarkReqRes", 2).put("MarkCheckRes", 15)
                    .put("StatusOISMAnswer", 1).put("StatusPlanned", 2).put("ProcessingMode", 0).put("FractUp", 1).put("FractDown", 4);
            // Sale-ban request data; the expected attribute joins these two values as
            // UUID=R-77&Time=1700000000 under FOIV 030.
            JSONObject ban = new JSONObject().put("reqId", "R-77").put("reqTimestamp", "1700000000");
            AppState.Товары.add(new ReceiptItem(1, 33, 4, 0, "Сигареты", 1, 0, 200, 1, 200, 0, "шт", 0, false, 0, 0, false,
                    true, "0104601234567890215abc\\u001d93wxyz", "", 0, 0, false, check, ban, 0, false));
            assertEquals(0, rig.sell(20000, 0).KOD);
            EcrFr3ModeVt.PrCmdTicketOper line = rig.<EcrFr3ModeVt.PrCmdTicketOper>requests(106).get(0);
            EcrFr3ModeVt.PrGoodCodeData mark = line.getGoodCodeData();
            assertEquals("0104601234567890215abc" + gs + "93wxyz", text(mark.getMarkFull()));
            assertEquals("MC", text(mark.getMarkCode()));
            assertEquals(5, mark.getMarkCodeType());
            assertEquals(3, mark.getProdCode(0).getProdCodeType());
            assertEquals("04601234567890", text(mark.getProdCode(0).getProdCode()));
            // Order: FNCheckRes, MarkReqCode, MarkReqRes, MarkCheckRes, getStatus (2 from
            // StatusPlanned, not StatusOISMAnswer 1), FractUp, FractDown.
            assertEquals(List.of(15, 1, 2, 15, 2, 1, 4), List.of(mark.getFNCheckRes(), mark.getMarkReqCode(), mark.getMarkReqRes(),
                    mark.getMarkCheckRes(), mark.getStatus(), mark.getFractUp(), mark.getFractDown()));
            assertEquals("030", text(line.getIndAttribute(0).getFOIV()));
            assertEquals("UUID=R-77&Time=1700000000", text(line.getIndAttribute(0).getValue()));
        }
        // Reset before the protocol-2 part so the 3XX holder and the cigarette line are gone.
        MercuryRig.reset();
        try (MercuryRig rig = new MercuryRig(2)) {
            connect(rig, M2);
            AppState.ПоУмолчанию_id_МДЛП = "00000000123";
            AppState.Товары.add(new ReceiptItem(1, 1, 4, 0, "Лекарство", 1, 0, 50, 2, 100, 0, "шт", 0, false, 0, 0, false,
                    true, "0104601234567890215abcdef" + gs + "93wxyz", "", 0, 10, true, null, null, 0, false));
            assertEquals(0, rig.sell(10000, 0).KOD);
            EcrFrModeVt.PrCmdTicketOper line = rig.<EcrFrModeVt.PrCmdTicketOper>requests(106).get(0);
            // Protocol 2 carries the marking only up to the group separator; the 93wxyz tail is
            // not in this field.
            assertEquals("0104601234567890215abcdef", text(line.getGoodCodeData().getMarking()));
            assertEquals("mdlp2/10&", text(line.getAdditionalAttribute()));
            EcrFrModeVt.PrCmdTicketOpen open = rig.<EcrFrModeVt.PrCmdTicketOpen>requests(105).get(0);
            // The MDLP id from AppState.ПоУмолчанию_id_МДЛП arrives on the receipt opening (105)
            // as sid…&, not on the line.
            assertEquals("sid00000000123&", text(open.getUserAttributeVal()));
        }
    }
}
