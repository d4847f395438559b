/*
 * Holds the default marking behaviour, a factory that picks a country-specific subclass, and a
 * nested GS1 parser that splits a raw scanned mark into codes and values. getMarking reads the
 * country from AppState.kkt.TekKKT, falls back to "RU" when it is null, and builds the matching
 * subclass. The GS1 parsers work in a loop: find the leading code in the attribute table, cut its
 * value by the table length and GS (byte 29) separators, then carry on with the bytes left. An
 * unrecognised code discards everything found so far and the result is null.
 */
package ru.brivoria.mecr_pos_lite.marking;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.brivoria.mecr_pos_lite.AppState;

public class Marking_old {

	public Marking_old () {
		
	}
	/**
	 * Returns a new object on each call: "UZ" gives Marking_UZ, and any other country, including
	 * the "RU" default used when no current KKT is set, gives Marking_RU.
	 */
	public Marking_old getMarking () {
		String Страна = "RU";
		if (AppState.kkt.TekKKT != null) Страна = AppState.kkt.TekKKT.Страна();
		
		if (Страна.equals("UZ")) {
			return new Marking_UZ();
		} else {
			return new Marking_RU();
		}
		
	}		
	
	/**
	 * These base versions return empty, false or zero results; the country subclasses override
	 * them.
	 */
	public String получитьКодТовара_И_Серию (String data) {
		return "";
	}
	public String получитьКодТовара_И_Серию (byte[] data) {
		return "";
	}
	public String получитьКодТовара (byte[] data) { 	//из сырой марки получаем код РЖД для записи в документ продажи
		return "";
	}
	public boolean ЭтоМарка (byte[] data) { 			//фкнцкия, проверяющая является ли марка маркой
		return false;
	}
	public double получитьЦену  (byte[] data) {			//получение цены из сырой марки
		return 0d;
	}
	
	/**
	 * Stateless; each lookup rebuilds the attribute table, so the helpers below can be called in
	 * any order.
	 */
	public static class GS1 {
		
		/**
		 * A positive length means a fixed-size value. A negative length means a variable value of
		 * at most its absolute size. For example, "01" takes exactly 14 bytes and "21" takes up to
		 * 20. Insertion order is kept but is not used for matching.
		 */
		public Map<String, Integer> Tabl_Attributs_GS1 () {
            Map<String, Integer> Tabl_Attributs = new LinkedHashMap <String, Integer>();
            
            // ввод всех атрибутов: код атрибута и длина значения (отрицательная - переменная длина, не более модуля)
            Tabl_Attributs.put("00", 18);
            Tabl_Attributs.put("01", 14);
            Tabl_Attributs.put("02", 14);
            Tabl_Attributs.put("10", -20);
            Tabl_Attributs.put("11", 6);
            Tabl_Attributs.put("12", 6);
            Tabl_Attributs.put("13", 6);
            Tabl_Attributs.put("15", 6);
            Tabl_Attributs.put("17", 6);
            Tabl_Attributs.put("20", 2);
            Tabl_Attributs.put("21", -20);
            Tabl_Attributs.put("22", -29);
            Tabl_Attributs.put("240", -30);
            Tabl_Attributs.put("241", -30);
            Tabl_Attributs.put("242", -6);
            Tabl_Attributs.put("243", -20);
            Tabl_Attributs.put("250", -30);
            Tabl_Attributs.put("251", -30);
            Tabl_Attributs.put("253", -30);
            Tabl_Attributs.put("254", -20);
            Tabl_Attributs.put("255", -25);
            Tabl_Attributs.put("30", -8);
            Tabl_Attributs.put("310", 7);
            Tabl_Attributs.put("311", 7);
            Tabl_Attributs.put("312", 7);
            Tabl_Attributs.put("313", 7);
            Tabl_Attributs.put("314", 7);
            Tabl_Attributs.put("315", 7);
            Tabl_Attributs.put("316", 7);
            Tabl_Attributs.put("320", 7);
            Tabl_Attributs.put("321", 7);
            Tabl_Attributs.put("322", 7);
            Tabl_Attributs.put("323", 7);
            Tabl_Attributs.put("324", 7);
            Tabl_Attributs.put("325", 7);
            Tabl_Attributs.put("326", 7);
            Tabl_Attributs.put("327", 7);
            Tabl_Attributs.put("328", 7);
            Tabl_Attributs.put("329", 7);
            Tabl_Attributs.put("330", 7);
            Tabl_Attributs.put("331", 7);
            Tabl_Attributs.put("332", 7);
            Tabl_Attributs.put("333", 7);
            Tabl_Attributs.put("334", 7);
            Tabl_Attributs.put("335", 7);
            Tabl_Attributs.put("336", 7);
            Tabl_Attributs.put("337", 7);
            Tabl_Attributs.put("340", 7);
            Tabl_Attributs.put("341", 7);
            Tabl_Attributs.put("342", 7);
            Tabl_Attributs.put("343", 7);
            Tabl_Attributs.put("344", 7);
            Tabl_Attributs.put("345", 7);
            Tabl_Attributs.put("346", 7);
            Tabl_Attributs.put("347", 7);
            Tabl_Attributs.put("348", 7);
            Tabl_Attributs.put("349", 7);
            Tabl_Attributs.put("350", 7);
            Tabl_Attributs.put("351", 7);
            Tabl_Attributs.put("352", 7);
            Tabl_Attributs.put("353", 7);
            Tabl_Attributs.put("354", 7);
            Tabl_Attributs.put("355", 7);
            Tabl_Attributs.put("356", 7);
            Tabl_Attributs.put("357", 7);
            Tabl_Attributs.put("360", 7);
            Tabl_Attributs.put("361", 7);
            Tabl_Attributs.put("362", 7);
            Tabl_Attributs.put("363", 7);
            Tabl_Attributs.put("364", 7);
            Tabl_Attributs.put("365", 7);
            Tabl_Attributs.put("366", 7);
            Tabl_Attributs.put("367", 7);
            Tabl_Attributs.put("368", 7);
            Tabl_Attributs.put("369", 7);
            Tabl_Attributs.put("37", -8);
            
            Tabl_Attributs.put("390", -16);
            Tabl_Attributs.put("391", -19);
            Tabl_Attributs.put("392", -16);
            Tabl_Attributs.put("393", -19);
            Tabl_Attributs.put("400", -30);
            Tabl_Attributs.put("401", -30);
            Tabl_Attributs.put("402", 17);
            Tabl_Attributs.put("403", -30);
            Tabl_Attributs.put("410", 13);
            Tabl_Attributs.put("411", 13);
            Tabl_Attributs.put("412", 13);
            Tabl_Attributs.put("413", 13);
            Tabl_Attributs.put("414", 13);
            Tabl_Attributs.put("415", 13);
            Tabl_Attributs.put("420", -20);
            Tabl_Attributs.put("421", -11);
            Tabl_Attributs.put("422", 3);
            Tabl_Attributs.put("423", -15);
            Tabl_Attributs.put("424", 3);
            Tabl_Attributs.put("425", 3);
            Tabl_Attributs.put("426", 3);
            Tabl_Attributs.put("427", -3);
            Tabl_Attributs.put("7001", 13);
            Tabl_Attributs.put("7002", -30);
            Tabl_Attributs.put("7003", 10);
            Tabl_Attributs.put("7004", -4);
            Tabl_Attributs.put("703s", -30);
            Tabl_Attributs.put("710", -20);
            Tabl_Attributs.put("711", -20);
            Tabl_Attributs.put("712", -20);
            Tabl_Attributs.put("nnn", -20);
            Tabl_Attributs.put("8001", 14);
            Tabl_Attributs.put("8002", -20);
            Tabl_Attributs.put("8003", -30);
            Tabl_Attributs.put("8004", -30);
            Tabl_Attributs.put("8005", 6);
            Tabl_Attributs.put("8006", 18);
            Tabl_Attributs.put("8007", -30);
            Tabl_Attributs.put("8008", -12);
            Tabl_Attributs.put("8010", -30);
            Tabl_Attributs.put("8011", -12);
            Tabl_Attributs.put("8017", 18);
            Tabl_Attributs.put("8018", 18);
            Tabl_Attributs.put("8019", -10);
            Tabl_Attributs.put("8020", -25);
            Tabl_Attributs.put("8100", 6);
            Tabl_Attributs.put("8101", 10);
            Tabl_Attributs.put("8102", 2);
            Tabl_Attributs.put("8110", -70);
            Tabl_Attributs.put("8200", -70);
            Tabl_Attributs.put("90", -30);
            Tabl_Attributs.put("91", -30);
            Tabl_Attributs.put("92", -88);
            Tabl_Attributs.put("93", -30);
            Tabl_Attributs.put("94", -30);
            Tabl_Attributs.put("95", -30);
            Tabl_Attributs.put("96", -30);
            Tabl_Attributs.put("97", -30);
            Tabl_Attributs.put("98", -30);
            Tabl_Attributs.put("99", -30);
        
			return Tabl_Attributs;    	
		}
	
		/**
		 * Precondition: data_i must not be empty, because data_i[0] is read before any length
		 * check. Example: "01" + 14 digits + "21ABC" + GS + "91XY" gives {01=14 digits, 21=ABC,
		 * 91=XY}. A repeated code overwrites its earlier value.
		 */
		public Map<String, byte[]> разобратьМарку_GS1 (byte[] data_i) {
			
			Map<String, byte[]> Attributes = new LinkedHashMap <String, byte[]>();
			
			byte[] data = data_i;
			if (data_i[0] == (byte)29) {
				data = Arrays.copyOfRange(data_i, 1, data_i.length).clone(); //пропускаем начальный символ GS
			}
			boolean nocycle = false;
			
			while (!nocycle) {
			
				if (data.length == 0) {
					nocycle = true;
					continue;
				}
				
				// A GS between fields is not part of any value; it is dropped here before the next
				// code is read.
				if (data[0] == (byte)29) {
					data = Arrays.copyOfRange(data, 1, data.length).clone();
					continue; 
				}
				
				String attr = получитьАтрибут_GS1 (data);
				if (!attr.equals("")) {
					
					//вот тут со спецсимвола надо искать точку разделения. если в найденном значении присутствует спецсимвол - значит атрибут
					//имеет переменную длину.
					
					//вот тут учтем символ 29 - он означает что код переменный и у него конец - это символ 29
					byte[] tempLine = Arrays.copyOfRange(data, attr.length(), data.length).clone();
					byte[] value = получитьЗначениеАтрибута (attr, tempLine);
					// Only the value bytes are consumed. A GS that ended a variable value stays at
					// the front and is removed on the next pass.
					data = Arrays.copyOfRange(tempLine, value.length, tempLine.length).clone();
					Attributes.put(attr, value);
				} else {
					// One unknown code voids the whole parse, even after earlier fields succeeded.
					Attributes.clear();
					nocycle = true;
					break;
				}
			}
			
			if (Attributes.size() != 0) {
				return Attributes;
			} else return null;
		}

		
	    /**
	     * Like the full parse, but it keeps only the codes named in args. It stops as soon as
	     * every requested code is present, so bytes after that point are never checked. An unknown
	     * code met before then still returns null. With no args, the check at 648 passes after the
	     * first field.
	     */
	    public Map<String, byte[]> получитьАтрибутAI_GS1 (byte[] data_i, String... args) {
			Map<String, byte[]> Attributes = new LinkedHashMap <String, byte[]>();
			
			byte[] data = data_i;
			if (data_i[0] == (byte)29) {
				data = Arrays.copyOfRange(data_i, 1, data_i.length).clone(); //пропускаем начальный символ GS
			}
			
			boolean nocycle = false;
			while (!nocycle) {
				
				if (data.length == 0) {
					nocycle = true;
					continue;
				}
				
				if (data[0] == (byte)29) {
					data = Arrays.copyOfRange(data, 1, data.length).clone(); 
					continue; 
				}
				
				String attr = получитьАтрибут_GS1 (data);
				if (!attr.equals("")) {
					
					//вот тут учтем символ 29 - он означает что код переменный и у него конец - это символ 29
					//тут ищем символ ГС - когда находим, то по смещению тупо выгребаем все что там есть 
					
					
					byte[] tempLine = Arrays.copyOfRange(data, attr.length(), data.length).clone();
					byte[] value = получитьЗначениеАтрибута (attr, tempLine);
					data = Arrays.copyOfRange(tempLine, value.length, tempLine.length).clone();
					
					// A code not listed in args is still parsed so that the position moves past
					// it; its value is then thrown away.
					for (int i = 0; i < args.length; i++) {
						if (args[i].equals(attr)) {
							Attributes.put(attr, value);
						}
					}
					//проверка на выход на свободу, из атрибутов
					boolean is_allFields=true;
					for (String key: args) {
						if (!Attributes.containsKey(key)) {
							is_allFields=false;
							break;
						}
					}
					if (is_allFields) {
						nocycle=true;
						continue;
					}					
				} else {
					Attributes.clear();
					nocycle = true;
					break;
				}
			}
			if (Attributes.size() != 0) {
				return Attributes;
			} else return null;
			
		}		
		
		/**
		 * The GS test looks at all remaining bytes, not just this field. A GS anywhere later
		 * therefore puts this field into separator mode.
		 */
		private byte[] получитьЗначениеАтрибута (String attr, byte[] data) {
			int len = получитьДлинуАтрибута(attr);
			byte[] rez = new byte[0];
			
			if (естьСимвол_GS(data)) {
				//вот тут разобрали все атрибуты, ищем код 29 - значит переменой длины атрибут нужно вябрать до символа 29 - ГС
				if (len < 0) {
					ByteArrayOutputStream buff = new ByteArrayOutputStream();
					// A variable value stops at the first GS, at |len| bytes, or at the end of
					// data. For "ABC" + GS + "91XY" with len -20 this yields "ABC".
					for (int i = 0; i < ((Math.abs(len) < data.length) ? Math.abs(len) : data.length); i++) {
						if (data[i] == (byte)29) {
							break;
						}else {
							buff.write(data[i]);
						}
					}
					rez = buff.toByteArray();
				} else {
					// A fixed value copies len bytes even if a GS falls inside them, and it is cut
					// short when fewer bytes remain.
					rez =  Arrays.copyOfRange(data, 0, ((len > data.length) ? data.length : len)).clone();	
				}	
				return rez;
			}  
			
			// Without any GS, a variable field ends at the end of data, after |len| bytes, or where
			// the remaining bytes begin with a code from the table. A serial that contains such
			// digits is cut at that point.
			if (len < 0) {
				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				byte[] s = data.clone();
				boolean nocycle = false;
				while (!nocycle) {
					if (s.length == 0 || buff.size() == Math.abs(len)) {
						nocycle = true;
					} else if (!получитьАтрибут_GS1(s).equals("")) {
						nocycle = true;
					} else {
						buff.write(s[0]);
						s = Arrays.copyOfRange(s, 1, s.length).clone();
					}
				}
				rez = buff.toByteArray();
				
			} else {
				// Without GS, a fixed value simply takes len bytes, or all remaining bytes if
				// fewer are left.
				rez = Arrays.copyOfRange(data, 0, ((len > data.length) ? data.length : len)).clone(); 	
			}
			return rez;
		}
	
		//проверка записи на наличие разделителей полей GS
		private boolean естьСимвол_GS (byte[] data) {										
			for (int i = 0; i < data.length; i++) {
				if (data[i] == (byte)29) return true;
			}
			return false;
	    }	

		/**
		 * Tries prefixes of length 2, 3, then 4, and returns the first one found in the table, so
		 * a shorter code wins over a longer one. A prefix must also be shorter than data, so at
		 * least one byte must follow the code. Example: "8005123456" fails on "80" and "800", then
		 * matches "8005".
		 */
		private String получитьАтрибут_GS1 (byte[] data) {
			Map<String, Integer> Tabl_Attributs = Tabl_Attributs_GS1 ();//получаем табличку, по которой определим атрибут
			String attrib = "";										//переменная, в которой будет лежать код атрибута
			if (data.length < 3)
				return "";											//проверяем на короткую запись
			int i = 2;												
			while (i < ( (data.length < 5) ? data.length : 5)) {   //а может встретиться запись, в которой 3 или 4 символа набора?
				attrib = new String (data, 0, i);										//кандидат в атрибут длиной от 2 до 4 символов
				if (Tabl_Attributs.containsKey(attrib)) break;						//проверяем, а есть ли в таблице такой
				i++;
			}
			// When no prefix matched, the loop ends with i equal to the limit, and the empty
			// string signals an unknown code.
			return (i < ( (data.length < 5) ? data.length : 5)) ? (attrib) : (""); //если он в таблице есть - вернули его код, если нет - пустую строку
		}

		/**
		 * Unknown codes give 0. Through the value reader, that produces an empty value.
		 */
		private int получитьДлинуАтрибута (String attr)  {
			Map<String, Integer> Tabl_Attributs = Tabl_Attributs_GS1 ();
			return Tabl_Attributs.containsKey(attr) ? Tabl_Attributs.get(attr) : 0;
		}
		
	}
}
