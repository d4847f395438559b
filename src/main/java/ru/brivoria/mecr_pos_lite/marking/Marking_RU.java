package ru.brivoria.mecr_pos_lite.marking;

import java.io.UnsupportedEncodingException;

import ru.brivoria.mecr_pos_lite.AppState;

/**
 * Handles Russian marks: 29-byte legacy marks, marks that start with "01", and, when EGAIS is
 * active, 68- and 150-byte codes.
 */
public class Marking_RU extends Marking_old {
	
	/**
	 * This field is only stored and returned by getData. The parsing methods use their own
	 * argument instead.
	 */
	private byte[] data;
	
	public Marking_RU () {
		
	}
	
	public Marking_RU (byte[] data) {
		this.data = data;
	}
	
	public byte[] getData () {
		return data; 
	}
	
	/**
	 * For a 29-byte mark, bytes 21–24 are read as a base-80 number over the 80-character alphabet
	 * below and taken as hundredths. Indices 0,0,1,5 give 1*80+5 = 85, so the price is 0.85. A
	 * byte outside the alphabet stops decoding and keeps the digits read so far: 0,0,1 and then a
	 * stray byte gives 0.01. Any other length needs "01" at the start and a "8005" tag. The result
	 * is 0 when nothing is found.
	 */
	@Override
	public double получитьЦену(byte[] data) {
        
		//проверка длинны полученного пакета данных
		if (data.length == 29) {
			//стандартная длина пакета данных - 29 байт если отостствует цена в коде
			byte [] AlfaBet_Array;
			try {
				AlfaBet_Array = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?".getBytes("ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return 0.0d;
			} 
			
			//проверка на кирилические символы
			for (int i = 0; i < data.length; i++) {
				if ((int)data[i] > 192) return 0d;
			}
			byte [] P4 = new byte[4];
			for (int i = 0; i < 4; i++) P4[i]= data[i + 21];
			int Dop_in_Cena = 0;
			for (int i = 0; i < 4; i++) {
				int j = 0;
				while ( (j < AlfaBet_Array.length) && (P4[i] != AlfaBet_Array[j])) j++;
				if (j >= AlfaBet_Array.length) break;
				Dop_in_Cena = Dop_in_Cena*80 + j;
			}
			double Cena = Dop_in_Cena;
			
			Cena = ((double)Cena/100d);
			return Cena;
		} else {
			//длинна пакета данных больше стандартной - значит пакет данных ФНС
			//найти цену в наборе
			String checkCode = new String (data, 0, 2);
			if (checkCode.equals("01")) { //идентифкатор кода по ФНС
				if (естьСимвол_8005(data)) {
					for (int i = 0; i < data.length-4; i++) {
						String cena = new String (data, i, 4);
						// Occurrences that start at index 25 or earlier are skipped, so "8005"
						// inside the first 26 bytes is never taken as the tag. The six bytes after
						// the tag are the price in hundredths: "8005012345" gives 123.45. A
						// non-digit there throws NumberFormatException.
						if (cena.equals("8005") && (i > 25)) {
							int temp = Integer.valueOf(new String(data, i+4, 6));
							double Cena = (double) temp/100;
							return Cena;
						}
					}
				}
			}
		}
		return 0.0d;
	}
	
    //проверка записи на наличие атрибута 8005
	private boolean естьСимвол_8005 (byte[] data) {										
		for (int i = 0; i < data.length-4; i++) {
			String myStr = new String (data, i, 4);
			if (myStr.equals("8005")) {
				return true;
			}
		}
		return false;
    }

	/**
	 * The empty and 29-byte checks run before the two-byte prefix is read. Any other array must
	 * have at least two bytes.
	 */
	@Override
	public boolean ЭтоМарка(byte[] data){
		if (data.length == 0) return false; //если длина массива равна нулю - возвращаем значение false
		if (data.length == 29) return true; //мало ли что придет на сканер, но если к нам попала стандартная 29-байтовая марка - отправляем true
		
		if (AppState.EGAIS_setting.Активность) {
			if (!(new String(data,0,2).equals("01")) && (data.length==68)) return true;
			if (!(new String(data,0,2).equals("01")) && (data.length==150)) return true;
		}
		
		return ((new String(data,0,2).equals("01")) && (data.length > 13)); //признаки того, что это марка по системе ФНС
	}

	@Override
	public String получитьКодТовара(byte[] data){
		if (data.length == 0) return ""; //если длина массива равна нулю - возвращаем значение ""
		
		// Long.valueOf drops leading zeros, so "00046012345678" becomes "46012345678". A non-digit
		// in the first 14 bytes throws here, while the "01" branch below turns that error into "".
		if (data.length == 29) return String.valueOf(Long.valueOf(new String(data, 0, 14))); //мало ли что, вдруг зачем-то нам надо преобразовать 29-байтовую старую маркировку в код РЖД
		
		String result = "";
		if ( (data.length > 15) && (new String(data,0,2).equals("01"))) 
			try {
				result = String.valueOf(Long.valueOf(new String(data, 2, 14)));
			} catch (NumberFormatException e) {
			}
		return result;
		
	}

	@Override
	public String получитьКодТовара_И_Серию(String mark){
		if (mark.length() < 2){
			return "";
		}
		
		// Scaner_dispatchKeyEvent is called while the session scanner buffer holds the mark
		// without CR/LF. The previous buffer is put back afterwards.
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
	public String получитьКодТовара_И_Серию(byte[] data){

		if (data.length == 0) return ""; //если длина массива равна нулю - возвращаем значение ""
		
		// 29-byte marks and, with EGAIS active, 68- or 150-byte codes are returned whole.
		if (data.length == 29) 
			return new String (data, 0, 29);
		
		if (AppState.EGAIS_setting.Активность) {
			if (!(new String(data,0,2).equals("01")) && ((data.length==68) || (data.length==150))) 
				return new String (data, 0, data.length);
		}
		
		// The result is the bytes up to the first GS (byte 29) at or after index 18: "01", the
		// 14-byte code, "21" and the serial. It is "" when no GS follows or the layout differs.
		String result = "";
		if (    (data.length > 17) &&
			    new String(data,0,2).equals("01") && (new String(data, 16, 2).equals("21")) && естьСимвол_29(data)){
			int pos = Найти (data, 29, 18);
			if (pos!=-1) result = new String(data, 0, pos);
		}
		return result;
	}

	//проверка записи на наличие разделителей полей GS
	private boolean естьСимвол_29 (byte[] data) {										
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 29) return true;
		}
		return false;
    }	

	//поиск позиции байта со значением Value, начиная с позиции StartPos
	private int Найти(byte[] data, int Value, int StartPos) {
		int result=-1;
		
		if (StartPos > data.length) {
			return result;
		}
		
		for (int i = StartPos; i < data.length; i++) {
			if (data[i] == Value) {
				result = i;
				break;
			}
		}
		return result;
    }	
	
	/**
	 * These helpers return true when the ASCII digit pair ('0''1', '2''1', '9''1' or '9''2')
	 * appears adjacent anywhere in data. A repeated first digit keeps the match pending, so "001"
	 * also matches.
	 */
	private boolean естьСимвол_01 (byte[] data) {								
		int x = 0;
		for (int i=0; i < data.length; i++) {
			if (data[i] == (byte)0x30) {
				x = 1;
				continue;
			} 
			if ( (x != 0) && (data[i] == (byte)0x31) ) {
				return true;
			}
			if ( (x != 0) && (data[i] != (byte)0x31) ) {
				x = 0;
				continue;
			} 
		}
		return false;
    }	

	private boolean естьСимвол_21 (byte[] data) {								
		int x = 0;
		for (int i=0; i < data.length; i++) {
			if (data[i] == (byte)0x32) {
				x = 1;
				continue;
			} 
			if ( (x != 0) && (data[i] == (byte)0x31) ) {
				return true;
			}
			if ( (x != 0) && (data[i] != (byte)0x31) ) {
				x = 0;
				continue;
			} 
		}
		return false;
    }	

	private boolean естьСимвол_91 (byte[] data) {								
		int x = 0;
		for (int i=0; i < data.length; i++) {
			if (data[i] == (byte)0x39) {
				x = 1;
				continue;
			} 
			if ( (x != 0) && (data[i] == (byte)0x31) ) {
				return true;
			}
			if ( (x != 0) && (data[i] != (byte)0x31) ) {
				x = 0;
				continue;
			} 
		}
		return false;
    }
	
	private boolean естьСимвол_92 (byte[] data) {								
		int x = 0;
		for (int i=0; i < data.length; i++) {
			if (data[i] == (byte)0x39) {
				x = 1;
				continue;
			} 
			if ( (x != 0) && (data[i] == (byte)0x32) ) {
				return true;
			}
			if ( (x != 0) && (data[i] != (byte)0x32) ) {
				x = 0;
				continue;
			} 
		}
		return false;
    }
	
	//вспомогательный класс для возврата ответа вместе со значением
	public class Marking_ret {
		public int Значение;
		public boolean Ответ;
		
		public Marking_ret(boolean Ответ, int Значение) {
			this.Ответ = Ответ;
			this.Значение = Значение;			
		}
	}	
}
