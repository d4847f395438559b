/*
 * Registers one receipt line (ReceiptItem) on the fiscal device through the static
 * MercHolder3 holder. ticketOper reads agent and supplier details from the local database and
 * converts price, quantity and sum to integer units. It adds an optional attribute built by
 * сформироватьТег1260 and optional marking data, then sends one PrCmdTicketOper. All text goes out
 * encoded as windows-1251. Device and transport failures become ErrMessage codes, a not-ready
 * device is retried after a pause, and a successful answer is packed into JSON for
 * ErrMessage.response_processing.
 */
package ru.brivoria.mecr_pos_lite.KKT;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.protobuf.ByteString;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import ru.brivoria.mecr_pos_lite.ErrMessage;
import ru.brivoria.mecr_pos_lite.PhoneNumber;
import ru.brivoria.mecr_pos_lite.ReceiptItem;
import ru.brivoria.mecr_pos_lite.AppState;

import vert.KktException;
import vert.MercHolder;
import vert.MercHolder3;
import vert.vcom.VcomException;
import vert.vcom.proto.EcrCommon;
import vert.vcom.proto3.EcrFr3ModeVt;

public class KKT_Mercury_3XX extends KKT{
	/**
	 * Static, so every instance shares one device connection; ticketOper returns error 5000 while
	 * it is null.
	 */
	public static MercHolder3 holder;
	/**
	 * Session id sent with every command; it is static and shared in the same way as holder.
	 */
	private static String sessionId = "";
	/**
	 * Pause in milliseconds after a successful command, applied only on the Bluetooth interface.
	 */
	private int ЗадержкаМеждуКомандами = 100;

	/**
	 * Builds the industry attribute from the ЗапретПродаж JSON, or returns null when that object
	 * is null, when either key is missing (getString throws and the catch returns null) or when
	 * both values are empty. If only one value is empty the attribute is still built: reqId "abc"
	 * with an empty reqTimestamp gives the value "UUID=abc&Time=". FOIV, date and number are fixed
	 * constants, and only the value carries request data. An encoding failure is rethrown
	 * unchecked.
	 */
	private EcrFr3ModeVt.PrIndAttribute сформироватьТег1260 (ReceiptItem объектПечати) {
		if (объектПечати.ЗапретПродаж == null) return null;
		String reqId;
		String reqTimestamp;
		try {
			reqId = объектПечати.ЗапретПродаж.getString("reqId");
			reqTimestamp = объектПечати.ЗапретПродаж.getString("reqTimestamp");
			if (TextUtils.isEmpty(reqId) && TextUtils.isEmpty(reqTimestamp)) return null;
		} catch (JSONException jsonException) {
			return null;
		}
		
		EcrFr3ModeVt.PrIndAttribute.Builder индАтрибут = EcrFr3ModeVt.PrIndAttribute.newBuilder();
		try {
			индАтрибут.setFOIV(ByteString.copyFrom("030","windows-1251"));
			EcrCommon.PrDate_T.Builder дата = EcrCommon.PrDate_T.newBuilder();
			дата.setDay(21);
			дата.setMonth(11);
			дата.setYear(2023);
			индАтрибут.setDate(дата.build());
			индАтрибут.setNumber(ByteString.copyFrom("1944","windows-1251")); // номер документа
			индАтрибут.setValue(ByteString.copyFrom("UUID=" +reqId + "&Time=" +reqTimestamp,"windows-1251"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return индАтрибут.build();
	}
	/**
	 * Sends one line to the device and returns an ErrMessage built from the answer. Failures are
	 * mapped as follows: device errors keep their own code, timeouts and missing responses give
	 * 5001, other transport errors give 5007, and encoding errors while building the command give
	 * 5003.
	 */
	private ErrMessage ticketOper (ReceiptItem объектПечати)  {
		if ( holder == null || sessionId == null) return new ErrMessage(5000,"Не создано подключение к ККТ");
		EcrFr3ModeVt.PrAnswTicketOper answTicketOper;
		try {
			EcrFr3ModeVt.PrCmdTicketOper.Builder cmdTicketOper;
			EcrFr3ModeVt.PrAgentData agentData = null;
			EcrFr3ModeVt.PrPurveyorData.Builder prPurveyorData = null;
			boolean agent= false,purveyor=false;
			int tag1057 = 0;
			// Agent data is read only for a positive Агент_id that matches a database row;
			// otherwise agent stays false and no agent or supplier fields are sent.
			if (объектПечати.Агент_id>0) {
				Cursor cursor_agent = AppState.db.getAgent(объектПечати.Агент_id);
				if (cursor_agent.moveToFirst()) {
					agent = true;
					// The stored code is shifted by one before sending, so AGENT_CODE 0 goes out
					// as 1.
					tag1057 = cursor_agent.getInt(cursor_agent.getColumnIndex("AGENT_CODE"))+1;
					EcrFr3ModeVt.PrAgentData.Builder prAgentData = EcrFr3ModeVt.PrAgentData.newBuilder();
					if (объектПечати.АгентскаяОперация_id>0) {
						String operacia = AppState.db.getAgentOperationName(объектПечати.АгентскаяОперация_id);
						if (!TextUtils.isEmpty(operacia)) prAgentData.setPayingAgentOperation(ByteString.copyFrom(operacia,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_PAYING_PHONE")))) {
						// Phone numbers are normalised by Phone_Обработать and then stripped of
						// every plus sign before encoding.
						String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_PAYING_PHONE"))).replace("+","");
						prAgentData.setPayingAgentPhone(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_OPERATOR_PHONE")))) {
						String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_OPERATOR_PHONE"))).replace("+","");
						prAgentData.setReceivePaymentsOperatorPhone(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_PHONE")))) {
						String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_PHONE"))).replace("+","");
						prAgentData.setMoneyTransferOperatorPhone(ByteString.copyFrom(s,"windows-1251"));
					}
					
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_NAME")))) {
						String s = cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_NAME"));
						prAgentData.setMoneyTransferOperatorName(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_ADDRESS")))) {
						String s = cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_ADDRESS"));
						prAgentData.setMoneyTransferOperatorAddress(ByteString.copyFrom(s,"windows-1251"));
					}
					if (!TextUtils.isEmpty(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_INN")))) {
						String s = cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_TRANSF_INN"));
						prAgentData.setMoneyTransferOperatorINN(ByteString.copyFrom(s,"windows-1251"));
					}
					// Agent data is built before the supplier fields are read, so it holds only
					// the paying-agent and transfer-operator values.
					agentData =  prAgentData.build();
			// Заполняем данные поставщика
					prPurveyorData = EcrFr3ModeVt.PrPurveyorData.newBuilder();
					// Here the phone is normalised before the emptiness check, unlike the agent
					// phones above.
					String s = PhoneNumber.Phone_Обработать(cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_SUPPLIER_PHONE"))).replace("+","");
					if (!TextUtils.isEmpty(s)) {
						prPurveyorData.setPurveyorPhone(ByteString.copyFrom(s,"windows-1251"));
						purveyor = true;
					}
					s =cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_SUPPLIER_NAME"));
					if (!TextUtils.isEmpty(s)) {
						prPurveyorData.setPurveyorName(ByteString.copyFrom(s,"windows-1251"));
						purveyor = true;
					}
					s =cursor_agent.getString(cursor_agent.getColumnIndex("AGENT_SUPPLIER_INN"));
					if (!TextUtils.isEmpty(s)) {
						prPurveyorData.setPurveyorINN(ByteString.copyFrom(s,"windows-1251"));
						agent = true;
						purveyor = true;
					}
				}
			}		

			cmdTicketOper = EcrFr3ModeVt.PrCmdTicketOper.newBuilder();
			// Each call takes a new request id, including each retry after a not-ready error.
			cmdTicketOper.setRequestID(MercHolder.getNextReqId());
			cmdTicketOper.setSessionID(ByteString.copyFrom(sessionId,"windows-1251"));
			// Names longer than 128 characters are cut, so a 200-character name keeps its first
			// 128.
			int length = объектПечати.НаименованиеТовара.length()<=128 ? объектПечати.НаименованиеТовара.length() : 128;
			cmdTicketOper.setName(ByteString.copyFrom(объектПечати.НаименованиеТовара.substring(0, length),"windows-1251"));
			// Price is the unit price plus the per-unit share of Скидка_Сумма, in kopecks: Цена
			// 99.5, Скидка_Сумма 1.0 and Количество 2 give 99.5 + 0.5 = 100.0, then 10000, if
			// округлить leaves these values unchanged.
			int price =(int) AppState.округлить(AppState.округлить(объектПечати.Цена + (объектПечати.Скидка_Сумма/объектПечати.Количество))*100);
			cmdTicketOper.setPrice(price);
			// Quantity is sent in thousandths and the cast truncates, so 1.5 becomes 1500 and
			// 0.3337 becomes 333. The sum below becomes 1234 for 12.34.
			int count =(int) (объектПечати.Количество*1000D);
			// Сумма передаётся в копейках
			int sumwithdiscount =(int) AppState.округлить(объектПечати.Сумма * 100D);
			cmdTicketOper.setCount(count);
			cmdTicketOper.setSumWithDiscount(sumwithdiscount);
			cmdTicketOper.setTaxNum(КонвертироватьКодНалоговойСтавкиДляМеркурия(объектПечати.КодНДС));
			cmdTicketOper.setCalculationSubject(объектПечати.ПредметРасчета);
			cmdTicketOper.setPaymentMethod(объектПечати.СпособРасчета);
			
			// 1260 - Запрет продаж
			EcrFr3ModeVt.PrIndAttribute attribute = сформироватьТег1260(объектПечати);
			// Attached only when сформироватьТег1260 found request data.
			if (attribute != null) {
				cmdTicketOper.addIndAttribute(attribute);
			}
			
			Cursor курсорТовар = AppState.db.ПолучитьТовар(объектПечати.Код);

			// The measure unit is set only when the product code is found; otherwise the field
			// keeps its builder default.
			if (курсорТовар.moveToFirst()) {
				int кодЕИ = курсорТовар.getInt(курсорТовар.getColumnIndex("PROD_MEASURE_QUANTITY"));
				cmdTicketOper.setMeasureUnit(кодЕИ);
			}
			
			// Supplier data goes out only together with agent data, and only if at least one
			// supplier field was filled.
			if (agent) {
				cmdTicketOper.setAgent(tag1057);
				cmdTicketOper.setAgentData(agentData);
				if (purveyor) {
					cmdTicketOper.setPurveyorData(prPurveyorData);
				}
			}
			
			/** Передать данные маркировки */
			if (объектПечати.РезутьтатПроверкиМарки_1_2 != null) {
				// Any JSONException in this block drops all marking data, but the line is still
				// sent without it.
				try {
					EcrFr3ModeVt.PrGoodCode.Builder goodCode = EcrFr3ModeVt.PrGoodCode.newBuilder();
					// Missing optional keys default to 0 or an empty string, so these fields are
					// always set.
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("ProdCodeType")) {
						goodCode.setProdCodeType(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("ProdCodeType"));
					} else {
						goodCode.setProdCodeType(0);
					}
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("ProdCode")) {
						goodCode.setProdCode(ByteString.copyFrom(объектПечати.РезутьтатПроверкиМарки_1_2.getString("ProdCode"),"windows-1251"));
					} else {
						goodCode.setProdCode(ByteString.copyFrom("","windows-1251"));
					}
					
					EcrFr3ModeVt.PrGoodCodeData.Builder goodCodeData = EcrFr3ModeVt.PrGoodCodeData.newBuilder();

					goodCodeData .setMarkFull(ByteString.copyFrom(объектПечати.ДанныеМаркировки.replace("\\u001d", String.format("%s",(char)29)),"windows-1251"));
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkCode")) {
						goodCodeData.setMarkCode(ByteString.copyFrom(объектПечати.РезутьтатПроверкиМарки_1_2.getString("MarkCode"),"windows-1251"));
					} else {
						goodCodeData.setMarkCode(ByteString.copyFrom("","windows-1251"));
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkCodeType")) {
						goodCodeData.setMarkCodeType(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkCodeType"));
					} else {
						goodCodeData.setMarkCodeType(0);
					}
					
					goodCodeData.addProdCode(goodCode);
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("FNCheckRes")) {
						goodCodeData.setFNCheckRes(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("FNCheckRes"));
					} else {
						goodCodeData.setFNCheckRes(0);
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkReqCode")) {
						goodCodeData.setMarkReqCode(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkReqCode"));
					} else {
						goodCodeData.setMarkReqCode(0);
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkReqRes")) {
						goodCodeData.setMarkReqRes(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkReqRes"));
					} else {
						goodCodeData.setMarkReqRes(0);
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("MarkCheckRes")) {
						goodCodeData.setMarkCheckRes(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("MarkCheckRes"));
					} else {
						goodCodeData.setMarkCheckRes(0);
					}
					
					int StatusOISMAnswer = 0;
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("StatusOISMAnswer")) {
						StatusOISMAnswer = объектПечати.РезутьтатПроверкиМарки_1_2.getInt("StatusOISMAnswer");
					}
					
					// A missing StatusOISMAnswer counts as 0, so status 255 is sent. Only the
					// value 1 uses StatusPlanned, which must then be present or the JSONException
					// path above applies.
					if (StatusOISMAnswer!=1) {
						goodCodeData.setStatus(255);
					} else {
						goodCodeData.setStatus(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("StatusPlanned"));
					}
					
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("ProcessingMode")) {
						goodCodeData.setProcessingMode(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("ProcessingMode"));
					} else {
						goodCodeData.setProcessingMode(0);
					}
					
					// FractUp and FractDown are set only when present and get no default.
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("FractUp")) goodCodeData.setFractUp(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("FractUp"));
					if (объектПечати.РезутьтатПроверкиМарки_1_2.has("FractDown")) goodCodeData.setFractDown(объектПечати.РезутьтатПроверкиМарки_1_2.getInt("FractDown"));
					
					cmdTicketOper.setGoodCodeData(goodCodeData.build());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A blocking exchange with the device; answTicketOper is read below only when no
			// exception was thrown.
			answTicketOper = holder.ticketOper(cmdTicketOper.build());
		} catch (VcomException e) {
			e.printStackTrace();
			// A not-ready device is retried by calling ticketOper again with the same line after
			// 500 ms, which rebuilds the whole command.
			if (e.getExceptionType() == VcomException.VCOM_ERROR.VCOM_NO_READY) {
				/** Если ККТ пока не готов к обмену */
				try {
					Thread.sleep(500L);
				} catch (InterruptedException e1) {
					throw new RuntimeException(e1);
				}
				return ticketOper(объектПечати); // вызовем функцию еще раз
			} else if (e.getExceptionType() == VcomException.VCOM_ERROR.TIMEOUT || e.getExceptionType() == VcomException.VCOM_ERROR.NO_RESP) return new ErrMessage(5001,e.getExceptionType().toString()); else return new ErrMessage(5007,e.getExceptionType().toString());
		} catch (KktException e) {
			e.printStackTrace();
			// Errors reported by the device keep its own code and description.
			return new ErrMessage(e.getKktError(),e.getKktErrorDesc());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new ErrMessage(5003, e.toString());
		}

		JSONObject jsonResponse = new JSONObject();
		try {
			// result carries the device's error code from the answer, and description carries its
			// message decoded from windows-1251.
			jsonResponse.put("result", answTicketOper.getErr().getCode());
			try {
				jsonResponse.put("description", new String(answTicketOper.getErr().getMessage().toByteArray(),"windows-1251"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return new ErrMessage(3017, "Не удалось отправить команду на ККТ");
			}
			// CheckNumber is added only when the answer has one; the shift number and totals are
			// always copied.
			if (answTicketOper.hasCheckNumber()) jsonResponse.put("CheckNumber", answTicketOper.getCheckNumber()); 
			jsonResponse.put("ShiftNumber", answTicketOper.getSessionNumber()); 
			jsonResponse.put("CheckSum", answTicketOper.getCheckSum()); 
			jsonResponse.put("GoodsNum", answTicketOper.getGoodsNum()); 
			jsonResponse.put("GoodsSum", answTicketOper.getGoodsSum()); 
			jsonResponse.put("TaxSum", answTicketOper.getTaxSum());
		} catch (JSONException e) {
			// JSON errors are only printed, so a partly filled object is still passed on.
			e.printStackTrace();
		}
		// Error paths have already returned, so this pause follows only answers that reached the
		// device and back.
		if (Интерфейс_BlueTooth()){
			try {
				Thread.sleep(ЗадержкаМеждуКомандами);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Every answer that arrived, including one with a non-zero result code, is handed to
		// response_processing for interpretation.
		return new ErrMessage().response_processing(jsonResponse.toString());
	}

}
