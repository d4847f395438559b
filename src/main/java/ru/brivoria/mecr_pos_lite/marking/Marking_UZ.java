package ru.brivoria.mecr_pos_lite.marking;

import java.util.Map;

import ru.brivoria.mecr_pos_lite.AppState;

public class Marking_UZ extends Marking_old { //класс, обрабатывающий коды маркировки GS1 и коды РЖД для Узбекистана
	
	public Marking_UZ () {
		
	}

	@Override
	public double получитьЦену(byte[] data) {
		return 0d;
	}
	
	@Override
	public boolean ЭтоМарка (byte[] data) {
		
		// A mark counts when it passes the full GS1 parse, when it carries at least one of AI 01
		// and 21, or when it is 29 bytes long. An empty array throws in the GS1 parsers.
		Map<String, byte[]> rez = new GS1 ().разобратьМарку_GS1(data); //пытаемся распарсить маку
		if (!(rez == null) ) {
			return true;
		}
		
		//если нет, попробуем сделать хоть что-то еще
		rez = new GS1 ().получитьАтрибутAI_GS1(data, "01", "21"); //пытаемся распарсить маку, как 01-21
		if (!(rez == null) ) {
			return true;
		}		
		
		//если нет, попробуем получить хотя бы код РЖД
		if (data.length == 29) {
			return true;
		}
			
	   	return false;
	}

	@Override
	public String получитьКодТовара (byte[] data) {
		
		String КодКода = "";
		
		// The GTIN goes through Long, so leading zeros are lost. If the full parse succeeds but
		// has no AI 01, the 01-only parser is not tried and only the 29-byte fallback remains.
		Map<String, byte[]> rez = new GS1 ().разобратьМарку_GS1(data);
		if (!(rez == null) ) {
			if (rez.containsKey("01"))  
				КодКода = String.valueOf(Long.valueOf(new String((byte[])rez.get("01"))));
		} else {
			//если нет, попробуем разобрать с помощью еще одной функции	
			rez = new GS1 ().получитьАтрибутAI_GS1(data, "01");
			if (!(rez == null) ) {
				КодКода = String.valueOf(Long.valueOf(new String((byte[])rez.get("01"))));
			} 
		}		
		
		// This identity comparison is true only while КодКода still holds the initial literal,
		// meaning no code was found.
		if (КодКода == "") {
			if (data.length == 29) 
				КодКода = String.valueOf(Long.valueOf(new String(data, 0, 14)));
		}
		
		return КодКода;
	}

	@Override
	public String получитьКодТовара_И_Серию (String mark) {

		String buff = AppState.буферСканера; //сохраняем текущий буфер значение для того, чтобы в конце процедуры вернуть его на место
		AppState.буферСканера = mark;
		
		//мало ли их там (CR, LF), байтики эти после всех преобразований
		AppState.буферСканера = AppState.буферСканера.replace("\n", "");
		AppState.буферСканера = AppState.буферСканера.replace("\r", "");
		
		AppState.unixTime = System.currentTimeMillis();
		byte [] data_2 = AppState.Scaner_dispatchKeyEvent();
		AppState.буферСканера = buff;

		return получитьКодТовара_И_Серию(data_2);
	}
	
	@Override
	public String получитьКодТовара_И_Серию (byte[] data) {

		String КодКода = "";
		
		Map<String, byte[]> rez = new GS1 ().разобратьМарку_GS1(data);
		if (!(rez == null)) {
			if (rez.containsKey("01") && rez.containsKey("21")) {
				// The result is rebuilt as "01"+GTIN+"21"+serial, with no GS and no other AIs, so
				// it is not the raw scanned bytes.
				КодКода = "01" + new String((byte[])rez.get("01")) + "21" + new String ((byte[])rez.get("21"));
			} 
		} else {
			//если нет, попробуем разобрать с помощью еще одной функции	
			rez = new GS1 ().получитьАтрибутAI_GS1(data, "01", "21");
			if (!(rez == null) && rez.containsKey("01") && rez.containsKey("21")) {
				КодКода = "01" + new String((byte[])rez.get("01")) + "21" + new String ((byte[])rez.get("21"));
			}
		}
		
		if (КодКода == "") {
			if (data.length == 29) return new String (data, 0, 29);
		}

		return КодКода;
	}
}
